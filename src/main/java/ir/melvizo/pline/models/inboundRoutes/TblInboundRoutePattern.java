/*
 * Stores one dial pattern of an inbound route. Each row carries its pattern text, a caller id, an
 * ordering value and an on/off flag, and is tied to the route by the indexed inbound_route_id
 * column.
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
@Entity(name = "tbl_inbound_route_Patterns")
@Table(indexes = @Index(columnList = "inbound_route_id", unique = false))
@EqualsAndHashCode
public class TblInboundRoutePattern {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Loaded eagerly by JPA default; the route's fields also take part in this entity's toString,
     * equals and hashCode.
     */
    @JoinColumn(name = "inbound_route_id")
    @ManyToOne
    private TblInboundRoute inboundRoute;

    @Column(nullable = false)
    private String pattern;

    /**
     * Both text columns reject null but accept an empty string.
     */
    @Column(nullable = false, name = "caller_id")
    private String callerId;

    @Min(value = 0, message = "Sequential must be equal or greater than 0")
    @Max(value = 20_000, message = "Sequential must be equal or less than 20000")
    @Column(nullable = false)
    private int sequential;

    @Column
    private boolean enable;

}
