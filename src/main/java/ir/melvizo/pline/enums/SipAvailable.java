/*
 * Three-level availability of a SIP endpoint; there are no numeric codes.
 */
package ir.melvizo.pline.enums;

public enum SipAvailable {
    UnAvailable, NonQuality, Available
}
