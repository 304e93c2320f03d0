/*
 * Lists queue auto-pause choices, each with a fixed integer code in mode.
 */
package ir.melvizo.pline.enums.queue;

public enum QueueAutoPause {
    No(0),
    YesInThisQueueOnly(1),
    YesInAllQueues(2);

    public final int mode;


    QueueAutoPause(int mode) {
        this.mode = mode;
    }

}
