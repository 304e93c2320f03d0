/*
 * Recording file formats with integer codes; code 0 means no recording.
 */
package ir.melvizo.pline.enums;

public enum CallRecordFormats {
    No(0), Wave(1), Wave49(2), GSM(3);
    public final int mode;

    CallRecordFormats(int mode) {
        this.mode = mode;
    }
}
