/*
 * JPA entity for a NAS share: protocol, host, share path and credentials, an on/off flag, and the
 * roles it takes (call records, fax, backups) once mounted under /mnt/nas-<id>. Text fields start
 * empty and the type starts as Samba, so StorageController can trim and compare them on a new
 * object.
 */
package ir.melvizo.pline.models.storage;

import ir.melvizo.pline.enums.StorageType;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;

import lombok.Data;

@Data
@Entity(name = "tbl_nas_storage")
public class TblNasStorage {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(nullable = false)
    @Enumerated(EnumType.STRING)
    private StorageType type = StorageType.Samba;

    @Column
    private String host = "";

    @Column
    private String path = "";

    @Column
    private String domain = "";

    @Column
    private String username = "";

    @Column
    private String password = "";

    @Column
    private boolean enable = false;

    @Column
    private boolean callRecord = false;

    @Column
    private boolean fax = false;

    @Column
    private boolean backup = false;
}
