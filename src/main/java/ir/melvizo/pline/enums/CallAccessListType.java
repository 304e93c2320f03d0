/*
 * Four lists that block or allow outgoing or incoming calls, each with a persisted integer code.
 */
package ir.melvizo.pline.enums;

public enum CallAccessListType {
    OutputCallBlackList(0), InputCallBlackList(1), OutputCallWhiteList(2), InputCallWhiteList(3);

    public final int mode;

    CallAccessListType(int mode) {
        this.mode = mode;
    }

    /**
     * Codes 0, 2 and 3 map directly. Code 1 and any unknown value, for example 7, fall back to
     * InputCallBlackList.
     */
    public static CallAccessListType fromInteger(int mode) {
        return switch (mode) {
            case 0 -> OutputCallBlackList;
            case 2 -> OutputCallWhiteList;
            case 3 -> InputCallWhiteList;
            default -> InputCallBlackList;
        };
    }
}
