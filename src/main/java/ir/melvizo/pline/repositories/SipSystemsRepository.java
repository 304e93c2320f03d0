/*
 * Spring Data JPA repository giving CRUD access to TblSipSystems.
 */
package ir.melvizo.pline.repositories;

import ir.melvizo.pline.models.TblSipSystems;

import org.springframework.data.jpa.repository.JpaRepository;

public interface SipSystemsRepository extends JpaRepository<TblSipSystems, Long> {
}
