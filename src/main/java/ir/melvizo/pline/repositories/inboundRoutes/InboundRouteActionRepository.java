/*
 * Reads the actions attached to inbound routes and tells whether any action points at a given
 * target. existsByActionAndValue returns true when some row holds both that action kind and that
 * numeric value. The JPQL query selects a route's actions by the route's id, ordered by action
 * id, and its first row is the route's action.
 */
package ir.melvizo.pline.repositories.inboundRoutes;

import ir.melvizo.pline.enums.PlineActions;
import ir.melvizo.pline.models.inboundRoutes.TblInboundRouteAction;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface InboundRouteActionRepository extends JpaRepository<TblInboundRouteAction, Long> {
    boolean existsByActionAndValue(PlineActions action, Long value);

    /**
     * First row of the query below; an empty Optional means the route has no action.
     */
    default Optional<TblInboundRouteAction> findByInboundRouteId(Long inboundRouteId) {
        return findAllByInboundRouteId(inboundRouteId).stream().findFirst();
    }

    @Query("SELECT t FROM tbl_inbound_route_actions t WHERE t.inboundRoute.id=:inbound_route_id ORDER BY t.id ASC")
    List<TblInboundRouteAction> findAllByInboundRouteId(@Param("inbound_route_id") Long inboundRouteId);

}
