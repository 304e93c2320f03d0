/*
 * Spring Data JPA repository giving CRUD access to TblAri rows.
 */
package ir.melvizo.pline.repositories;

import ir.melvizo.pline.models.TblAri;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ArisRepository extends JpaRepository<TblAri, Long> {
}
