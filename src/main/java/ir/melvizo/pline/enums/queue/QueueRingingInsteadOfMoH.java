/*
 * Lists queue ringing-instead-of-hold-music choices, each with a fixed integer code in mode.
 */
package ir.melvizo.pline.enums.queue;

public enum QueueRingingInsteadOfMoH {
    MusicOnHoldOnly(0),
    AgentRinging(1),
    RingOnly(2);

    public final int mode;


    QueueRingingInsteadOfMoH(int mode) {
        this.mode = mode;
    }

}
