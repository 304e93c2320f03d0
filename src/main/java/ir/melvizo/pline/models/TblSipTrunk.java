/*
 * A SIP trunk in tbl_sip_trunks: the provider's address (proxy), the account (username, password,
 * from user and domain), how registration works and how many calls it may carry at once. A
 * NoRegister trunk is the PJSIP endpoint trunk<id>; a Registrable or Register trunk is the
 * endpoint named by its username. Calls from a trunk enter the dialplan at sip-trunk-<id>.
 */
package ir.melvizo.pline.models;

import ir.melvizo.pline.enums.SipTrunkMode;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import lombok.Data;

@Entity(name = "tbl_sip_trunks")
@Table
@Data
public class TblSipTrunk {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(nullable = false)
    private String name = "";

    @Column
    private String username = "";

    @Column
    private String password = "";

    @Column
    private String fromUser = "";

    @Column
    private String fromDomain = "";

    /**
     * Host, optionally with :port, of the provider.
     */
    @Column
    private String proxy = "";

    /**
     * Stored by ordinal, which equals the mode's code.
     */
    @Column
    private SipTrunkMode registerMode = SipTrunkMode.NoRegister;

    /**
     * Concurrent calls allowed on the trunk; 0 means no limit.
     */
    @Column
    private int maxCalls = 0;

    @Column
    private boolean enable = true;

    /**
     * Optional; its parameters (codecs and the like) apply to the trunk's endpoint and aor.
     */
    @ManyToOne
    @JoinColumn(name = "sip_profile_id")
    private TblSipProfile sipProfile;
}
