/*
 * Pairs an interface name with rx and tx counts, both starting at 0.
 */
package ir.melvizo.pline.models.network;

import lombok.Data;

@Data
public class NetworkSpeed {
    private String ifName;
    private int rx = 0;
    private int tx = 0;
}
