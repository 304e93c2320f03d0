/*
 * JPA entity for one feature code in tbl_feature_codes. The uniqueId names the code for the
 * services that look it up ("sys-..." for system codes, a number for bundled ones from
 * features.json, "custom-<uuid>" for user codes), source tells where it came from, and functions
 * holds the dialplan lines (or, for a base code, the features.conf feature name), one a line.
 */
package ir.melvizo.pline.models.features;

import ir.melvizo.pline.enums.FeatureCodeSource;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Data;

@Entity(name = "tbl_feature_codes")
@Table
@Data
public class TblFeatureCode {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "unique_id")
    private String uniqueId;

    @Column
    private String code;

    @Column(length = 1024)
    private String description = "";

    /**
     * Newline-separated lines, so it gets a wider column than the default.
     */
    @Column(length = 4096)
    private String functions = "";

    @Column(nullable = false)
    private boolean enable = true;

    /**
     * True for codes written to the featuremap of features.conf instead of a dialplan context.
     */
    @Column(nullable = false)
    private boolean base = false;

    @Column(nullable = false)
    private FeatureCodeSource source = FeatureCodeSource.CUSTOM;
}
