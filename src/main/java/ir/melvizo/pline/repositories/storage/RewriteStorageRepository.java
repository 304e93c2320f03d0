/*
 * Spring Data JPA repository exposing only the inherited CRUD operations for TblRewriteStorage
 * entities.
 */
package ir.melvizo.pline.repositories.storage;

import ir.melvizo.pline.models.storage.TblRewriteStorage;

import org.springframework.data.jpa.repository.JpaRepository;

public interface RewriteStorageRepository extends JpaRepository<TblRewriteStorage,Long> {
}
