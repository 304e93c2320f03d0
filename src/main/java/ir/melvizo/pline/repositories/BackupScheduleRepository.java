/*
 * Spring Data JPA repository for TblBackupSchedule, adding a query for the enabled schedules only.
 */
package ir.melvizo.pline.repositories;

import ir.melvizo.pline.models.TblBackupSchedule;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface BackupScheduleRepository extends JpaRepository<TblBackupSchedule, Long> {
	/**
	 * Sorts by minute first and month last, so minute is the primary sort key.
	 */
	@Query("SELECT t FROM tbl_backup_schedules t WHERE t.enable=true ORDER BY t.minute,t.hour,t.day,t.month")
	List<TblBackupSchedule> findAllEnableRecords();
}
