/*
 * Lists the caller id rows of one inbound route in two orders. The derived method follows the
 * inboundRoute id property path and sorts by caller id value. The JPQL method sorts by the
 * sequential field.
 */
package ir.melvizo.pline.repositories.inboundRoutes;

import ir.melvizo.pline.models.inboundRoutes.TblInboundRouteCallerId;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface InboundRouteCallerIdsRepository extends JpaRepository<TblInboundRouteCallerId, Long> {
    List<TblInboundRouteCallerId> findAllByInboundRouteIdOrderByCallerId(Long id);

    @Query("SELECT t FROM tbl_inbound_route_caller_id t WHERE t.inboundRoute.id = :inbound_route_id ORDER BY t.sequential ASC")
    List<TblInboundRouteCallerId> findAllByInboundRouteId(@Param("inbound_route_id")  Long inboundRouteId);
}
