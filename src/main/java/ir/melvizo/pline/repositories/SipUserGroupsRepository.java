/*
 * Spring Data JPA repository for TblSipUserGroup, with JPQL queries for paged name search, name
 * counting, exact lookup and enable filtering.
 */
package ir.melvizo.pline.repositories;

import ir.melvizo.pline.models.TblSipUserGroup;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface SipUserGroupsRepository extends JpaRepository<TblSipUserGroup, Long> {
	/**
	 * Substring match: "sal" finds "sales" and "presales".
	 */
	@Query("SELECT t FROM tbl_sip_user_groups t WHERE t.name LIKE CONCAT('%', :name, '%')")
	Page<TblSipUserGroup> findAllBy(@Param("name") String name, Pageable pageable);

	/**
	 * Exact name count; a result above zero means the name is taken.
	 */
	@Query("SELECT count(t) FROM tbl_sip_user_groups t WHERE t.name=:name")
	long countAllByName(@Param("name") String name);

	@Query("SELECT t FROM tbl_sip_user_groups t WHERE t.name=:name")
	TblSipUserGroup findByName(@Param("name") String name);

	/**
	 * Returns every group whose enable equals the argument.
	 */
	@Query("SELECT t FROM tbl_sip_user_groups t WHERE t.enable=:enable")
	List<TblSipUserGroup> findAllEnable(@Param("enable") boolean enable);
}
