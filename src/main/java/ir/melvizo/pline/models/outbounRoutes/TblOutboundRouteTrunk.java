/*
 * JPA entity linking an outbound route to a SIP trunk, with one row per trunk in the route,
 * ordered by sequential. The index on outbound_route_id serves fetching all trunks of one route.
 * Lombok @Data generates the accessors, equals and hashCode.
 */
package ir.melvizo.pline.models.outbounRoutes;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonProperty;

import ir.melvizo.pline.models.TblSipTrunk;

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
@Entity(name = "tbl_outbound_route_trunks")
@Data
public class TblOutboundRouteTrunk {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    @Column(nullable = false)
    @Min(value = 0, message = "Sequential must be equal or greater than 0")
    @Max(value = 20000, message = "Sequential must be equal or less than 20000")
    private int sequential = 0;
    /**
     * No cascade is declared, so the referenced route must already be persisted before this row is
     * saved.
     */
    @ManyToOne
    @JoinColumn(name = "outbound_route_id")
    private TblOutboundRoute outboundRoute;
    @ManyToOne
    @JoinColumn(name = "sip_trunk_id")
    @JsonProperty("sipTrunk")
    @JsonAlias("SipTrunk")
    private TblSipTrunk sipTrunk;
    /**
     * Validation allows 0 to 1440 inclusive, and the default of 0 lies within that range.
     */
    @Column(nullable = false)
    @Min(value = 0, message = "Duration must be equal or greater than 0")
    @Max(value = 1440, message = "Duration must be equal or less than 1440")
    private int duration = 0;
    private boolean enable = true;
}
