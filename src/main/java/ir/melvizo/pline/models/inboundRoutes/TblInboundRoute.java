/*
 * Persists one inbound route: a unique required name, an ordering value kept between 0 and 20000,
 * a description and an on/off flag. Four more fields carry per-route counts and an action flag in
 * memory only. The caller-id, pattern and trunk entities point back to it by foreign key; it holds
 * no reference to them.
 */
package ir.melvizo.pline.models.inboundRoutes;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;
import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@Entity(name = "tbl_inbound_routes")
@Table(name = "tbl_inbound_routes")
@EqualsAndHashCode
public class TblInboundRoute {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private Long id;

    /**
     * Required and unique; the empty default passes the not-null rule, so only one route can be
     * stored with it.
     */
    @Column(unique = true, nullable = false)
    private String name = "";

    @Min(value = 0, message = "Sequential must be equal or greater than 0")
    @Max(value = 20_000, message = "Sequential must be equal or less than 20000")
    private int sequential = 0;

    @Column(length = 1024)
    private String description = "";

    private boolean enable = true;

    /**
     * Not columns: every load starts these at 0 or false until code sets them.
     */
    @Transient
    private int patternCount = 0;

    @Transient
    private int callerIdCount = 0;

    @Transient
    private int trunkCount = 0;

    @Transient
    private boolean actionSet = false;

}
