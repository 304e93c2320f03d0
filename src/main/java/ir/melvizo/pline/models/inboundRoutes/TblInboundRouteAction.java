/*
 * Stores the action of an inbound route: the kind of destination, the id of its target and its
 * options, tied to the route by the indexed inbound_route_id column. The route's calls are sent
 * there once their pattern and caller id match.
 */
package ir.melvizo.pline.models.inboundRoutes;

import ir.melvizo.pline.enums.PlineActions;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@EqualsAndHashCode
@Entity(name = "tbl_inbound_route_actions")
@Table(indexes = @Index(columnList = "inbound_route_id", unique = false))
public class TblInboundRouteAction {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @JoinColumn(name = "inbound_route_id")
    @ManyToOne
    private TblInboundRoute inboundRoute;

    @Column
    private PlineActions action = PlineActions.None;

    @Column
    private Long value;

    @Column
    private String options;

}
