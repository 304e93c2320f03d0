/*
 * Adds the per-interface address list to the link fields it inherits, skipping unknown JSON keys.
 */
package ir.melvizo.pline.models.network;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class NetworkInterfaceIpAddressInfo extends NetworkInterfacePhyInfo {
     // multivalue array
    private AddressInfo[] addr_info;
}
