/*
 * Stores the call forwarding setup of one SIP user in a single row of tbl_flow_mes. For each of
 * six conditions (Always, Busy, NoAnswer, Unavailable, After, Before) it keeps an on/off flag and
 * an embedded ActionEntity that holds that condition's destination. Each embedded action's four
 * attributes go to columns with a prefix for their condition, so all six fit in one table. Lombok
 * generates getters, setters, equals and hashCode over every field.
 */
package ir.melvizo.pline.models;

import ir.melvizo.pline.models.activeModels.ActionEntity;
import ir.melvizo.pline.models.sipUsers.TblSipUser;

import jakarta.persistence.AttributeOverride;
import jakarta.persistence.AttributeOverrides;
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

/**
 * Represents the configuration for Find Me/Follow Me feature
 * Defines different call forwarding scenarios for a sip user
 *
 * Each scenario (Always, Busy, NoAnswer, Unavailable, After, Before) can have different destinations
 */
@Entity(name = "tbl_flow_mes")
@Data
@Table
public class TblFlowMe {
  /**
   * The database assigns this identity, so it stays null until the entity is first persisted and
   * flushed.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  /**
   * The unique join column allows at most one forwarding row per SIP user. The database-level
   * cascade deletes this row when the user's row is deleted, and bean validation rejects a save
   * that has no user.
   */
  @OneToOne
  @JoinColumn(name = "sip_user_id", unique = true)
  @OnDelete(action = OnDeleteAction.CASCADE)
  @NotNull(message = "SIP user is required")
  private TblSipUser sipUser;


  // Enable/disable status of each call forwarding condition
  @Column
  private boolean enableAlways = false;

  /**
   * All flags start false, so a new entity forwards nothing until a condition is switched on. Each
   * flag is stored apart from its action, so an action can stay configured while its flag is off.
   */
  @Column
  private boolean enableOnBusy = false;

  @Column
  private boolean enableOnNoAnswer = false;

  @Column
  private boolean enableOnUnAvailable = false;

  @Column
  private boolean enableOnAfter = false;

  @Column
  private boolean enableOnBefore = false;




  // Action configurations for different scenarios

  @Column
  @AttributeOverrides({
    // Without these overrides, all six embedded actions would map to the same action, value,
    // options and label columns, and the mapping would clash. With them, the Always label lands in
    // always_label, and likewise for the other attributes.
    @AttributeOverride(name = "action", column = @Column(name = "always_action")),
    @AttributeOverride(name = "value", column = @Column(name = "always_value")),
    @AttributeOverride(name = "options", column = @Column(name = "always_options")),
    @AttributeOverride(name = "label", column = @Column(name = "always_label"))
  })
  private ActionEntity alwaysAction = new ActionEntity();

  @Column
  @AttributeOverrides({
    @AttributeOverride(name = "action", column = @Column(name = "busy_action")),
    @AttributeOverride(name = "value", column = @Column(name = "busy_value")),
    @AttributeOverride(name = "options", column = @Column(name = "busy_options")),
    @AttributeOverride(name = "label", column = @Column(name = "busy_label"))
  })
  private ActionEntity busyAction = new ActionEntity();

  /**
   * Each action starts as an empty ActionEntity, so a newly built entity never has a null embedded
   * value before it is saved.
   */
  @Column
  @AttributeOverrides({
    @AttributeOverride(name = "action", column = @Column(name = "noanswer_action")),
    @AttributeOverride(name = "value", column = @Column(name = "noanswer_value")),
    @AttributeOverride(name = "options", column = @Column(name = "noanswer_options")),
    @AttributeOverride(name = "label", column = @Column(name = "noanswer_label"))
  })
  private ActionEntity noanswerAction = new ActionEntity();

  @Column
  @AttributeOverrides({
    @AttributeOverride(name = "action", column = @Column(name = "unavailable_action")),
    @AttributeOverride(name = "value", column = @Column(name = "unavailable_value")),
    @AttributeOverride(name = "options", column = @Column(name = "unavailable_options")),
    @AttributeOverride(name = "label", column = @Column(name = "unavailable_label"))
  })
  private ActionEntity unavailableAction = new ActionEntity();

  @Column
  @AttributeOverrides({
    @AttributeOverride(name = "action", column = @Column(name = "after_action")),
    @AttributeOverride(name = "value", column = @Column(name = "after_value")),
    @AttributeOverride(name = "options", column = @Column(name = "after_options")),
    @AttributeOverride(name = "label", column = @Column(name = "after_label"))
  })
  private ActionEntity afterAction = new ActionEntity();

  @Column
  @AttributeOverrides({
    // This is the last prefix set. Adding a new condition needs its own flag, its own prefix and
    // all four overrides, or its columns would collide with these.
    @AttributeOverride(name = "action", column = @Column(name = "before_action")),
    @AttributeOverride(name = "value", column = @Column(name = "before_value")),
    @AttributeOverride(name = "options", column = @Column(name = "before_options")),
    @AttributeOverride(name = "label", column = @Column(name = "before_label"))
  })
  private ActionEntity beforeAction = new ActionEntity();
}
