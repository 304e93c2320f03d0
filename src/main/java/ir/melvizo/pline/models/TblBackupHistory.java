/*
 * Records one database backup by its zip file name under the backup folder and the time it was
 * made. BackupSchedulesController sets deleted on the listed rows when the file is gone.
 */
package ir.melvizo.pline.models;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.LocalDateTime;

import lombok.Data;

@Table
@Data
@Entity(name = "tbl_backup_histories")
public class TblBackupHistory {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(nullable = false)
    private String file = "";

    @Column(nullable = false)
    private LocalDateTime dateTime = LocalDateTime.now();

    @Column
    private boolean deleted = false;
}
