/*
 * Maps a database row of account settings. Hibernate Validator checks the annotated constraints,
 * while the database enforces nullability and uniqueness. A non-persisted list carries related
 * AmiMonitor records.
 */
package ir.melvizo.pline.models.ami;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;
import jakarta.validation.constraints.NotNull;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

import org.hibernate.validator.constraints.Range;

@Table(name = "tbl_amis")
@Entity(name = "tbl_amis")
@Data
public class TblAmi {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Saving a duplicate username fails on the unique constraint when the row is written.
     */
    @Column(unique = true, nullable = false)
    @NotNull(message = "Username can not be Empty")
    private String username;

    @NotNull(message = "Secret cannot be Empty")
    @Column(nullable = false)
    private String secret;

    @Column
    private String deny = "0.0.0.0/0.0.0.0";

    @Column
    private String permit = "0.0.0.0/0.0.0.0";

    @Column
    private String read = "all";

    @Column
    private String write = "all";

    /**
     * The range is inclusive, so 100 and 65535 pass and 99 fails; the default 1000 already passes.
     */
    @Column(nullable = false)
    @NotNull(message = "Write Timeout cannot be Empty")
    @Range(min = 100, max = 65535, message = "Write Timeout value should be between 100 and 65535")
    private int writetimeout = 1000;

    @Column
    private boolean enable = true;

    /**
     * The column definition supplies false for rows inserted without this field.
     */
    @Column(nullable = false, columnDefinition = "BOOLEAN DEFAULT FALSE")
    private boolean displaySystemName = false;

    @Column(nullable = false,columnDefinition = "BOOLEAN DEFAULT FALSE"  )
    private boolean allowMultipleLogin = false;

    @Column
    private String description;

    /**
     * Transient, so it is never saved or loaded; it starts empty rather than null.
     */
    @Transient
    private List<AmiMonitor> amiMonitor = new ArrayList<AmiMonitor>();

}
