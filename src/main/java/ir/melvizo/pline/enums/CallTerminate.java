/*
 * Ways to end a call, each paired with its stored integer code.
 */
package ir.melvizo.pline.enums;

public enum CallTerminate {
    Hangup(0), Busy(1), Congestion(2);
    public final int mode;

    CallTerminate(int x) {
        this.mode = x;
    }

    /**
     * Any code outside 0 to 2 returns null rather than a default, so callers must check for null.
     */
    public static CallTerminate fromInteger(int x) {
        return switch (x) {

            case 0 -> CallTerminate.Hangup;
            case 1 -> CallTerminate.Busy;
            case 2 -> CallTerminate.Congestion;
            default -> null;
        };
    }
}
