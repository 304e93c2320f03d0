/*
 * An address and subnet mask pair that NetworkController builds from "ip/mask" strings to find
 * duplicate addresses on one interface.
 */
package ir.melvizo.pline.models.network;

import lombok.Data;

@Data
public class SecondaryIPAddress {
    private String ip;
    private String subnet;
}
