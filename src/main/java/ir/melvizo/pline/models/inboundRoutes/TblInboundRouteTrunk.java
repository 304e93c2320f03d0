/*
 * Links an inbound route to a SIP trunk, one row per pairing, with an ordering value and an on/off
 * flag. The indexed inbound_route_id column lets all trunks of a route be read together.
 */
package ir.melvizo.pline.models.inboundRoutes;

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

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@EqualsAndHashCode
@Entity(name = "tbl_inbound_route_trunks")
@Table(indexes = @Index(columnList = "inbound_route_id", unique = false))
public class TblInboundRouteTrunk {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @JoinColumn(name = "inbound_route_id")
    @ManyToOne
    private TblInboundRoute inboundRoute;

    /**
     * Trunk reference stored in sip_trunk_id; it has no nullable rule, so a row may lack a trunk.
     */
    @JoinColumn(name = "sip_trunk_id")
    @ManyToOne
    private TblSipTrunk sipTrunk;

    @Min(value = 0, message = "Sequential must be equal or greater than 0")
    @Max(value = 20_000, message = "Sequential must be equal or less than 20000")
    @Column(nullable = false)
    private int sequential;

    /**
     * Persisted as a column by default though unannotated; starts false.
     */
    private boolean enable;

}
