/*
 * Two password storage modes for ARI, each carrying the integer code used to persist it.
 */
package ir.melvizo.pline.enums;

public enum AriPasswordType {
    Plain(0), SHA512(1);
    public final int mode;

    AriPasswordType(int mode) {
        this.mode = mode;
    }

    /**
     * Only 1 maps to SHA512; 0, negative and unknown codes all give Plain.
     */
    public static AriPasswordType fromInteger(int mode) {
        return switch (mode) {
            case 1 -> SHA512;
            default -> Plain;
        };
    }
}
