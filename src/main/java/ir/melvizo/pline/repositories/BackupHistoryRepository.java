/*
 * Spring Data JPA repository giving CRUD access to TblBackupHistory records.
 */
package ir.melvizo.pline.repositories;

import ir.melvizo.pline.models.TblBackupHistory;

import org.springframework.data.jpa.repository.JpaRepository;

public interface BackupHistoryRepository extends JpaRepository<TblBackupHistory, Long> {
}
