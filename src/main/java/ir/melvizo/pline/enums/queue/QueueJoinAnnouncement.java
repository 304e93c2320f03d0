/*
 * Lists queue join announcement choices, each with a fixed integer code in mode.
 */
package ir.melvizo.pline.enums.queue;

public enum QueueJoinAnnouncement {
    MUsicOnHoldOnly(0),
    AgentRinging(1),
    RingOnly(2);

    public final int mode;


    QueueJoinAnnouncement(int mode) {
        this.mode = mode;
    }

}
