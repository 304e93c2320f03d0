/*
 * Lists queue join-and-leave-empty choices, each with a fixed integer code in mode.
 */
package ir.melvizo.pline.enums.queue;

public enum QueueJoinAndLeaveEmpty {
    Yes(0),
    No(1),
    Strict(2),
    UltraStrict(3),
    Loose(4);

    public final int mode;


    QueueJoinAndLeaveEmpty(int mode) {
        this.mode = mode;
    }

}
