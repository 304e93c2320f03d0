/*
 * Spring Data JPA repository giving CRUD access to TblPlineInterface rows.
 */
package ir.melvizo.pline.repositories;

import ir.melvizo.pline.models.TblPlineInterface;

import org.springframework.data.jpa.repository.JpaRepository;

public interface PlineInterfacesRepository extends JpaRepository<TblPlineInterface, Long> {
}
