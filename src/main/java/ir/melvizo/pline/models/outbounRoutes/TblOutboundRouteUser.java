/*
 * JPA entity tying a SIP user to an outbound route, one row per link, indexed by route for
 * per-route lookups.
 */
package ir.melvizo.pline.models.outbounRoutes;

import ir.melvizo.pline.models.sipUsers.TblSipUser;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import lombok.Data;

import org.hibernate.annotations.OnDelete;
import org.hibernate.annotations.OnDeleteAction;

@Table(indexes = @Index(columnList = "outbound_route_id", unique = false))
@Entity(name = "tbl_outbound_route_users")
@Data
public class TblOutboundRouteUser {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    @ManyToOne
    @JoinColumn(name = "outbound_route_id")
    private TblOutboundRoute outboundRoute;
    /**
     * When Hibernate generates the schema, this foreign key gets ON DELETE CASCADE, so deleting a
     * SIP user removes its link rows here. The route column has no such rule.
     */
    @ManyToOne
    @JoinColumn(name = "sip_user_id")
    @OnDelete(action = OnDeleteAction.CASCADE)
    private TblSipUser sipUser;
    private boolean enable = true;
}
