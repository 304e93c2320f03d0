/*
 * Stores the address setup of one network interface in tbl_ip_addresses: DHCP or a static
 * address with mask, gateway and two DNS servers, plus extra addresses kept as "ip/mask" strings.
 * GlobalTools.parseFileNetwork fills it from the interfaces file, and NetworkController writes
 * the file back from these rows. Address and mask start empty, not null, for the parser.
 */
package ir.melvizo.pline.models.network;

import ir.melvizo.pline.models.StringArrayConverter;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Data;

@Entity(name = "tbl_ip_addresses")
@Table
@Data
public class TblIPAddress {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(unique = true)
    private String ifName;

    @Column
    private boolean enable = true;

    @Column
    private boolean dhcp = false;

    @Column
    private String address = "";

    @Column
    private String subnetMask = "";

    @Column
    private String gateway = "";

    @Column
    private String primaryDns = "";

    @Column
    private String secondaryDns = "";

    @Convert(converter = StringArrayConverter.class)
    private String[] secondaryIPAddress;
}
