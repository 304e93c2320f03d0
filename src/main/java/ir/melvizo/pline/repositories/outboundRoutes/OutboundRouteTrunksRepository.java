/*
 * Reads the links between outbound routes and SIP trunks: usage counts per trunk, a filtered
 * native search joined to tbl_sip_trunks, and lists by route.
 */
package ir.melvizo.pline.repositories.outboundRoutes;

import ir.melvizo.pline.models.outbounRoutes.TblOutboundRouteTrunk;

import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface OutboundRouteTrunksRepository extends JpaRepository<TblOutboundRouteTrunk, Long> {
    /**
     * Native count over the link table. For example, a trunk linked to three routes gives 3.
     */
    @Query(value = "SELECT COUNT(*) FROM tbl_outbound_route_trunks WHERE sip_trunk_id = :sip_trunk_id", nativeQuery = true)
    long countBySipTrunkId(@Param("sip_trunk_id") Long sipTrunkId);

    /**
     * A link with no matching trunk row has a null t.name and fails the LIKE despite the outer
     * join. duration must be equal, a null enable skips that test, and the Pageable only adds
     * offset, limit and sort to the List.
     */
    @Query(value = "SELECT r.* FROM tbl_outbound_route_trunks r LEFT OUTER JOIN tbl_sip_trunks t ON r.sip_trunk_id = t.id " +
            " WHERE r.outbound_route_id=:outbound_route_id " +
            " AND t.name LIKE %:sip_trunk_name% " +
            " AND r.duration=:duration " +
            " AND (:enable is null OR r.enable=:enable)", nativeQuery = true)
    List<TblOutboundRouteTrunk> findAll(@Param("outbound_route_id") Integer outboundRouteId, @Param("sip_trunk_name") String sipTrunkName, @Param("duration") Integer duration, @Param("enable") Boolean enable, Pageable pageable);

    List<TblOutboundRouteTrunk> findAllByOutboundRouteId(Long outboundRouteId);

    /**
     * Unlike the native search, this JPQL query returns links in ascending sequential order.
     */
    @Query("SELECT t FROM tbl_outbound_route_trunks t WHERE t.outboundRoute.id=:outbound_route_id AND t.enable=:enable ORDER BY t.sequential ASC")
    List<TblOutboundRouteTrunk> findAllByOutboundRouteIdAndEnable(@Param("outbound_route_id") Long outboundRouteId, @Param("enable") boolean enable);
}
