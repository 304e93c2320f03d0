/*
 * Lists the trunks linked to one inbound route in sequential order. The first overload returns all
 * of them. The second keeps only rows whose enable flag equals the given value, so passing true
 * returns just the enabled trunks.
 */
package ir.melvizo.pline.repositories.inboundRoutes;

import ir.melvizo.pline.models.inboundRoutes.TblInboundRouteTrunk;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface InboundRouteTrunkRepository extends JpaRepository<TblInboundRouteTrunk, Long> {

    @Query("SELECT t FROM tbl_inbound_route_trunks t WHERE t.inboundRoute.id = :inbound_route_id ORDER BY t.sequential ASC")
    List<TblInboundRouteTrunk> findAllByInboundRouteId(@Param("inbound_route_id") Long inboundRouteId);

    @Query("SELECT t FROM tbl_inbound_route_trunks t WHERE t.inboundRoute.id = :inbound_route_id AND t.enable = :enable ORDER BY t.sequential ASC")
    List<TblInboundRouteTrunk> findAllByInboundRouteId(@Param("inbound_route_id") Long inboundRouteId, @Param("enable") boolean enable);
}
