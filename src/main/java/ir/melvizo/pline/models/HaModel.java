/*
 * The high-availability settings sent to and read from /settings/ha. They are not stored in the
 * database but in ha-config.conf in the service's folder: the publisher and subscriber addresses,
 * this node's role, the replication account and port, and whether HA is on.
 */
package ir.melvizo.pline.models;

import ir.melvizo.pline.enums.HaType;

import lombok.Data;

@Data
public class HaModel {
    private String publisher = "";
    private String subscriber = "";
    private HaType haType = HaType.PUBLISHER;
    private int port = 5432;
    private String username = "";
    private String password = "";
    private boolean enable = false;
}
