/*
 * One PJSIP parameter of a SIP profile in tbl_sip_profile_details: the section type it belongs to
 * (endpoint, auth, aor or transport), its key and its value. A value written as a JSON array, such
 * as ["ulaw","alaw"], is written to the configuration as a comma-separated list.
 */
package ir.melvizo.pline.models;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import lombok.Data;

@Entity(name = "tbl_sip_profile_details")
@Table
@Data
public class TblSipProfileDetails {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne
    @JoinColumn(name = "sip_profile_id", nullable = false)
    private TblSipProfile sipProfile;

    @Column(nullable = false)
    private String type = "endpoint";

    @Column(nullable = false)
    private String key = "";

    @Column(length = 1024)
    private String value = "";
}
