/*
 * Reads the patterns of one outbound route in three ways: a filtered pageable search, all patterns
 * by route id, and enabled patterns in sequence.
 */
package ir.melvizo.pline.repositories.outboundRoutes;

import ir.melvizo.pline.models.outbounRoutes.TblOutboundRoutePattern;

import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface OutboundRoutePatternsRepository extends JpaRepository<TblOutboundRoutePattern, Long> {
    /**
     * prefix_num and pattern match as substrings. drop_number must be equal, so a null drop_number
     * matches no row, while a null enable skips that test. The Pageable only adds offset, limit
     * and sort, and because the method returns a List, no count query runs.
     */
    @Query("SELECT t FROM tbl_outbound_route_patterns t WHERE t.outboundRoute.id=:outbound_route_id AND ((:enable IS NULL) OR (t.enable=:enable)) AND t.prefixNum LIKE CONCAT('%', :prefix_num, '%') AND t.pattern LIKE CONCAT('%', :pattern, '%') AND t.dropNumber=:drop_number")
    List<TblOutboundRoutePattern> findAll(@Param("outbound_route_id") Integer outboundRouteId, @Param("prefix_num") String prefixNum, @Param("pattern") String pattern, @Param("drop_number") Integer dropNumber, @Param("enable") Boolean enable, Pageable pageable);

    List<TblOutboundRoutePattern> findAllByOutboundRouteId(Long outboundRouteId);

    /**
     * Results come back in ascending sequential order. The flag is a primitive, so this filter
     * cannot be skipped.
     */
    @Query("SELECT t FROM tbl_outbound_route_patterns t WHERE t.outboundRoute.id=:outbound_route_id AND t.enable=:enable ORDER BY t.sequential ASC")
    List<TblOutboundRoutePattern> findAllByOutboundRouteIdAndEnable(@Param("outbound_route_id") Long outboundRouteId, @Param("enable") boolean enable);
}
