/*
 * JPA entity holding call recording and monitoring settings for one SIP user: four recording modes
 * split by local or external and outgoing or incoming calls, plus three on/off flags, with Lombok
 * generating accessors, equals and hashCode.
 */
package ir.melvizo.pline.models.callRecordSpy;

import ir.melvizo.pline.enums.CallRecordMode;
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
import lombok.NoArgsConstructor;

import org.hibernate.annotations.OnDelete;
import org.hibernate.annotations.OnDeleteAction;

@Data
@Table
@Entity(name = "tbl_call_record_spys")
@NoArgsConstructor
public class TblCallRecordSpy {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * The unique join column allows at most one settings row per SIP user, and OnDelete makes the
     * database drop this row when that user is deleted.
     */
    @OneToOne
    @JoinColumn(name = "sip_user_id", unique = true)
    @OnDelete(action = OnDeleteAction.CASCADE)
    @NotNull(message = "SIP user is required")
    private TblSipUser sipUser;

    /**
     * All four modes start as Disable, so a newly built row records nothing until set.
     */
    @Column
    private CallRecordMode localOut = CallRecordMode.Disable;

    @Column
    private CallRecordMode localIn = CallRecordMode.Disable;

    @Column
    private CallRecordMode externalOut = CallRecordMode.Disable;

    @Column
    private CallRecordMode externalIn = CallRecordMode.Disable;

    @Column
    private boolean listeningMode = false;

    @Column
    private boolean helpMode = false;

    @Column
    private boolean conferenceMode = false;

}
