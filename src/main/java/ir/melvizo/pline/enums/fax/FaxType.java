/*
 * Names fax directions with integer codes, and fromInteger maps 0 to Send, 1 to Receive and every
 * other value, including 3, to Unknow.
 */
package ir.melvizo.pline.enums.fax;

public enum FaxType {
    Send(0),

    Receive( 1),
    Unknow( 3);


    public final int mode;


    FaxType(int mode) {
        this.mode = mode;
    }

    public static FaxType fromInteger(int mode) {
        return switch (mode) {
            case 0:
                yield Send;
            case 1:
                yield Receive;
            default:
                yield Unknow;
        };
    }
}
