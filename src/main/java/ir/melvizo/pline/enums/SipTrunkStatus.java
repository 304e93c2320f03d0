/*
 * Result of a SIP trunk connection attempt, each status with an integer code.
 */
package ir.melvizo.pline.enums;

public enum SipTrunkStatus {
    Unreachable(0), Reject(1), Success(2), NotConnect(3);
    public final int mode;

    SipTrunkStatus(int mode) {
        this.mode = mode;
    }
}
