/*
 * Spring Data JPA repository for TblSipProfileDetails: the parameters of one section type of a
 * profile, and the removal of all parameters of a profile.
 */
package ir.melvizo.pline.repositories;

import ir.melvizo.pline.models.TblSipProfileDetails;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

public interface SipProfileDetailsRepository extends JpaRepository<TblSipProfileDetails, Long> {
	List<TblSipProfileDetails> getBySipProfileIdAndType(Long sipProfileId, String type);

	/**
	 * Bulk delete in the caller's transaction, or in its own when the caller has none.
	 */
	@Modifying
	@Transactional
	@Query("DELETE FROM #{#entityName} t WHERE t.sipProfile.id=:id")
	void deleteBySipProfileId(@Param("id") Long id);
}
