/*
 * A named SIP profile in tbl_sip_profiles. Its PJSIP parameters are rows of TblSipProfileDetails;
 * every SIP user (and optionally each trunk) takes the parameters of its profile.
 */
package ir.melvizo.pline.models;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotBlank;

import lombok.Data;

@Entity(name = "tbl_sip_profiles")
@Table
@Data
public class TblSipProfile {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(nullable = false)
    @NotBlank(message = "'Name' cannot be Empty")
    private String name = "";

    @Column
    private boolean enable = true;
}
