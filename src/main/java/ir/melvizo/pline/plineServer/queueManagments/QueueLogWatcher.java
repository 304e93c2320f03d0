/*
 * Runs a daemon thread, started when the bean is initialized, that watches QueueLogProcessor's log
 * directory for file modifications and passes each modified queue_log* file to processLiveLogFile.
 * stopWatching clears the running flag and interrupts the thread, which wakes it from a blocking
 * take.
 */
package ir.melvizo.pline.plineServer.queueManagments;

import ir.melvizo.pline.plineServer.PlineTools;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class QueueLogWatcher {
    private final QueueLogProcessor logProcessor;
    /**
     * volatile so the watch thread sees the change that stopWatching makes from the shutdown
     * thread.
     */
    private volatile boolean running = true;
    private Thread watchThread;
    private final  PlineTools plineTools;

    @PostConstruct
    public void startWatching() {
        watchThread = new Thread(this::watchLogDirectory);
        watchThread.setDaemon(true);
        watchThread.start();
    }

    @PreDestroy
    public void stopWatching() {
        running = false;
        if (watchThread != null) {
            watchThread.interrupt();
        }
    }


    private void watchLogDirectory() {
        try (WatchService watchService = FileSystems.getDefault().newWatchService()) {
            Path dir = logProcessor.getLogDirectory();
            // Only modifications are watched, so a newly created file is processed only once it is
            // written to.
            dir.register(watchService, StandardWatchEventKinds.ENTRY_MODIFY);

            plineTools.plineLogger("Started watching directory: {}" ,dir);

            while (running) {
                WatchKey key;
                try {
                    key = watchService.take();
                } catch (InterruptedException e) {
                    // Restores the interrupt flag before leaving the loop.
                    Thread.currentThread().interrupt();
                    break;
                }

                for (WatchEvent<?> event : key.pollEvents()) {
                    if (event.kind() == StandardWatchEventKinds.ENTRY_MODIFY) {
                        Path changedFile = dir.resolve((Path) event.context());
                        if (logProcessor.isQueueLogFile(changedFile)) {
                            logProcessor.processLiveLogFile(changedFile);
                        }
                    }
                }
                // Without reset, the key is not requeued and no more events for the directory
                // arrive.
                key.reset();
            }
        } catch (Exception e) {
            // Any failure, such as a null or missing directory, ends watching for good after one
            // log entry.
            plineTools.plineLogger("Log watching service failed", e);
        }
    }
}
