/*
 * Ways to end a call, each paired with its stored integer code.
 */
package ir.melvizo.pline.enums;

public enum CallTerminate {
    Hangup(0), Busy(1), Congestion(2);
    public final int mode;

    CallTerminate(int mode) {
        this.mode = mode;
    }

    /**
     * Any code outside 0 to 2 returns null rather than a default, so callers must check for null.
     */
    public static CallTerminate fromInteger(int mode) {
        return switch (mode) {

            case 0 -> CallTerminate.Hangup;
            case 1 -> CallTerminate.Busy;
            case 2 -> CallTerminate.Congestion;
            default -> null;
        };
    }
}
