/*
 * Role of a node in high availability: publisher or subscriber.
 */
package ir.melvizo.pline.enums;

public enum HaType {
    PUBLISHER, SUBSCRIBER
}
