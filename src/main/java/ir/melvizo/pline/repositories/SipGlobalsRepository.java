/*
 * Spring Data JPA repository giving CRUD access to TblSipGlobals.
 */
package ir.melvizo.pline.repositories;

import ir.melvizo.pline.models.TblSipGlobals;

import org.springframework.data.jpa.repository.JpaRepository;

public interface SipGlobalsRepository extends JpaRepository<TblSipGlobals, Long> {
}
