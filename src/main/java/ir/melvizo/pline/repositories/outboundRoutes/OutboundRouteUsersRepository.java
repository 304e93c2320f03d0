/*
 * Reads TblOutboundRouteUser rows, which link outbound routes to SIP users, filtered by route,
 * user and enable flag.
 */
package ir.melvizo.pline.repositories.outboundRoutes;

import ir.melvizo.pline.models.outbounRoutes.TblOutboundRouteUser;

import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface OutboundRouteUsersRepository extends JpaRepository<TblOutboundRouteUser, Long> {
    /**
     * The LEFT JOIN to sipUser lets the filter test u.uid as a substring. A null enable skips the
     * flag test, and the Pageable only adds offset, limit and sort.
     */
    @Query("SELECT r FROM tbl_outbound_route_users r LEFT JOIN r.sipUser u WHERE r.outboundRoute.id=:outbound_route_id AND u.uid LIKE CONCAT('%', :uid, '%') AND (:enable IS NULL OR r.enable=:enable)")
    List<TblOutboundRouteUser> findAll(@Param("outbound_route_id") Integer outboundRouteId, @Param("uid") String uid, @Param("enable") Boolean enable, Pageable pageable);

    List<TblOutboundRouteUser> findAllByOutboundRouteId(Long outboundRouteId);

    @Query("SELECT t FROM tbl_outbound_route_users t WHERE t.outboundRoute.id=:outbound_route_id AND t.enable=:enable ORDER BY t.sipUser.id ASC")
    List<TblOutboundRouteUser> findAllByOutboundRouteIdAndEnable(@Param("outbound_route_id") Long outboundRouteId, @Param("enable") boolean enable);

    /**
     * Returns one SIP user's route links that carry the given flag.
     */
    @Query("SELECT t FROM tbl_outbound_route_users t WHERE t.sipUser.id=:userId AND t.enable=:enable ORDER BY t.sipUser.id ASC")
    List<TblOutboundRouteUser> findBySipUserId(@Param("userId") Long userId, @Param("enable") boolean enable);

    /**
     * Sorting by sipUser.id keeps each user's links together, for example all of user 1's rows
     * before user 2's.
     */
    @Query("SELECT t FROM tbl_outbound_route_users t WHERE t.enable=:enable ORDER BY t.sipUser.id ASC")
    List<TblOutboundRouteUser> findAllByEnable(@Param("enable") boolean enable);
}
