/*
 * Destinations a call can be routed to, each identified by a stable integer code from 0 to 13.
 */
package ir.melvizo.pline.enums;

public enum PlineActions {
    None(0), SIPUser(1), RingGroup(2), IVR(3), Queue(4), TimeCondition(5), Announcement(6), SIPTrunkTransit(7), CallOnSIPTrunk(8), DirectDial(9), APIInterface(10), ReceiveFax(11),

    CallTerminate(12), VoiceMail(13);
    public final int mode;

    PlineActions(int mode) {
        this.mode = mode;
    }

    /**
     * Returns the same value as the public mode field.
     */
    public int getValue() {
        return this.mode;
    }

}
