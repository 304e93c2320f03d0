/*
 * Kinds of user action with stable integer codes, used when checking access.
 */
package ir.melvizo.pline.enums;

public enum UserAccessAction {
    Create(0), Read(1), Update(2), Delete(3), Other(4);
    public final int mode;

    UserAccessAction(int mode) {
        this.mode = mode;
    }

    /**
     * Returns the same value as mode.
     */
    public int getValue() {
        return this.mode;
    }
}
