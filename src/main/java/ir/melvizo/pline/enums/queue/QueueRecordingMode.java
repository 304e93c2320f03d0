/*
 * Lists queue recording modes, each with a fixed integer code in mode.
 */
package ir.melvizo.pline.enums.queue;

public enum QueueRecordingMode {
    IncludeHoldTime(0),
    AfterAnswered(1);

    public final int mode;


    QueueRecordingMode(int mode) {
        this.mode = mode;
    }

}
