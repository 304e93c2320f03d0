/*
 * Spring Data JPA repository giving CRUD access to TblSipParameter rows.
 */
package ir.melvizo.pline.repositories;

import ir.melvizo.pline.models.TblSipParameter;

import org.springframework.data.jpa.repository.JpaRepository;

public interface SipParameterRepository extends JpaRepository<TblSipParameter, Long> {
}
