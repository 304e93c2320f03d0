/*
 * Days of the week with integer codes, plus All for every day.
 */
package ir.melvizo.pline.enums;

public enum WeekDays {
    /**
     * The week starts at Saturday with code 0, so Friday is 6 and All is 7.
     */
    Saturday(0), Sunday(1), Monday(2), Tuesday(3), Wednesday(4), Thursday(5), Friday(6), All(7);

    public final int mode;

    WeekDays(int mode) {
        this.mode = mode;
    }

    /**
     * Codes 0 to 6 map to single days. Code 7 and any value outside that range, for example -1 or
     * 9, give All, so a bad code widens the match to every day.
     */
    public static WeekDays fromInteger(int mode) {
        return switch (mode) {
            case 0 -> WeekDays.Saturday;
            case 1 -> WeekDays.Sunday;
            case 2 -> WeekDays.Monday;
            case 3 -> WeekDays.Tuesday;
            case 4 -> WeekDays.Wednesday;
            case 5 -> WeekDays.Thursday;
            case 6 -> WeekDays.Friday;
            default -> WeekDays.All;
        };
    }
}
