/*
 * Runs the server's background jobs on java.util.Timer threads started from the constructor: a
 * daily page-cache drop, deletion of old call recordings, a flag-file-triggered rewrite of queue
 * CDR rows, dispatch of queued faxes through an Asterisk originate, and cron-like database
 * backups. Apart from the cache timer, each job's task cancels its own Timer, does the work and
 * calls its init method again, which builds a new Timer. So each job repeats at its first delay,
 * and the period arguments never take effect. The jobs share only the injected services, which the
 * tasks read when they fire, never during construction.
 */
package ir.melvizo.pline.plineServer.tools;

import ir.melvizo.pline.enums.SipTrunkMode;
import ir.melvizo.pline.enums.WeekDays;
import ir.melvizo.pline.enums.fax.FaxStatus;
import ir.melvizo.pline.enums.fax.FaxType;
import ir.melvizo.pline.models.TblBackupHistory;
import ir.melvizo.pline.models.TblBackupSchedule;
import ir.melvizo.pline.models.TblSipTrunk;
import ir.melvizo.pline.models.fax.TrunkField;
import ir.melvizo.pline.plineServer.AppSettingsService;
import ir.melvizo.pline.plineServer.PlineTools;
import ir.melvizo.pline.repositories.BackupHistoryRepository;
import ir.melvizo.pline.repositories.BackupScheduleRepository;
import ir.melvizo.pline.repositories.SipTrunksRepository;
import ir.melvizo.pline.repositories.fax.FaxesRepository;

import java.io.File;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.asteriskjava.live.AsteriskChannel;
import org.asteriskjava.live.CallerId;
import org.asteriskjava.live.LiveException;
import org.asteriskjava.live.OriginateCallback;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

@Service
@Scope(value = "singleton")
public class ScheduleScripts {
    /**
     * Datasource settings from the Spring configuration, passed to the backup routine.
     */
    @Value("${spring.datasource.url}")
    private String dbUrl;
    @Value("${spring.datasource.username}")
    private String dbUser;
    @Value("${spring.datasource.password}")
    private String dbPass;

    private AppSettingsService appSettingsService;
    private JdbcTemplate jdbcTemplate;
    private PlineTools plineTools;
    private SipTrunksRepository sipTrunksRepository;
    private BackupScheduleRepository backupScheduleRepository;
    private BackupHistoryRepository backupHistoryRepository;
    private FaxesRepository faxesRepository;

    /**
     * Setter injection can only happen after the constructor has started the timers, so every
     * first delay is nonzero and no task touches these fields while the constructor runs.
     */
    @Autowired
    public void setAppSettingsService(AppSettingsService appSettingsService) {
        this.appSettingsService = appSettingsService;
    }

    @Autowired
    public void setBackupHistoryRepository(BackupHistoryRepository backupHistoryRepository) {
        this.backupHistoryRepository = backupHistoryRepository;
    }

    @Autowired
    public void setBackupScheduleRepository(BackupScheduleRepository backupScheduleRepository) {
        this.backupScheduleRepository = backupScheduleRepository;
    }

    @Autowired
    public void setSipTrunksRepository(SipTrunksRepository sipTrunksRepository) {
        this.sipTrunksRepository = sipTrunksRepository;
    }

    @Autowired
    public void setPlineTools(PlineTools plineTools) {
        this.plineTools = plineTools;
    }

    @Autowired
    public void setJdbcTemplate(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    @Autowired
    public void setFaxesRepository(FaxesRepository faxesRepository) {
        this.faxesRepository = faxesRepository;
    }

    Timer queueTimer;
    /**
     * The only timer that keeps its own schedule; it is never cancelled or rebuilt.
     */
    Timer tmrClearCache = new Timer();
    Timer tmrClearOldFile;
    Timer tmrQueueSendFax;
    Timer tmrScheduleBackup;
    /** The last minute the backup schedules were checked in. */
    LocalDateTime lastBackupMinute;

    public ScheduleScripts() {
        // Fires every 24 hours (86400000 ms), with the first run one day after startup; the
        // setting is read on each run, so toggling it needs no restart.
        tmrClearCache.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (appSettingsService.getAppSettings().isClearCatch()) {
                    // Flushes dirty pages, then asks the Linux kernel to drop the page cache,
                    // dentries and inodes.
                    plineTools.execLinuxCli("/usr/bin/sync; echo 3 > /proc/sys/vm/drop_caches", new String[0], false);
                }
            }
        }, 86400000, 86400000);

        removeOldRecordFilesInit();
        queueCdrUpdateInit();
        faxInit();
        scheduleBackupInit();
    }

    /**
     * Although a period is given, the task cancels this timer on its first run and re-arms a new
     * one, so the check repeats every 30 seconds.
     */
    private void scheduleBackupInit() {
        tmrScheduleBackup = new Timer();
        tmrScheduleBackup.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                tmrScheduleBackup.cancel();
                // The empty catch keeps the re-arm call below reachable; an exception escaping run
                // would end the backup cycle for good.
                try {
                    scheduleBackup();
                } catch (Exception e) {
                }
                scheduleBackupInit();
            }
        }, 30000, 30000);
    }

    /**
     * Compares the current local time, to the minute, with every enabled schedule and writes a zip
     * backup for each match. For example, minute 30, hour 2, day 0, month 0 and week All fire
     * every day at 02:30.
     */
    private void scheduleBackup() {
        LocalDateTime now = LocalDateTime.now();
        // A minute is handled once, though the 30-second check meets it twice.
        if (now.truncatedTo(ChronoUnit.MINUTES).equals(lastBackupMinute))
            return;
        lastBackupMinute = now.truncatedTo(ChronoUnit.MINUTES);
        int currentMinute = now.getMinute();
        int currentHour = now.getHour();
        int currentDay = now.getDayOfMonth();
        int currentMonth = now.getMonthValue();
        DayOfWeek week = now.getDayOfWeek();

        WeekDays currentWeekDay = WeekDays.All;

        // Maps java.time's DayOfWeek onto the app's WeekDays enum; all seven days are covered, so
        // the All default never survives.
        switch (week) {
            case MONDAY:
                currentWeekDay = WeekDays.Monday;
                break;
            case FRIDAY:
                currentWeekDay = WeekDays.Friday;
                break;
            case SATURDAY:
                currentWeekDay = WeekDays.Saturday;
                break;
            case SUNDAY:
                currentWeekDay = WeekDays.Sunday;
                break;
            case THURSDAY:
                currentWeekDay = WeekDays.Thursday;
                break;
            case TUESDAY:
                currentWeekDay = WeekDays.Tuesday;
                break;
            case WEDNESDAY:
                currentWeekDay = WeekDays.Wednesday;
                break;
        }

        List<TblBackupSchedule> schedules = backupScheduleRepository.findAllEnableRecords();
        for (TblBackupSchedule schedule : schedules) {
            // The repository query already filters on enabled records; this check skips any
            // disabled row it still returns.
            if (!schedule.isEnable())
                continue;

            // a day, month of 0 or a week of All matches any value
            boolean match = (schedule.getMinute() == currentMinute && schedule.getHour() == currentHour && (schedule.getDay() == 0 || schedule.getDay() == currentDay) && (schedule.getMonth() == 0 || schedule.getMonth() == currentMonth) && (schedule.getWeek() == WeekDays.All || schedule.getWeek() == currentWeekDay));

            // The seconds in the file name give each run its own file.
            if (match) {
                String downloadFolder = plineTools.getBackupPath();
                File base = new File(downloadFolder);
                if (!base.isDirectory())
                    base.mkdirs();

                // The "yyy" year pattern still prints the full year; a run at 14:05:30 gives a
                // name ending in _14-05-30.
                DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyy-MM-dd_HH-mm-ss");
                LocalDateTime localDateTime = LocalDateTime.now();
                String name = "auto_backup_" + dateTimeFormatter.format(localDateTime);

                // The folder and name are joined without a separator, so the backup path must end
                // with one.
                File f = new File(downloadFolder + name + ".zip");
                // Removes any earlier file of the same name so that the isFile check after the
                // backup reflects only this run.
                if (f.isFile())
                    f.delete();

                String db = GlobalTools.getDatabaseName(dbUrl);
                GlobalTools.databaseBackup(name, db, dbUser, dbPass, downloadFolder);

                // History is recorded only when the backup call has left the zip on disk; a failed
                // backup leaves no row.
                if (f.isFile()) {
                    TblBackupHistory history = new TblBackupHistory();
                    history.setFile(name + ".zip");
                    backupHistoryRepository.save(history);
                }
            }
        }
    }

    /**
     * Re-arms a new timer after every run, giving a 10-second pass that restarts even after an
     * error.
     */
    private void faxInit() {
        tmrQueueSendFax = new Timer();
        tmrQueueSendFax.schedule(new TimerTask() {
            @Override
            public void run() {
                tmrQueueSendFax.cancel();
                try {
                    sendFax();
                } catch (Exception e) {
                }
                faxInit();
            }
        }, 10000, 10000);
    }

    /**
     * Picks faxes waiting to be sent that have at most five tries and a last-update time not in
     * the future, marks each Sending and starts an asynchronous originate for it. A call that is
     * not answered puts the fax back in the queue like a failed send; an answered one is left to
     * the fax AGI steps.
     */
    private void sendFax() {
        faxesRepository.findAllByStatus(FaxStatus.InQueueSend.mode)
                .stream().filter(fax -> fax.getTrySend() <= 5 && fax.getType() == FaxType.Send && new Timestamp(System.currentTimeMillis()).compareTo(fax.getLastUpdate()) >= 0)
                .forEach(fax -> {
                    StringBuilder endpoint = new StringBuilder();
                    // Each resolvable trunk adds one dial string, joined with "&". For example, a
                    // destination 123 with trunk 3 in NoRegister mode and trunk 7 registered as
                    // user u gives "PJSIP/123@trunk3&PJSIP/123@u". Trunk ids not found are
                    // skipped.
                    if (fax.getTrunks() != null && !fax.getTrunks().isEmpty()) {
                        for (TrunkField item : fax.getTrunks()) {
                            Optional<TblSipTrunk> trunk = sipTrunksRepository.findById(item.getId());
                            if (trunk.isPresent()) {
                                if (trunk.get().getRegisterMode() == SipTrunkMode.NoRegister) {
                                    endpoint.append("PJSIP/").append(fax.getDest()).append("@").append("trunk").append(trunk.get().getId()).append("&");
                                } else {
                                    endpoint.append("PJSIP/").append(fax.getDest()).append("@").append(trunk.get().getUsername()).append("&");
                                }
                            }
                        }
                        // If no trunk id resolves, the fax cannot be dialled and fails, so it does
                        // not stop the faxes after it; otherwise drops the trailing "&".
                        if (endpoint.isEmpty()) {
                            fax.setStatus(FaxStatus.FailSend);
                            faxesRepository.save(fax);
                            return;
                        }
                        endpoint.deleteCharAt(endpoint.length() - 1);
                    } else {
                        endpoint.append("PJSIP/").append(fax.getDest());
                    }

                    CallerId cid = new CallerId(fax.getCallerIdName(), fax.getCallerIdNumber());
                    Map<String, String> variables = new HashMap<>();
                    // The fax id goes into the channel as variable uid.
                    variables.put("uid", fax.getId().toString());
                    // Sending keeps the next passes from dialling the same fax again.
                    fax.setStatus(FaxStatus.Sending);
                    faxesRepository.save(fax);
                    // Dials the endpoint and, on answer, connects it to extension s, priority 1,
                    // in context send-fax, waiting up to 300000 ms (five minutes) for an answer.
                    plineTools.getPlineServer().originateToExtensionAsync(endpoint.toString(), "send-fax", "s", 1, 300000, cid, variables, new OriginateCallback() {
                        public void onDialing(AsteriskChannel channel) {
                            System.out.println(channel);
                        }

                        public void onSuccess(AsteriskChannel channel) {
                            System.out.println(channel);
                        }

                        public void onNoAnswer(AsteriskChannel channel) {
                            System.out.println(channel);
                            requeueFax(fax.getId());
                        }

                        public void onBusy(AsteriskChannel channel) {
                            System.out.println(channel);
                            requeueFax(fax.getId());
                        }

                        public void onFailure(LiveException cause) {
                            System.out.println(cause.getMessage());
                            requeueFax(fax.getId());
                        }
                    });
                });
    }

    /**
     * Puts a fax whose call was not answered back in the queue after its retry delay, with one
     * more try, or fails it once its tries are used up, as a failed send does. A fax cancelled
     * meanwhile is left as it is.
     */
    private void requeueFax(Long id) {
        faxesRepository.findById(id).filter(f -> f.getStatus() == FaxStatus.Sending).ifPresent(f -> {
            f.setLastUpdate(new Timestamp(System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(f.getNextTimeTrySend())));
            if (f.getTrySend() > f.getMaxTrySend()) {
                f.setStatus(FaxStatus.FailSend);
            } else {
                f.setStatus(FaxStatus.InQueueSend);
                f.setTrySend(f.getTrySend() + 1);
            }
            faxesRepository.save(f);
        });
    }

    /**
     * The 5-second cycle needs no catch here because queueCdrUpdate catches everything itself.
     */
    private void queueCdrUpdateInit() {
        queueTimer = new Timer();
        queueTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                queueTimer.cancel();
                queueCdrUpdate();
                queueCdrUpdateInit();
            }
        }, 5000, 5000);
    }

    /**
     * Polls a flag file in /dev/shm every five seconds; on a first pass it only creates the file.
     */
    private void queueCdrUpdate() {
        // flag file: any content other than "0" requests a queue CDR update
        String fileName = "/dev/shm/queue-update.conf";
        try {
            if (!new File(fileName).exists()) {
                try (PrintWriter w = new PrintWriter(fileName)) {
                    w.print("0");
                    w.flush();
                }
                // Mode 0777 lets any other process write the request into the flag file.
                plineTools.execLinuxCli("/usr/bin/chmod", new String[]{"0777", fileName}, true);
                return;
            }

            byte[] encoded = Files.readAllBytes(Paths.get(fileName));
            String text = new String(encoded, StandardCharsets.UTF_8);

            if (text.trim().equalsIgnoreCase("0"))
                return;

            // The flag is reset before the updates run, so a request written while they run is
            // kept for the next pass rather than lost.
            PrintWriter w = new PrintWriter(fileName);
            w.print("0");
            w.flush();
            w.close();

            // PostgreSQL: for rows whose dst is "queue" plus digits, such as queue5, this stores
            // the member name from the channel; dstchannel PJSIP/201-0000001a yields real_dst 201.
            // It must run before the next update, which renames dst and makes those rows fail this
            // filter.
            int updatedRows = jdbcTemplate.update("""
                    UPDATE tbl_cdr
                    SET real_dst = substring(dstchannel FROM '\\/([^\\/\\-]+)\\-')
                    WHERE dst LIKE 'queue%' AND substring(dst FROM 6) ~ '^[0-9]+$'
                    AND substring(dstchannel FROM '\\/([^\\/\\-]+)\\-') IS NOT NULL;
                    """);

            // Rewrites queue5 to "queue-" plus the name of queue id 5. The new value no longer has
            // digits after "queue", so each row is rewritten only once. Where no queue matches,
            // CONCAT ignores the NULL and the row becomes "queue-".
            updatedRows += jdbcTemplate.update("""
                    UPDATE tbl_cdr
                    SET dst = CONCAT('queue-',(SELECT name
                        FROM tbl_queues
                        WHERE id = CAST(regexp_replace(tbl_cdr.dst, '\\D*(\\d+)', '\\1') AS bigint)
                        LIMIT 1))
                    WHERE dst LIKE 'queue%' AND substring(dst FROM 6) ~ '^[0-9]+$';
                    """);
            // Logs the sum of rows changed by both statements.
            plineTools.plineLogger(updatedRows + " Queue Record Updated");
        } catch (Exception ex) {
            plineTools.plineLogger(ex.getMessage());
        }
    }

    /**
     * The task cancels this timer on its first run and re-arms a new one, so the one-hour period
     * is never used and the check repeats every minute. The setting is read on each run.
     */
    private void removeOldRecordFilesInit() {
        tmrClearOldFile = new Timer();
        tmrClearOldFile.schedule(new TimerTask() {
            @Override
            public void run() {
                tmrClearOldFile.cancel();
                if (appSettingsService.getAppSettings().isDeleteCallRecord()) {
                    plineTools.removeOldRecordFiles();
                }
                removeOldRecordFilesInit();
            }
        }, 60000, 3600000);
    }
}
