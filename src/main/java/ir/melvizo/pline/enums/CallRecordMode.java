/*
 * Call recording policy with integer codes, running from off through on demand to always.
 */
package ir.melvizo.pline.enums;

public enum CallRecordMode {
    Disable(0), OnDemand(1), Always(2);
    public final int mode;

    CallRecordMode(int mode) {
        this.mode = mode;
    }
}
