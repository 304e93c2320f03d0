/*
 * Spring Data JPA repository for TblSipProfile, with a duplicate-name check and the list of
 * profiles by enable state.
 */
package ir.melvizo.pline.repositories;

import ir.melvizo.pline.models.TblSipProfile;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface SipProfilesRepository extends JpaRepository<TblSipProfile, Long> {
	boolean existsByName(String name);

	/**
	 * Profiles whose enable equals the argument, ordered by id.
	 */
	@Query("SELECT t FROM #{#entityName} t WHERE t.enable=:enable ORDER BY t.id")
	List<TblSipProfile> findAllEnable(@Param("enable") boolean enable);
}
