/*
 * JPA entity for an outbound route: a named, ordered record that can be switched on or off. Trunk
 * and user link rows point to it through their outbound_route_id column.
 */
package ir.melvizo.pline.models.outbounRoutes;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;
import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;

import lombok.Data;

@Table
@Entity(name = "tbl_outbound_routes")
@Data
public class TblOutboundRoute {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    /**
     * The unique constraint also covers the empty default, so a second route left unnamed collides
     * with the first.
     */
    @Column(unique = true)
    private String name = "";
    @Column(nullable = false, name = "private_route")
    private boolean privateRoute = false;
    /**
     * Bean Validation accepts 0 to 20000 inclusive, so 20001 fails when validation runs.
     */
    @Column(nullable = false)
    @Min(value = 0, message = "Sequential must be equal or greater than 0")
    @Max(value = 20000, message = "Sequential must be equal or less than 20000")
    private int sequential = 0;
    @Column(length = 1024)
    private String description = "";
    private boolean enable = true;

    // Non persistent fields
    @Transient
    private int patternCount = 0;
    /**
     * These counts are never stored and stay 0 unless code building a response sets them.
     */
    @Transient
    private int trunkCount = 0;
    @Transient
    private int userCount = 0;
}
