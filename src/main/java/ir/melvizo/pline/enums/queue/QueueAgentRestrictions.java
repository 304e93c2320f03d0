/*
 * Lists queue agent restriction choices, each with a fixed integer code in mode.
 */
package ir.melvizo.pline.enums.queue;

public enum QueueAgentRestrictions {
    CallAsDialed(0),
    NoFollowMeOrCallForward(1),
    ExtensionsOnly(2);

    public final int mode;


    QueueAgentRestrictions(int mode) {
        this.mode = mode;
    }

}
