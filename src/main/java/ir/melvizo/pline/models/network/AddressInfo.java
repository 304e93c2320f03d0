/*
 * Holds one address entry from an interface's address list, with fields named after the JSON keys
 * shown in the sample so they bind by name; Lombok's @Data supplies the accessors, equals,
 * hashCode and toString.
 */
package ir.melvizo.pline.models.network;

import com.fasterxml.jackson.annotation.JsonAlias;

import lombok.Data;

@Data
public class AddressInfo {
    /*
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
     */
    private String family;
    private String local;
    private Integer prefixlen;
    private String scope;
    private String label;
    /**
     * Long rather than Integer because lifetimes such as 4294967295 exceed the int maximum of
     * 2147483647.
     */
    private Long valid_life_time;
    private Long preferred_life_time;
    private String broadcast;
    private String address;
    private String dynamic;
    private boolean noprefixroute;
    @JsonAlias("stable-privacy")
    private boolean stablePrivacy;
}
