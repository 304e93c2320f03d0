/*
 * SIP trunk registration behaviour, each mode with its stored integer code.
 */
package ir.melvizo.pline.enums;

public enum SipTrunkMode {
    NoRegister(0), Registrable(1), Register(2);
    public final int mode;

    SipTrunkMode(int mode) {
        this.mode = mode;
    }
}
