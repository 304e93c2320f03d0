/*
 * Exposes HTTP endpoints for reading and replacing the whole set of backup schedules, and for
 * listing and deleting backup history records. Each history record is matched against a file in
 * the folder reported by PlineTools. Write endpoints always answer HTTP 200 with an ApiResult
 * whose error flag is true exactly when a message was added. Every write outcome is logged through
 * UserLogger. All four collaborators are injected through setters and must be set before any
 * endpoint runs.
 */
package ir.melvizo.pline.controllers;

import ir.melvizo.pline.models.TblBackupHistory;
import ir.melvizo.pline.models.TblBackupSchedule;
import ir.melvizo.pline.plineServer.PlineTools;
import ir.melvizo.pline.plineServer.UserLogger;
import ir.melvizo.pline.plineServer.apiResult.ApiResult;
import ir.melvizo.pline.repositories.BackupHistoryRepository;
import ir.melvizo.pline.repositories.BackupScheduleRepository;

import jakarta.validation.Valid;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.interceptor.TransactionAspectSupport;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@CrossOrigin(origins = "*", maxAge = 3600)
@RequestMapping("/backup_schedules")
public class BackupSchedulesController {

    private BackupScheduleRepository backupScheduleRepository;
    private BackupHistoryRepository backupHistoryRepository;
    private UserLogger userLogger;
    private PlineTools plineTools;

    @Autowired
    public void setUserLogger(UserLogger userLogger) {
        this.userLogger = userLogger;
    }

    @Autowired
    public void setPlineTools(PlineTools plineTools) {
        this.plineTools = plineTools;
    }

    @Autowired
    public void setBackupScheduleRepository(BackupScheduleRepository backupScheduleRepository) {
        this.backupScheduleRepository = backupScheduleRepository;
    }

    @Autowired
    public void setBackupHistoryRepository(BackupHistoryRepository backupHistoryRepository) {
        this.backupHistoryRepository = backupHistoryRepository;
    }

    @GetMapping("/schedules")
    public ResponseEntity<?> getBackupSchedules() {
        // Sorts by hour first and only then by minute, week, day and month. For example, minute 30
        // of hour 1 comes before minute 0 of hour 2.
        return ResponseEntity.ok(backupScheduleRepository.findAll().stream()
                .sorted(Comparator.comparing(TblBackupSchedule::getHour)
                        .thenComparing(TblBackupSchedule::getMinute)
                        .thenComparing(TblBackupSchedule::getWeek)
                        .thenComparing(TblBackupSchedule::getDay)
                        .thenComparing(TblBackupSchedule::getMonth)
                ).toList()
        );
    }

    @PostMapping("/schedules")
    @Transactional
    public ResponseEntity<?> saveBackupSchedules(@Valid @RequestBody List<TblBackupSchedule> backupSchedules) {
        ApiResult result = new ApiResult();
        try {
            // Replaces the whole set: existing rows are removed before the submitted list is
            // saved, in one transaction, so a failed save keeps the existing rows. Any schedule left
            // out of the request disappears, and an empty list leaves no schedules at all.
            backupScheduleRepository.deleteAll();
            backupScheduleRepository.saveAll(backupSchedules);
            userLogger.addLog("Backup schedules saved");
        } catch (Exception e) {
            TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
            // Any exception produces only this fixed message; the exception's own text is neither
            // returned nor logged.
            result.addMessage("Backup schedules could not be saved");
            userLogger.addLog("Backup schedules could not be saved");
        }
        result.setHasError(!result.getMessages().isEmpty());
        return ResponseEntity.ok(result);
    }

    @GetMapping("/history")
    public ResponseEntity<?> getBackupHistory() {
        // Ordered by date and time ascending, so the oldest backup comes first.
        List<TblBackupHistory> data = backupHistoryRepository.findAll().stream().sorted(Comparator.comparing(TblBackupHistory::getDateTime)).toList();
        data.forEach(x -> {
            // The stored file name is appended to getBackupPath with no separator added. The
            // backup path must therefore end with its own separator for this existence check to
            // find the file.
            String filePath = plineTools.getBackupPath() + x.getFile();
            if (new File(filePath).exists()) {
                // Changes the returned objects in memory only, replacing the file name with a
                // download link; this method does not save them. On NAS the name is URL-encoded
                // into a query parameter, so "a b.zip" becomes "/download/backup?file=a+b.zip".
                x.setFile(plineTools.isBackupOnNas() ? ("/download/backup?file=" + URLEncoder.encode(x.getFile(), StandardCharsets.UTF_8)) : ("/download/" + x.getFile()));
                x.setDeleted(false);
            } else {
                // A record whose file is gone stays in the list, with an empty link and deleted
                // set to true.
                x.setFile("");
                x.setDeleted(true);
            }
        });
        return ResponseEntity.ok(data);
    }

    @DeleteMapping("/{id}")
    public ResponseEntity<?> deleteBackupHistory(@PathVariable("id") long id) {
        ApiResult result = new ApiResult();
        try {
            Optional<TblBackupHistory> data = backupHistoryRepository.findById(id);
            if (data.isPresent()) {
                String filePath = plineTools.getBackupPath() + data.get().getFile();
                File file = new File(filePath);
                // The file is removed only if it exists, but the record is deleted either way. An
                // unknown id does nothing and reports no error.
                if (file.exists()) {
                    file.delete();
                }
                backupHistoryRepository.deleteById(id);
                userLogger.addLog("Backup history deleted. file:" + data.get().getFile());
            }
        } catch (Exception e) {
            result.addMessage("Backup history could not be deleted");
            userLogger.addLog("Backup history could not be deleted");
        }
        result.setHasError(!result.getMessages().isEmpty());
        return ResponseEntity.ok(result);
    }
}
