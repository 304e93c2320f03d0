/*
 * Maps tbl_ringing_music_on_holds, where each row ties one SIP user to optional internal and
 * external music-on-hold entries.
 */
package ir.melvizo.pline.models.ringingMusicOnHold;

import ir.melvizo.pline.models.TblMusicOnHold;
import ir.melvizo.pline.models.sipUsers.TblSipUser;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotNull;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.annotations.OnDelete;
import org.hibernate.annotations.OnDeleteAction;

@Getter
@Setter
@EqualsAndHashCode
@ToString
@Table
@Entity(name = "tbl_ringing_music_on_holds")
public class TblRingingMusicOnHold {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * The unique join column allows one row per SIP user, and the database deletes that row when
     * the user is deleted.
     */
    @OneToOne
    @JoinColumn(name = "sip_user_id", unique = true)
    @NotNull(message = "SIP user is required")
    @OnDelete(action = OnDeleteAction.CASCADE)
    private TblSipUser sipUser;

    /**
     * Both music links are nullable foreign keys that many rows may share, and no delete action is
     * declared on them.
     */
    @ManyToOne
    @JoinColumn(name = "internal_music_hold_id")
    private TblMusicOnHold internalMusic = null;

    @ManyToOne
    @JoinColumn(name = "external_music_hold_id")
    private TblMusicOnHold externalMusic = null;


}
