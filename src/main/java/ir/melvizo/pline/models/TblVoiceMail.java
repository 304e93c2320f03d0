/*
 * The voice mail box of one SIP user in tbl_voice_mails: its PIN, the addresses notified of new
 * messages and the options VoiceMailGenerator writes into the user's voicemail.conf line.
 */
package ir.melvizo.pline.models;

import ir.melvizo.pline.models.sipUsers.TblSipUser;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotNull;

import lombok.Data;

import org.hibernate.annotations.OnDelete;
import org.hibernate.annotations.OnDeleteAction;

@Entity(name = "tbl_voice_mails")
@Table
@Data
public class TblVoiceMail {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * At most one box per SIP user; the database drops it with its user.
     */
    @OneToOne
    @JoinColumn(name = "sip_user_id", unique = true)
    @OnDelete(action = OnDeleteAction.CASCADE)
    @NotNull(message = "SIP user is required")
    private TblSipUser sipUser;

    @Column
    private boolean enable = true;

    @Column
    private String password = "";

    @Column
    private String email = "";

    @Column
    private String pagerEmailAddress = "";

    @Column
    private boolean emailAttachment = true;

    @Column
    private boolean playCID = false;

    @Column
    private boolean playEnvelope = false;

    @Column
    private boolean deleteVoicemail = false;
}
