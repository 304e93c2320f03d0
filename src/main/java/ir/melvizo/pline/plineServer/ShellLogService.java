package ir.melvizo.pline.plineServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class ShellLogService {
    private final List<LogEntry> logs = Collections.synchronizedList(new ArrayList<>());
    private static final int MAX_BUFFER = 500;
    /** Entries dropped from the head of the full buffer, so indexes and the total stay absolute. */
    private int dropped = 0;

    public void addLog(String message) {
        if (message == null || message.isBlank()) return;

        LogEntry entry;
        if (message.startsWith("STEP:")) {
            try {
                String[] parts = message.split(" - ", 2);
                String stepInfo = parts[0].substring(5);
                String[] stepParts = stepInfo.split("/");
                entry = new LogEntry("STEP", parts[1], stepParts[0], stepParts[1]);
            } catch (Exception e) {
                entry = new LogEntry("DETAIL", message, null, null);
            }
        } else {
            entry = new LogEntry("DETAIL", message, null, null);
        }

        synchronized (logs) {
            if (logs.size() >= MAX_BUFFER) {
                logs.remove(0);
                dropped++;
            }
            logs.add(entry);
        }
    }

    /**
     * Fetches logs starting from a specific index (offset).
     * @param since The index of the last message the client has seen.
     * @return A list of new LogEntry objects.
     */
    public List<LogEntry> getLogsSince(int since) {
        synchronized (logs) {
            if (since < 0) return new ArrayList<>(logs); // First run
            if (since - dropped >= logs.size()) return Collections.emptyList();
            return new ArrayList<>(logs.subList(Math.max(0, since - dropped), logs.size()));
        }
    }

    public int getTotalLogCount() {
        synchronized (logs) {
            return dropped + logs.size();
        }
    }

    public void clearLogs() {
        synchronized (logs) {
            logs.clear();
            dropped = 0;
        }
    }
}
