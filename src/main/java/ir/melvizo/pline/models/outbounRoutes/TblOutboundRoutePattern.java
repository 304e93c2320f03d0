/*
 * JPA entity for one dial pattern of an outbound route: the pattern, how many leading digits to
 * drop, a prefix to put in front of the rest, an ordering value and an on/off flag. The index on
 * outbound_route_id serves fetching all patterns of one route.
 */
package ir.melvizo.pline.models.outbounRoutes;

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

import lombok.Data;

@Table(indexes = @Index(columnList = "outbound_route_id", unique = false))
@Entity(name = "tbl_outbound_route_patterns")
@Data
public class TblOutboundRoutePattern {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    @ManyToOne
    @JoinColumn(name = "outbound_route_id")
    private TblOutboundRoute outboundRoute;
    @Column(nullable = false)
    private String pattern;
    @Column
    private String prefixNum = "";
    @Column
    private int dropNumber = 0;
    @Column(nullable = false)
    @Min(value = 0, message = "Sequential must be equal or greater than 0")
    @Max(value = 20000, message = "Sequential must be equal or less than 20000")
    private int sequential = 0;
    /**
     * A wrapper, so the controller copies it with getEnable.
     */
    private Boolean enable = true;
}
