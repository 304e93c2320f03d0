/*
 * Spring Data JPA repository for TblSipTrunk, covering filtered paging, name and username lookups,
 * and enabled listing.
 */
package ir.melvizo.pline.repositories;

import ir.melvizo.pline.models.TblSipTrunk;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface SipTrunksRepository extends JpaRepository<TblSipTrunk, Long> {
	/**
	 * Each text filter is wrapped in wildcards, so an empty string matches every non-null value,
	 * while a row with a null column in that field never matches. A null enable skips the enable
	 * test.
	 */
	@Query("SELECT t FROM #{#entityName} t WHERE t.name LIKE %:name% AND t.username LIKE %:username% AND t.username LIKE %:username%  AND t.fromUser LIKE %:fromUser% AND t.fromDomain LIKE %:fromDomain% AND t.proxy LIKE %:proxy% AND (:enable IS null OR t.enable=:enable)")
	Page<TblSipTrunk> findAllBy(
			@Param("name") String name,
			@Param("username") String username,
			@Param("fromUser") String fromUser,
			@Param("fromDomain") String fromDomain,
			@Param("proxy") String proxy,
			@Param("enable") Boolean enable,
			Pageable pageable);
	/**
	 * Exact name match.
	 */
	Long countAllByName(String name);
	TblSipTrunk findByName(String name);
	Optional<TblSipTrunk> findByUsername(String username);
	/**
	 * Returns trunks with the given enable state, ordered by id.
	 */
	@Query("SELECT t FROM #{#entityName} t WHERE t.enable=:enable order by t.id")
	List<TblSipTrunk> findAllEnable(@Param("enable") Boolean enable);
}
