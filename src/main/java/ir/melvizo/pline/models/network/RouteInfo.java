/*
 * Holds one routing entry split into fields, as in the two sample route lines; metric stays null
 * when absent.
 */
package ir.melvizo.pline.models.network;

import lombok.Data;

@Data
public class RouteInfo {
    /*
    default via <gateway> dev enp1s0 proto dhcp metric 100
    <network>/24 dev enp1s0 proto kernel scope link src <address> metric 100
     */
    private String dst;
    private String gateway;
    private String dev;
    private String protocol;
    private Integer metric;
    private String[] flags;
    private String scope;
    private String prefsrc;

}
