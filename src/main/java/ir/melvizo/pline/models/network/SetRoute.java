/*
 * One static route as the /network/routes endpoints exchange it: destination network, gateway,
 * outgoing device and metric. It is not stored; NetworkController writes routes into an if-up.d
 * script.
 */
package ir.melvizo.pline.models.network;

import lombok.Data;

@Data
public class SetRoute {
    private String destNetwork;
    private String gateway;
    private String devName;
    private int metric;
}
