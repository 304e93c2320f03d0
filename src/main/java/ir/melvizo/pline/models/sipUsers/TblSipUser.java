/*
 * One SIP user (PJSIP extension) in tbl_sip_users: its uid, secret, caller ids, ACL, parallel
 * extensions, ring and call limits and feature flags, with the SIP profile and user group it
 * belongs to. SipFileGenerator turns each enabled row into an endpoint, auth and aor. The
 * available, rtt, ipAddress, port and outboundRouteNames fields are not stored: the list endpoint
 * fills them from the live registration and the user's outbound routes.
 */
package ir.melvizo.pline.models.sipUsers;

import ir.melvizo.pline.enums.SipAvailable;
import ir.melvizo.pline.models.TblSipProfile;
import ir.melvizo.pline.models.TblSipUserGroup;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;
import jakarta.validation.constraints.NotNull;

import lombok.Data;

@Entity(name = "tbl_sip_users")
@Table
@Data
public class TblSipUser {
    /**
     * A primitive long, so callers compare ids with == and an unsaved user reads 0.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private long id;

    @Column(nullable = false)
    private String uid = "";

    @Column
    private String password = "";

    @Column
    private String callerIdName = "";

    @Column
    private String callerIdNumber = "";

    /**
     * May hold [name], [number] and [uid], which ExternalCall replaces when a call leaves on a trunk.
     */
    @Column
    private String outboundCallerIdName = "";

    @Column
    private String outboundCallerIdNumber = "";

    /**
     * Addresses or networks, separated by commas, allowed to reach this user; empty allows all.
     */
    @Column
    private String acl = "";

    /**
     * Uids, separated by commas, that ring together with this user.
     */
    @Column
    private String parallels = "";

    /**
     * Seconds a call to this user rings; InternalCall dials with it.
     */
    @Column
    private Integer ringTimeOut = 45;

    /**
     * Minutes a call from this user may last; 0 means no limit.
     */
    @Column
    private int callLimitTime = 0;

    @Column
    private boolean enable = true;

    @Column
    private boolean dnd = false;

    @Column
    private boolean callWaiting = false;

    @Column
    private boolean allowCallBack = true;

    @Column
    private boolean hideCallerIdInboundCalls = false;

    @Column
    private boolean hideCallerIdOutboundCalls = false;

    @ManyToOne
    @JoinColumn(name = "sip_profile_id")
    @NotNull(message = "SIP Profile is required")
    private TblSipProfile sipProfile;

    @ManyToOne
    @JoinColumn(name = "sip_user_group_id")
    @NotNull(message = "SIP User Group is required")
    private TblSipUserGroup sipUserGroup;

    @Transient
    private SipAvailable available = SipAvailable.UnAvailable;

    @Transient
    private String rtt = "";

    @Transient
    private String ipAddress = "";

    @Transient
    private String port = "";

    @Transient
    private String outboundRouteNames = "";
}
