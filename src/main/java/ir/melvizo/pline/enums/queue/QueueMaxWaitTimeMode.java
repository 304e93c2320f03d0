/*
 * Lists queue maximum wait time modes, each with a fixed integer code in mode.
 */
package ir.melvizo.pline.enums.queue;

public enum QueueMaxWaitTimeMode {
    Strict(0),
    Loose(1);

    public final int mode;


    QueueMaxWaitTimeMode(int mode) {
        this.mode = mode;
    }

}
