/*
 * One call destination embedded in the rows that route calls (follow-me, time conditions, queues,
 * IVR keys, hot extensions, announcements): the kind of action, the id of its target, free-form
 * options and a label for display. Owners rename its four columns with attribute overrides when
 * they embed more than one.
 */
package ir.melvizo.pline.models.activeModels;

import ir.melvizo.pline.enums.PlineActions;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import lombok.Data;

@Data
@Embeddable
public class ActionEntity {

    /**
     * Starts as None, so a new action converts to a NoOp and its column is never all null.
     */
    @Column
    private PlineActions action = PlineActions.None;

    @Column
    private Long value;

    @Column
    private String options;

    @Column
    private String label;
}
