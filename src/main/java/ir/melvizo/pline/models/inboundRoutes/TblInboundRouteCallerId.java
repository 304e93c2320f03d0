/*
 * Stores one caller-id entry of an inbound route, linked through the inbound_route_id column. That
 * column has a non-unique index, so a route can own many entries and lookups by route can use the
 * index.
 */
package ir.melvizo.pline.models.inboundRoutes;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@EqualsAndHashCode
@Entity(name = "tbl_inbound_route_caller_id")
@Table(indexes = @Index(columnList = "inbound_route_id", unique = false))
public class TblInboundRouteCallerId {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @JoinColumn(name = "inbound_route_id")
    @ManyToOne
    private TblInboundRoute inboundRoute;

    @Column(nullable = false, name = "caller_id")
    private String callerId;

    @Min(value = 0, message = "Sequential must be equal or greater than 0")
    @Max(value = 20_000, message = "Sequential must be equal or less than 20000")
    @Column(nullable = false)
    private int sequential;

    /**
     * Unlike the route's own flag, this starts false, so a new entry is disabled until set.
     */
    @Column
    private boolean enable;

}
