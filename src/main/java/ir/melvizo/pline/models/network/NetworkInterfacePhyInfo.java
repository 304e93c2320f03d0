/*
 * Holds the link-level fields of one network interface as laid out in the JSON sample below, and
 * serves as the base that the address-bearing subclass extends. Unknown keys are skipped on
 * reading, so extra fields in the input do not fail binding.
 */
package ir.melvizo.pline.models.network;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true,allowGetters = false,allowSetters = false)
public class NetworkInterfacePhyInfo {
    /*
    {
        "ifindex": 2,
        "link": null,
        "ifname": "enp1s0",
        "flags": [
            "BROADCAST",
            "MULTICAST",
            "UP",
            "LOWER_UP"
        ],
        "mtu": 1500,
        "qdisc": "fq_codel",
        "operstate": "UP",
        "linkmode": "DEFAULT",
        "group": "default",
        "txqlen": 1000,
        "link_type": "ether",
        "prefixlen": 24,
        "addr_info": [
            {
                "family": "inet",
                "prefixlen": 24,
                "scope": "global",
                "label": "enp1s0",
                "valid_life_time": 253176,
                "preferred_life_time": 253176
            },
            {
                "family": "inet",
                "prefixlen": 24,
                "scope": "global",
                "label": "enp1s0",
                "valid_life_time": 4294967295,
                "preferred_life_time": 4294967295
            },
            {
                "family": "inet6",
                "prefixlen": 64,
                "scope": "link",
                "noprefixroute": true,
                "stable-privacy": true,
                "valid_life_time": 4294967295,
                "preferred_life_time": 4294967295
            }
        ],
        "altnames": [
            "ens3",
            "eno1"
        ]
    }
     */

    private Integer ifindex;
    private String link;
    private String ifname;
    /**
     * Each entry is one flag string from the JSON list, such as UP or LOWER_UP in the sample.
     */
    private String [] flags;
    private Integer mtu;
    private String qdisc;
    private String operstate;
    private String linkmode;
    private String group;
    private Integer txqlen;
    private String link_type;
    private String address;
    /**
     * Primitive, so an input without this key leaves it at 0, unlike the Integer fields, which
     * stay null.
     */
    private int prefixlen;
    private String broadcast;
    /**
     * Other names the same interface is known by, kept as given in the JSON array.
     */
    private String [] altnames;
}
