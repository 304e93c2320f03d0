/*
 * Names fax transfer states, each holding an integer code in mode, and turns stored integers back
 * into a state through fromInteger.
 */
package ir.melvizo.pline.enums.fax;

public enum FaxStatus {
    Sent( 0),
    Sending(1),
    FailSend(2),
    InQueueSend(3),
    Receiving(4),
    Receive(5),
    FailReceive(6),
    Unknown(7),
    Cancel(8);


    public final int mode;


    FaxStatus(int mode) {
        this.mode = mode;
    }

    /**
     * Each code maps back to the constant holding it, and any other value, negative ones
     * included, yields Unknown.
     */
    public static FaxStatus fromInteger(int mode) {
        return switch (mode) {
            case 0:
                yield Sent;
            case 1:
                yield Sending;
            case 2:
                yield FailSend;
            case 3:
                yield InQueueSend;
            case 4:
                yield Receiving;
            case 5:
                yield Receive;
            case 6:
                yield FailReceive;
            case 8:
                yield Cancel;
            default:
                yield Unknown;
        };
    }
}
