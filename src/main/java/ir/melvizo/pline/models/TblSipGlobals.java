/*
 * The SIP global settings in tbl_sip_globals (one row): the [global] section of pjsip.conf and
 * the UDP and TCP transports every SIP user and trunk shares, with the NAT addresses they announce.
 */
package ir.melvizo.pline.models;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;

import lombok.Data;

@Entity(name = "tbl_sip_globals")
@Table
@Data
public class TblSipGlobals {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column
    private String userAgent = "P-Line";

    @Column
    private int maxForwards = 70;

    /**
     * Seconds between keep-alives on connection-oriented transports; 0 turns them off.
     */
    @Column
    private int keepAliveInterval = 90;

    @Column
    private String endpointIdentifierOrder = "ip,username,anonymous";

    @Column
    private String bindAddress = "0.0.0.0";

    @Column
    @Min(value = 1, message = "UDP port must be between 1 and 65535")
    @Max(value = 65535, message = "UDP port must be between 1 and 65535")
    private int udpPort = 5060;

    @Column
    private boolean tcpEnable = false;

    @Column
    @Min(value = 1, message = "TCP port must be between 1 and 65535")
    @Max(value = 65535, message = "TCP port must be between 1 and 65535")
    private int tcpPort = 5060;

    /**
     * Public address announced in SIP and SDP behind NAT; empty when not behind NAT.
     */
    @Column
    private String externalAddress = "";

    /**
     * Local networks, separated by commas, reached without the external address.
     */
    @Column
    private String localNet = "";
}
