/*
 * Spring Data JPA repository giving CRUD access to TblCallCenter rows.
 */
package ir.melvizo.pline.repositories;

import ir.melvizo.pline.models.TblCallCenter;

import org.springframework.data.jpa.repository.JpaRepository;

public interface CallCentersRepository extends JpaRepository<TblCallCenter, Long> {
}
