/*
 * Reads TblOutboundRoute rows four ways: a paged name search, a lookup by exact name, enabled
 * routes, and enabled non-private routes. Both enabled lists are ordered by sequential.
 */
package ir.melvizo.pline.repositories.outboundRoutes;

import ir.melvizo.pline.models.outbounRoutes.TblOutboundRoute;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface OutboundRouteRepository extends JpaRepository<TblOutboundRoute, Long> {

    /**
     * name matches as a substring. sequential must be equal, so a null sequential gives an empty
     * page, while a null enable skips that test. Because the method returns a Page, Spring also
     * runs a count query.
     */
    @Query("SELECT t FROM tbl_outbound_routes t WHERE t.name LIKE %:name% AND t.sequential=:sequential AND (:enable is null or t.enable=:enable)")
    Page<TblOutboundRoute> findAllByName(@Param("name") String name, @Param("sequential") Integer sequential, @Param("enable") Boolean enable, Pageable pageable);

    /**
     * Throws rather than choosing one when two routes share a name.
     */
    Optional<TblOutboundRoute> findByName(@Param("name") String name);

    @Query("SELECT t FROM tbl_outbound_routes t WHERE t.enable=true ORDER BY t.sequential ASC")
    List<TblOutboundRoute> findAllByIsEnable();

    /**
     * Same as the list above, minus routes flagged privateRoute.
     */
    @Query("SELECT t FROM tbl_outbound_routes t WHERE t.privateRoute=false AND t.enable=true ORDER BY t.sequential ASC")
    List<TblOutboundRoute> findAllByIsPublic();
}
