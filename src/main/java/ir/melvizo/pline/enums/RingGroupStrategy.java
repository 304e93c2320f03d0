/*
 * Ring group dialing strategy with integer codes: ring everyone, or ring in order.
 */
package ir.melvizo.pline.enums;

public enum RingGroupStrategy {
    RingAll(0), RingSequentially(1);
    public final int mode;

    RingGroupStrategy(int mode) {
        this.mode = mode;
    }
}
