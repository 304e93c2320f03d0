/*
 * Spring Data JPA repository giving CRUD access to TblAmi rows.
 */
package ir.melvizo.pline.repositories;

import ir.melvizo.pline.models.ami.TblAmi;

import org.springframework.data.jpa.repository.JpaRepository;

public interface AmisRepository extends JpaRepository<TblAmi, Long> {
}
