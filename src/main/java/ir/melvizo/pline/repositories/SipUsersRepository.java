/*
 * Spring Data JPA repository for TblSipUser, with list, filter, range and existence queries keyed
 * mostly on uid. It also holds a native query over the outbound route tables that finds the routes
 * a user may use.
 */
package ir.melvizo.pline.repositories;

import ir.melvizo.pline.models.sipUsers.TblSipUser;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

public interface SipUsersRepository extends JpaRepository<TblSipUser, Long> {
	/**
	 * Rows with the given enable state, ordered by id.
	 */
	@Query("SELECT t FROM #{#entityName} t WHERE t.enable=:enable order by t.id")
	List<TblSipUser> findAllEnable( boolean enable);
	/**
	 * Each caller-id and uid filter is a substring match, so an empty string accepts every
	 * non-null value. A null enable skips the enable test. Results are sorted by uid and then by
	 * caller id.
	 */
	@Query("SELECT t FROM #{#entityName} t WHERE  (:enable IS null OR t.enable=:enable)  AND t.uid LIKE %:uid% AND t.callerIdNumber LIKE %:caller_id_number% AND t.callerIdName LIKE %:caller_id_name% AND t.outboundCallerIdNumber LIKE %:outbound_caller_id_number% AND t.outboundCallerIdName LIKE %:outbound_caller_id_name% ORDER BY t.uid, t.callerIdNumber, t.callerIdName")
	Page<TblSipUser> findAllBy(
			@Param("uid") String uid,
			@Param("caller_id_number") String callerIdNumber,
			@Param("caller_id_name") String callerIdName,
			@Param("outbound_caller_id_number") String outboundCallerIdNumber,
			@Param("outbound_caller_id_name") String outboundCallerIdName,
			@Param("enable") Boolean enable,
			Pageable pageable
	);
	/**
	 * Counts rows whose uid equals the argument exactly.
	 */
	@Query("SELECT COUNT(t) FROM #{#entityName} t WHERE t.uid=:uid")
	int countAllByName( @Param("uid") String uid);
	@Query("SELECT t FROM #{#entityName} t WHERE t.uid=:uid")
	Optional<TblSipUser> findByName( @Param("uid") String name);
	/**
	 * BETWEEN compares uid as text, not as a number: the range "100" to "200" also includes
	 * "1500".
	 */
	@Query("SELECT t FROM #{#entityName} t WHERE t.uid BETWEEN :start AND :end")
	List<TblSipUser> findByRange(@Param("start") String start, @Param("end") String end);

	/**
	 * Selects the users whose group id equals ugId.
	 */
	@Query("SELECT t FROM #{#entityName} t WHERE t.sipUserGroup.id=:ugId")
	List<TblSipUser> findBySipUserGroup( @Param("ugId") int ugId);
	@Transactional
	@Modifying
	@Query("DELETE FROM #{#entityName} t WHERE t.uid=:Uid")
	void deleteByUid( @Param("Uid") String uid);
	/**
	 * All users sorted by uid as text, so "1000" comes before "200".
	 */
	@Query("SELECT t FROM #{#entityName} t ORDER BY t.uid")
	List<TblSipUser> findAllOrderByUid();
	Optional<TblSipUser> findByCallerIdNumber(String callerIdNumber);
	Optional<TblSipUser> findByUid(String uid);

	/** Case-insensitive existence check by uid. */
	boolean existsByUidIgnoreCase(String uid);

	/** Case-insensitive existence check excluding a specific row id. */
	boolean existsByUidIgnoreCaseAndIdNot(String uid, long id);
	/**
	 * Users with the given enable state, sorted by uid.
	 */
	@Query("SELECT t FROM #{#entityName} t WHERE t.enable=:enable ORDER BY t.uid")
	List<TblSipUser> findAllOrderByUidActiveStatus(@Param("enable") boolean enable);

	/**
	 * Finds the routes linked to the user, plus routes that have no linked users at all, since
	 * those count as open to everyone. Each result holds an id and a name.
	 */
	@Query(
			value = "SELECT r.id AS id,r.name AS name FROM tbl_outbound_routes r LEFT OUTER JOIN tbl_outbound_route_users m ON r.id=m.outbound_route_id WHERE  m.sip_user_id=:sip_user_id OR (SELECT COUNT(*) FROM tbl_outbound_route_users r1  WHERE r1.outbound_route_id=r.id)=0",
			nativeQuery = true
	)
	Optional<Object[]> findAllSipUserOutBoundRoute(@Param("sip_user_id") Long sipUserId);
}
