/*
 * A named group of SIP users in tbl_sip_user_groups. Only enabled groups are offered when SIP
 * users are added in bulk.
 */
package ir.melvizo.pline.models;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Data;

@Entity(name = "tbl_sip_user_groups")
@Table
@Data
public class TblSipUserGroup {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Starts empty, so the controller's trim().isEmpty() check reports a missing name.
     */
    @Column(nullable = false)
    private String name = "";

    @Column
    private boolean enable = true;
}
