/*
 * Network storage protocols, each with the integer code used to persist it.
 */
package ir.melvizo.pline.enums;

public enum StorageType {
    Samba(0), NFS2(1), NFS3(2), NFS4(3), NFS4_1(4);
    public final int mode;

    StorageType(int mode) {
        this.mode = mode;
    }

    /**
     * Codes 1 to 4 map to the NFS versions; 0 and any unknown code give Samba.
     */
    public static StorageType fromInteger(int mode) {
        return switch (mode) {
            case 1 -> NFS2;
            case 2 -> NFS3;
            case 3 -> NFS4;
            case 4 -> NFS4_1;
            default -> Samba;
        };
    }
}
