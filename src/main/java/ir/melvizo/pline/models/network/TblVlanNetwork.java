/*
 * Stores one VLAN as its parent interface name and tag. NetworkController names the VLAN interface
 * "ifName.tag" (eth0 with tag 10 gives eth0.10) and validates the body on create and update.
 */
package ir.melvizo.pline.models.network;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotBlank;

import lombok.Data;

import org.hibernate.validator.constraints.Range;

@Entity(name = "tbl_vlan_networks")
@Table
@Data
public class TblVlanNetwork {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(nullable = false)
    @NotBlank(message = "The Interface cannot be empty")
    private String ifName = "";

    @Column(nullable = false)
    @Range(min = 1, max = 4094, message = "VLAN tag must be between 1 and 4094")
    private int tag = 0;
}
