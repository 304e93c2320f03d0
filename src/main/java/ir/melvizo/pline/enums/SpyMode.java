/*
 * Call monitoring modes with integer codes; 0 disables monitoring.
 */
package ir.melvizo.pline.enums;

public enum SpyMode {
    Disable(0), ListeningMode(1), HelpMode(2), ConferenceMode(3);
    public final int mode;

    SpyMode(int mode) {
        this.mode = mode;
    }
}
