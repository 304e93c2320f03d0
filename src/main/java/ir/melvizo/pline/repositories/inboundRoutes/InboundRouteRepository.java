/*
 * Pages inbound routes for listing, finds one by exact name, and returns all enabled routes in a
 * fixed matching order. The paged search and the enabled list read the same table, but only the
 * native query takes caller id rows into account.
 */
package ir.melvizo.pline.repositories.inboundRoutes;

import ir.melvizo.pline.models.inboundRoutes.TblInboundRoute;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface InboundRouteRepository extends JpaRepository<TblInboundRoute, Long> {
    /**
     * Name and description are substring matches, so "" makes each one match any non-null value;
     * enable is skipped only when null. Example: name "out", enable null and description "" return
     * every route with "out" in its name, enabled or not.
     */
    @Query("SELECT t FROM tbl_inbound_routes t WHERE t.name LIKE CONCAT('%', :name, '%') AND t.description LIKE CONCAT('%', :description, '%')" +
            " AND (:enable IS NULL OR t.enable = :enable)")
    Page<TblInboundRoute> findAllByName(
            @Param("name") String name,
            @Param("enable") Boolean enable,
            @Param("description") String description,
            Pageable pageable
    );
    /**
     * Exact name match; an empty Optional means no route has that name.
     */
    Optional<TblInboundRoute> findByName(@Param("name") String name);

    /**
     * Native PostgreSQL. The subquery counts each route's enabled caller ids with COUNT FILTER,
     * and the left join keeps routes that have none, whose missing count COALESCE turns into 0.
     * Enabled routes come back by sequential ascending, and routes that share a sequential put the
     * one with more enabled caller ids first. Example: two routes both at sequential 1, one with 3
     * enabled caller ids and one with none, return in that order.
     */
    @Query(value = """
        SELECT
            r.id,
            r.name,
            r.description,
            r.sequential,
            r.enable
        FROM
            public.tbl_inbound_routes r
        LEFT JOIN (
            SELECT
                inbound_route_id,
                COUNT(*) FILTER (WHERE enable = true) AS caller_id_count
            FROM
                public.tbl_inbound_route_caller_id
            GROUP BY
                inbound_route_id
        ) AS c ON r.id = c.inbound_route_id
        WHERE
            r.enable = true
        ORDER BY
            r.sequential ASC,
            COALESCE(c.caller_id_count, 0) DESC
    """, nativeQuery = true)
    List<TblInboundRoute> findAllEnableRoutes();
}
