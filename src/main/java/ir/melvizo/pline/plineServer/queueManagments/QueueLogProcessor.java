/*
 * Moves Asterisk queue_log lines into the database through QueueLogsRepository. At startup, init
 * reads the log directory from PlineTools and imports every existing queue_log* file in filename
 * order, deleting each rotated file once its rows are saved; the active queue_log, which Asterisk
 * keeps open, is emptied instead. After that, QueueLogWatcher calls processLiveLogFile on modified
 * files, which saves the new rows and then drops them from the file. Each line is pipe-separated
 * and becomes one TblQueueLog.
 */
package ir.melvizo.pline.plineServer.queueManagments;

import ir.melvizo.pline.enums.QueueEventType;
import ir.melvizo.pline.models.queues.TblQueueLog;
import ir.melvizo.pline.plineServer.PlineTools;
import ir.melvizo.pline.repositories.queue.QueueLogsRepository;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class QueueLogProcessor {
    private final QueueLogsRepository queueLogsRepository;
    @Getter
    private  Path logDirectory ;

    private static final String logPrefix = "queue_log";
    private final PlineTools plineTools;

    @PostConstruct
    public void init() {
        try {
            // Errors here are logged but not rethrown, so application startup goes on even without
            // the initial import.
            logDirectory  = Paths.get(plineTools.getQueueLogPath());
            processExistingLogs();
            plineTools.plineLogger("Initial log processing completed");
        } catch (Exception e) {
            plineTools.plineLogger("Initial processing failed", e );
        }
    }

    public void processExistingLogs() throws IOException {
        try (Stream<Path> paths = Files.list(logDirectory)) {
            paths.filter(this::isQueueLogFile)
                    .sorted(this::sortByRotation)
                    .forEach(this::processAndDeleteLogFile);
        }
    }

    public boolean isQueueLogFile(Path path) {
        return path.getFileName().toString().startsWith(logPrefix);
    }

    /**
     * The sort is plain string order. For example, queue_log, then queue_log.1, then queue_log.10,
     * then queue_log.2.
     */
    private int sortByRotation(Path p1, Path p2) {
        return p1.getFileName().toString().compareTo(p2.getFileName().toString());
    }

    private void processAndDeleteLogFile(Path logFile) {
        // Asterisk keeps writing to the active log it holds open, so that file stays in place.
        if (logFile.getFileName().toString().equals(logPrefix)) {
            processLiveLogFile(logFile);
            return;
        }
        try {
            List<TblQueueLog> logs = Files.readAllLines(logFile)
                    .stream()
                    .map(this::parseLogLine)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());

            // A file is deleted only when at least one line parsed. A file with no valid lines, or
            // one whose save failed, stays on disk.
            if (!logs.isEmpty()) {
                queueLogsRepository.saveAll(logs);
                Files.delete(logFile);
                plineTools.plineLogger("Processed and deleted: {}", logFile );
            }
        } catch (Exception e) {
            plineTools.plineLogger("Failed to process log file: {}", logFile, e);
        }
    }

    // One pass at a time: the startup import and the watcher thread both empty the active file.
    public synchronized void processLiveLogFile(Path logFile) {
        try {
            byte[] read = Files.readAllBytes(logFile);
            List<String> lines = new String(read, StandardCharsets.UTF_8).lines().toList();
            if (lines.isEmpty()) return;

            List<TblQueueLog> logs = lines.stream()
                    .map(this::parseLogLine)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());

            if (!logs.isEmpty()) {
                queueLogsRepository.saveAll(logs);
                // Writing zero bytes truncates the file, so the next modify event does not import
                // the same lines again; lines appended since the read are written back after it.
                byte[] now = Files.readAllBytes(logFile);
                Files.write(logFile, new byte[0]);
                Files.write(logFile, Arrays.copyOfRange(now, Math.min(read.length, now.length), now.length), StandardOpenOption.APPEND);
                plineTools.plineLogger("Processed live log entries from: {}" , logFile);
            }
        } catch (Exception e) {
            plineTools.plineLogger("Failed to process live log file: {}", logFile , e);
        }
    }

    /**
     * At least five fields are required: time, call id, queue, agent and event. Fields 6 to 10
     * fill data1 to data5, and any further fields are ignored. For example, a 7-field line sets
     * data1 and data2 only.
     */
    private TblQueueLog parseLogLine(String line) {
        String[] parts = line.split("\\|");
        if (parts.length < 5) return null;

        TblQueueLog log = new TblQueueLog();
        log.setTime(parseTimestamp(parts[0]));
        log.setCallId(parts[1]);
        log.setQueueName(parts[2]);
        log.setAgent(parts[3]);

        log.setEvent(QueueEventType.fromString(parts[4]));

        if (parts.length > 5) log.setData1(parts[5]);
        if (parts.length > 6) log.setData2(parts[6]);
        if (parts.length > 7) log.setData3(parts[7]);
        if (parts.length > 8) log.setData4(parts[8]);
        if (parts.length > 9) log.setData5(parts[9]);

        return log;
    }

    /**
     * A value of all digits is read as epoch seconds in the system default zone. Anything else
     * must match "yyyy-MM-dd HH:mm:ss.SSS". If neither works, the time is null, but the row is
     * still saved.
     */
    private LocalDateTime parseTimestamp(String timestampStr) {
        if (timestampStr.matches("\\d+")) {
            try {
                long epochSeconds = Long.parseLong(timestampStr);
                return LocalDateTime.ofInstant(
                        Instant.ofEpochSecond(epochSeconds),
                        ZoneId.systemDefault()
                );
            } catch (NumberFormatException e) {
                // A digit string too long for a long, such as 20 digits, gives a null time here.
                return null;
            }
        }

        try {
            return LocalDateTime.parse(timestampStr,
                    DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS"));
        } catch (DateTimeParseException e) {
            return null;
        }
    }
}
