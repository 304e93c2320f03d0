/*
 * JPA entity for a uniquely named condition holding two embedded ActionEntity values, one for the
 * true outcome and one for the false outcome, plus an enable flag and a description;
 * TblTimeConditionTiming rows point at it through a required foreign key.
 */
package ir.melvizo.pline.models.timeConditions;

import ir.melvizo.pline.models.activeModels.ActionEntity;

import jakarta.persistence.AttributeOverride;
import jakarta.persistence.AttributeOverrides;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Data;

@Data
@Table
@Entity(name = "tbl_time_conditions")
public class TblTimeCondition
{
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * The name is required and unique, so saving a second condition with the same name fails at
     * the database.
     */
    @Column(nullable = false, length = 255, unique = true)
    private String name;

    @Column
    @AttributeOverrides({
            // Each embedded field gets its own prefixed column, true_ here and false_ below, so
            // both ActionEntity copies fit in one row without column clashes.
            @AttributeOverride(name = "action", column = @Column(name = "true_action")),
            @AttributeOverride(name = "value", column = @Column(name = "true_value")),
            @AttributeOverride(name = "options", column = @Column(name = "true_options")),
            @AttributeOverride(name = "label", column = @Column(name = "true_label")),
    })
    private ActionEntity trueAction;

    @Column
    @AttributeOverrides({
            @AttributeOverride(name = "action", column = @Column(name = "false_action")),
            @AttributeOverride(name = "value", column = @Column(name = "false_value")),
            @AttributeOverride(name = "options", column = @Column(name = "false_options")),
            @AttributeOverride(name = "label", column = @Column(name = "false_label")),
    })
    private ActionEntity falseAction;

    @Column
    private boolean enable = true;

    @Column(length = 1024)
    private String description = "";

    /**
     * This field has no annotation but still maps to a column by JPA default; because it is
     * primitive it is never null.
     */
    private int timingCount = 0;
}
