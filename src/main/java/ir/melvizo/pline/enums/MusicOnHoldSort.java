/*
 * Order for music-on-hold files, each with its stored integer code.
 */
package ir.melvizo.pline.enums;

public enum MusicOnHoldSort {
    Random(0), Alphabetical(1), RandomStart(2);
    public final int mode;

    MusicOnHoldSort(int mode) {
        this.mode = mode;
    }
}
