/*
 * Call direction filter; ALL matches both incoming and outgoing calls.
 */
package ir.melvizo.pline.enums;

public enum CallType {
    INCOMING, OUTGOING, ALL
}
