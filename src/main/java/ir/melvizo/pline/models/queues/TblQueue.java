/*
 * Maps one call queue's settings to a single database row through JPA, with Lombok generating the
 * accessors, equals, hashCode and toString. Scalar options are plain columns and enum options are
 * non-null columns with a default constant. The breakout menu is a foreign key to an IVR row, and
 * the failover and continue destinations are two ActionEntity values flattened into prefixed
 * columns of the same row. Numeric limits are declared as Bean Validation ranges, so they take
 * effect only where a validator runs before the entity is saved.
 */
package ir.melvizo.pline.models.queues;

import ir.melvizo.pline.enums.CallRecordFormats;
import ir.melvizo.pline.enums.queue.QueueAgentRestrictions;
import ir.melvizo.pline.enums.queue.QueueAutoPause;
import ir.melvizo.pline.enums.queue.QueueJoinAndLeaveEmpty;
import ir.melvizo.pline.enums.queue.QueueJoinAnnouncement;
import ir.melvizo.pline.enums.queue.QueueMaxWaitTimeMode;
import ir.melvizo.pline.enums.queue.QueueRecordingMode;
import ir.melvizo.pline.enums.queue.QueueRingStrategy;
import ir.melvizo.pline.enums.queue.QueueRingingInsteadOfMoH;
import ir.melvizo.pline.enums.queue.QueueSkipBusyAgents;
import ir.melvizo.pline.models.activeModels.ActionEntity;
import ir.melvizo.pline.models.ivr.TblIvr;

import jakarta.persistence.AttributeOverride;
import jakarta.persistence.AttributeOverrides;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;
import jakarta.validation.constraints.NotEmpty;

import lombok.Data;

import org.hibernate.validator.constraints.Range;

@Data
@Entity(name = "tbl_queues")
@Table
public class TblQueue {

    /**
     * Null until the row is inserted, because the database assigns the value on insert, so new
     * instances should leave it unset.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @NotEmpty(message = "Name is Requirement")
    @Column(nullable = false, unique = true)
    private String name;

    @Column
    private String password = null;

    @Column
    private boolean generateDeviceHints = false;

    @Column
    private boolean callConfirm = false;

    @Column
    private int callConfirmAnnounce;

    @Column
    private String cidNamePrefix = "";

    @Column
    private boolean waitTimePrefix = false;

    @Column
    private String alertInfo = "";

    @Column
    private boolean restrictDynamicAgents = false;

    @Column(nullable = false)
    private QueueAgentRestrictions agentRestrictions = QueueAgentRestrictions.CallAsDialed;

    @Column(nullable = false)
    private QueueRingStrategy queueRingStrategy = QueueRingStrategy.RingAll;

    @Column(nullable = false)
    private boolean autoFill = false;


    @Column(nullable = false)
    private QueueSkipBusyAgents skipBusyAgents = QueueSkipBusyAgents.No;

    /**
     * For example, a weight of 51 can be assigned in Java but fails validation with this message,
     * because the bounds are not enforced by the column itself.
     */
    @Column(nullable = false)
    @Range(min = 0, max = 50, message = "Queue weight value should be between 0 and 50")
    private int queueWeight = 0;

    @Column
    private int musicOnHoldClass;

    @Column(nullable = false)
    private QueueRingingInsteadOfMoH ringingInsteadOfMohHQueue = QueueRingingInsteadOfMoH.MusicOnHoldOnly;

    @Column
    private long joinAnnouncement;

    @Column(nullable = false)
    private QueueJoinAnnouncement queueJoinAnnouncement = QueueJoinAnnouncement.MUsicOnHoldOnly;

    @Column(nullable = false)
    private CallRecordFormats callRecording = CallRecordFormats.No;

    @Column(nullable = false)
    private QueueRecordingMode recordingMode = QueueRecordingMode.AfterAnswered;

    /**
     * Volume adjustments may be negative, from -10 to 10, unlike the other ranged fields, whose
     * lower bound is 0.
     */
    @Column(nullable = false)
    @Range(min = -10, max = 10, message = "Caller Volume Adjustment value should be between -10 and 10")
    private int callerVolumeAdjustment = 0;

    @Column(nullable = false)
    @Range(min = -10, max = 10, message = "Agent Volume Adjustment value should be between -10 and 10")
    private int agentVolumeAdjustment = 0;

    @Column
    private boolean markCallsAnsweredElseWhere = false;

    @Column(nullable = false)
    @Range(min = 0, max = 7200, message = "Max Wait Time value should be between 0 and 7200")
    private int maxWaitTime = 0;

    @Column(nullable = false)
    private QueueMaxWaitTimeMode maxWaitTimeMode = QueueMaxWaitTimeMode.Strict;

    @Column(nullable = false)
    @Range(min = 0, max = 120, message = "Agent Timeout value should be between 0 and 120")
    private int agentTimeout = 15;

    @Column
    private boolean agentTimeoutRestart = false;

    @Column(nullable = false)
    @Range(min = 0, max = 60, message = "Retry value should be between 0 and 60")
    private int retry = 5;

    @Column(nullable = false)
    @Range(min = 0, max = 3600, message = "Wrap Up Time value should be between 0 and 3600")
    private int wrapUpTime = 0;

    @Column(nullable = false)
    @Range(min = 0, max = 3600, message = "Member Delay value should be between 0 and 3600")
    private int memberDelay = 0;

    @Column
    private long agentAnnouncement;

    @Column
    private boolean reportHoldTime = false;

    @Column(nullable = false)
    private QueueAutoPause autoPause = QueueAutoPause.No;

    @Column
    private boolean AutoPauseOnBusy = true;

    @Column
    private boolean AutoPauseOnUnavailable = true;

    @Column(nullable = false)
    @Range(min = 0, max = 3600, message = "Auto Pause Delay value should be between 0 and 3600")
    private int autoPauseDelay = 0;

    @Column(nullable = false)
    @Range(min = 0, max = 64, message = "Max Callers value should be between 0 and 64")
    private int maxCallers = 0;

    /**
     * joinEmpty and leaveEmpty share one enum type but start with different defaults, No and Yes.
     */
    @Column(nullable = false)
    private QueueJoinAndLeaveEmpty joinEmpty = QueueJoinAndLeaveEmpty.No;

    @Column(nullable = false)
    private QueueJoinAndLeaveEmpty leaveEmpty = QueueJoinAndLeaveEmpty.Yes;

    @Column(nullable = false)
    @Range(min = 0, max = 20, message = "Penalty Members Limit value should be between 0 and 20")
    private int penaltyMembersLimit = 0;

    @Column(nullable = false)
    @Range(min = 0, max = 1200, message = "Frequency value should be between 0 and 1200")
    private int frequency = 0;

    @Column
    private boolean announcePosition = false;

    @Column
    private boolean announceHoldTime = false;

    /**
     * Nullable foreign key to an IVR row under the default join column name. As a many-to-one it
     * is fetched eagerly by default, so reading a queue also loads that IVR.
     */
    @ManyToOne
    @JoinColumn
    private TblIvr iVRBreakOutMenu;

    @Column(nullable = false)
    @Range(min = 0, max = 1200, message = "Repeat Frequency value should be between 0 and 1200")
    private int repeatFrequency = 0;

    /**
     * Both destinations use the same ActionEntity type, so each one overrides the action, value,
     * options and label column names with its own prefix. Without the overrides, the two would map
     * onto the same columns of this table. Editing these strings renames database columns.
     */
    @AttributeOverrides({
            @AttributeOverride(name = "action", column = @Column(name = "fial_action")),
            @AttributeOverride(name = "value", column = @Column(name = "fail_value")),
            @AttributeOverride(name = "options", column = @Column(name = "fail_options")),
            @AttributeOverride(name = "label", column = @Column(name = "fail_label")),
    })
    @Column
    private ActionEntity failOverDestination;

    /**
     * Mirrors the failover mapping with continue_ prefixes, and the two prefix sets must stay
     * distinct.
     */
    @AttributeOverrides({
            @AttributeOverride(name = "action", column = @Column(name = "continue_action")),
            @AttributeOverride(name = "value", column = @Column(name = "continue_value")),
            @AttributeOverride(name = "options", column = @Column(name = "continue_options")),
            @AttributeOverride(name = "label", column = @Column(name = "continue_label")),
    })
    @Column
    private ActionEntity continueDestination;

    @Column
    private boolean enable = true;

    /**
     * Defaults to "" rather than null, and the column holds up to 1024 characters.
     */
    @Column(length = 1024)
    private String description = "";

    @Transient
    private int staticCount = 0;

    @Transient
    private int dynamicCount = 0;

    /**
     * Length 32 caps the stored code, and the empty-string default gives a new queue an empty code
     * rather than null.
     */
    @Column(name = "feature_code_add_remove_member", length = 32)
    private String featureCodeAddRemoveMember = "";

    @Column(name = "feature_code_pause_unpause", length = 32)
    private String featureCodePauseUnpause = "";
}
