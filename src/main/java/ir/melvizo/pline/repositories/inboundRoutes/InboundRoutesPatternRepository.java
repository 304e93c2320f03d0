/*
 * Reads the number patterns of inbound routes: a filtered search over one route, that route's
 * patterns in sequential order, and its distinct enabled pattern strings.
 */
package ir.melvizo.pline.repositories.inboundRoutes;

import ir.melvizo.pline.models.inboundRoutes.TblInboundRoutePattern;

import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface InboundRoutesPatternRepository extends JpaRepository<TblInboundRoutePattern, Long> {
    /**
     * Enable is skipped when null, while caller id and pattern are substring matches, so ""
     * matches any non-null value. The Pageable limits and offsets the rows and may add its own
     * sort. Because the method returns a List, no total count is produced.
     */
    @Query("SELECT t FROM tbl_inbound_route_Patterns t WHERE t.inboundRoute.id = :inbound_route_id" +
            " AND (:enable IS NULL OR t.enable = :enable) AND t.callerId LIKE CONCAT('%', :caller_id, '%') AND t.pattern LIKE CONCAT('%', :pattern, '%')")
    List<TblInboundRoutePattern> findAll(
            @Param("inbound_route_id") Integer inboundRouteId,
            @Param("pattern") String pattern,
            @Param("caller_id") String callerId,
            @Param("enable") Boolean enable,
            Pageable pageable);

    /**
     * All patterns of the route, disabled ones included, sorted by sequential.
     */
    @Query("SELECT t FROM tbl_inbound_route_Patterns t WHERE t.inboundRoute.id = :inbound_route_id ORDER BY t.sequential ASC")
    List<TblInboundRoutePattern> findAllByInboundRouteId(@Param("inbound_route_id") Long inboundRouteId);

    /**
     * Keeps only rows whose enable flag equals the argument, still sorted by sequential.
     */
    @Query("SELECT t FROM tbl_inbound_route_Patterns t WHERE t.inboundRoute.id = :inbound_route_id AND t.enable = :enable ORDER BY t.sequential ASC")
    List<TblInboundRoutePattern> findAllByInboundRouteId(@Param("inbound_route_id") Long inboundRouteId, @Param("enable") boolean enable);

    /**
     * DISTINCT folds enabled rows that share the same pattern text into one string. With no ORDER
     * BY, the order of the result is not fixed.
     */
    @Query("SELECT DISTINCT t.pattern FROM tbl_inbound_route_Patterns t WHERE t.inboundRoute.id = :inbound_route_id AND t.enable = true")
    List<String> findAllByInboundRouteByIdDistinctAndEnablePatterns(@Param("inbound_route_id") Long inboundRouteId);
}
