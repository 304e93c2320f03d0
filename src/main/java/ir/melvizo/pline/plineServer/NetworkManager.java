/*
 * Declares an empty class with no fields or methods.
 */
package ir.melvizo.pline.plineServer;

public class NetworkManager {
}
