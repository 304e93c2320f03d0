/*
 * Persists application-wide boolean switches as the single row of one JPA entity, whose id (1) the
 * saving controller assigns, and Lombok @Data supplies accessors, equals and hashCode. Every flag
 * column is non-null, and the field initializers set the values a newly built row starts with.
 */
package ir.melvizo.pline.models;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;

import lombok.Data;

@Data
@Entity(name = "tbl_app_settings")
public class TblAppSettings {
    @Id
    private Long id;

    @Column(nullable = false)
    private boolean recordWhileChannelBridged = false;

    @Column(nullable = false)
    private boolean queueRecordWhileChannelBridged = true;

    @Column(nullable = false)
    private boolean deleteCdr = true;

    @Column(nullable = false)
    private boolean deleteCallRecord = true;

    @Column(nullable = false)
    private boolean clearCatch = true;

    @Column(nullable = false)
    private boolean dialContacts = false;
}
