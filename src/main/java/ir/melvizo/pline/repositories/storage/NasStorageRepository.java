/*
 * Spring Data JPA repository with only the inherited CRUD operations for TblNasStorage entities.
 */
package ir.melvizo.pline.repositories.storage;

import ir.melvizo.pline.models.storage.TblNasStorage;

import org.springframework.data.jpa.repository.JpaRepository;

public interface NasStorageRepository extends JpaRepository<TblNasStorage,Long> {
}
