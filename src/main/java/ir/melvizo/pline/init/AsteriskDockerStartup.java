/*
 * Prepares and starts an Asterisk container through Docker Compose, but only when both docker-mode
 * and auto-start-docker are true. At startup the runner creates the host directories and writes a
 * Compose file if none exists. It keeps the file in managedComposeFile only when the file carries
 * the managed marker, then brings the asterisk service up with retries and reconnects PlineTools
 * to the core. Later, refreshNasMounts rewrites that same file with NAS bind mounts taken from
 * PlineTools and runs up -d again. All external commands go through ProcessBuilder with stderr
 * merged into stdout.
 */
package ir.melvizo.pline.init;

import ir.melvizo.pline.plineServer.PlineTools;
import ir.melvizo.pline.plineServer.tools.GlobalTools;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.CommandLineRunner;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;

@Configuration
public class AsteriskDockerStartup {

    private static final Logger logger = LoggerFactory.getLogger(AsteriskDockerStartup.class);

    @Value("${asterisk.docker-mode:false}")
    private boolean dockerMode;

    @Value("${asterisk.auto-start-docker:false}")
    private boolean autoStartDocker;

    @Value("${asterisk.base-path:/opt/cti}")
    private String basePath;

    @Value("${asterisk.container-name:asterisk}")
    private String containerName;

    @Value("${asterisk.container-puid:1000}")
    private int containerPuid;

    @Value("${asterisk.container-pgid:1000}")
    private int containerPgid;

    /**
     * Set only by the startup runner, and only for a file containing the marker. While it is null,
     * refreshNasMounts never writes the Compose file.
     */
    private Path managedComposeFile;

    @Bean("AsteriskDocker_Init")
    @Order(0)
    public CommandLineRunner initializeAsteriskDocker(PlineTools plineTools) {
        return args -> {
            // With either flag false, the runner does nothing and managedComposeFile stays null.
            // refreshNasMounts checks the same pair.
            if (!dockerMode || !autoStartDocker) {
                return;
            }

            Path root = Path.of(normalizeBasePath());
            Path composeFile = root.resolve("docker-compose.yml");
            // Creates every host directory that composeContent binds into the container, plus the
            // app's voices-box folders, so each mount points at an existing path.
            Files.createDirectories(root);
            Files.createDirectories(root.resolve("base/etc/asterisk"));
            Files.createDirectories(root.resolve("base/etc/asterisk/keys"));
            Files.createDirectories(root.resolve("base/var/lib/asterisk"));
            Files.createDirectories(root.resolve("base/var/log/asterisk"));
            Files.createDirectories(root.resolve("base/var/spool/asterisk"));
            Files.createDirectories(root.resolve("base/fax"));
            Files.createDirectories(root.resolve("base/sounds"));
            Files.createDirectories(Path.of(GlobalTools.getBaseDir(), "voices-box", "sounds"));
            Files.createDirectories(Path.of(GlobalTools.getBaseDir(), "voices-box", "music-on-holds"));

            // An existing file is never overwritten here. NAS mounts are only added later, by
            // refreshNasMounts.
            if (Files.notExists(composeFile)) {
                Files.writeString(composeFile, composeContent(Set.of()), StandardCharsets.UTF_8);
                logger.info("Created Asterisk Docker Compose file: {}", composeFile);
            } else {
                logger.info("Using existing Asterisk Docker Compose file: {}", composeFile);
            }

            // A file without the marker is still used to start the container, but it is never
            // rewritten afterwards.
            if (isManagedCompose(composeFile)) {
                managedComposeFile = composeFile;
            }

            // Gives its own warning when no Compose tool is present. startCompose repeats this
            // lookup and would otherwise just return null.
            List<String> compose = findComposeCommand();
            if (compose == null) {
                logger.warn("Docker Compose is not available. Compose file was created, but Asterisk was not started.");
                return;
            }

            String result = startCompose(composeFile);
            if (result == null) {
                logger.warn("Could not start Asterisk Docker container '{}'.", containerName);
            } else {
                logger.info("Asterisk Docker startup result: {}", result.trim());
                // reconnectToCore runs only after a successful up -d. A failure after all retries
                // skips it.
                plineTools.reconnectToCore();
            }
        };
    }

    /**
     * synchronized so two callers cannot interleave rewrites of the file. The whole file is
     * regenerated from composeContent, so an empty set removes earlier NAS mounts. Any exception
     * becomes a warning.
     */
    public synchronized void refreshNasMounts(PlineTools plineTools) {
        if (!dockerMode || !autoStartDocker) {
            return;
        }

        try {
            // LinkedHashSet keeps a root shared by call records and fax, such as /mnt/nas-2, to a
            // single mount and keeps the file order stable.
            Set<String> nasRoots = new LinkedHashSet<>();
            addNasRoot(nasRoots, plineTools.getCallRecordNasRoot());
            addNasRoot(nasRoots, plineTools.getFaxNasRoot());

            if (managedComposeFile == null) {
                if (!nasRoots.isEmpty()) {
                    logger.warn("NAS storage is selected for Asterisk data, but the existing Compose file is not managed by P-Line; add these mounts manually: {}", nasRoots);
                }
                return;
            }

            Files.writeString(managedComposeFile, composeContent(nasRoots), StandardCharsets.UTF_8);
            logger.info("Updated Asterisk Compose NAS mounts: {}", nasRoots);

            // Runs up -d again so Compose applies the new volume list. The result is ignored.
            if (findComposeCommand() != null) {
                startCompose(managedComposeFile);
            }
        } catch (Exception ex) {
            logger.warn("Could not update Asterisk Compose NAS mounts: {}", ex.getMessage());
        }
    }

    /**
     * Accepts only an exact /mnt/nas-<digits> path. For example, /mnt/nas-12 is added, while
     * /mnt/nas-12/rec, /mnt/nas- and null are skipped.
     */
    private void addNasRoot(Set<String> nasRoots, String root) {
        if (root != null && root.matches("/mnt/nas-[0-9]+")) {
            nasRoots.add(root);
        }
    }

    /**
     * Builds a command such as docker compose -f /opt/cti/docker-compose.yml up -d asterisk. It
     * returns the command's output, or null when no Compose tool exists or every attempt fails.
     */
    private String startCompose(Path composeFile) {
        List<String> compose = findComposeCommand();
        if (compose == null) {
            return null;
        }

        List<String> command = new ArrayList<>(compose);
        command.add("-f");
        command.add(composeFile.toString());
        command.add("up");
        command.add("-d");
        command.add("asterisk");
        return runWithRetry(command, 12, 5000);
    }

    /**
     * Prefers the docker compose plugin form over the standalone docker-compose binary. Nothing is
     * cached, so each call spawns up to two version probes.
     */
    private List<String> findComposeCommand() {
        if (commandWorks(List.of("docker", "compose", "version"))) {
            return List.of("docker", "compose");
        }
        if (commandWorks(List.of("docker-compose", "version"))) {
            return List.of("docker-compose");
        }
        return null;
    }

    /**
     * Only the exit code counts, and a launch failure such as a missing binary counts as not
     * working.
     */
    private boolean commandWorks(List<String> command) {
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            process.waitFor();
            return process.exitValue() == 0;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Output is read to the end before waitFor so the child cannot stall on a full pipe. A
     * non-zero exit returns null even when text was produced.
     */
    private String run(List<String> command) {
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            StringBuilder output = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    output.append(line).append('\n');
                }
            }
            process.waitFor();
            return process.exitValue() == 0 ? output.toString() : null;
        } catch (Exception ex) {
            logger.warn("Docker command failed: {}", ex.getMessage());
            return null;
        }
    }

    /**
     * With 12 attempts and 5000 ms, it sleeps between tries but not after the last, adding at most
     * 11 × 5 s = 55 s of waiting. An interrupt restores the flag and returns null at once.
     */
    private String runWithRetry(List<String> command, int attempts, long delayMillis) {
        for (int attempt = 1; attempt <= attempts; attempt++) {
            String result = run(command);
            if (result != null) {
                return result;
            }
            if (attempt < attempts) {
                logger.info("Docker is not ready yet; retrying Asterisk startup ({}/{})...", attempt, attempts);
                try {
                    Thread.sleep(delayMillis);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Trims the path and drops one trailing slash, so " /data/cti/ " becomes /data/cti while
     * /data/cti// becomes /data/cti/. A blank or null value falls back to /opt/cti.
     */
    private String normalizeBasePath() {
        if (basePath == null || basePath.trim().isEmpty()) {
            return "/opt/cti";
        }
        String path = basePath.trim();
        return path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    }

    private boolean isManagedCompose(Path composeFile) {
        try {
            // This text must match the first line written by composeContent, or existing generated
            // files stop being recognised as managed.
            return Files.readString(composeFile, StandardCharsets.UTF_8).contains("# Generated and managed by P-Line");
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * The text block strips its common indentation, leaving volume entries at six spaces. Both
     * inserted strings carry that same prefix and end in newlines, so they become extra entries
     * under volumes.
     */
    private String composeContent(Set<String> nasRoots) {
        String root = normalizeBasePath();
        StringBuilder nasMounts = new StringBuilder();
        for (String nasRoot : nasRoots) {
            // Each NAS root is bound to the same path inside the container, so a path such as
            // /mnt/nas-1/rec is valid on both sides.
            nasMounts.append("      - ").append(nasRoot)
                    .append(":")
                    .append(nasRoot)
                    .append("\n");
        }
        String appBase = GlobalTools.getBaseDir();
        String appAudioMounts = """
                      - %s/voices-box/sounds:%s/voices-box/sounds
                      - %s/voices-box/music-on-holds:%s/voices-box/music-on-holds
                """.formatted(appBase, appBase, appBase, appBase);
        return """
                # Generated and managed by P-Line
                version: "3.7"
                services:
                  asterisk:
                    image: andrius/asterisk:22
                    container_name: %s
                    restart: unless-stopped
                    environment:
                      TZ: Asia/Tehran
                      PUID: %d
                      PGID: %d
                    network_mode: host
                    volumes:
                      - %s/base/etc/asterisk:/etc/asterisk
                      - %s/base/var/lib/asterisk:/var/lib/asterisk
                      - %s/base/var/log/asterisk:/var/log/asterisk
                      - %s/base/var/spool/asterisk:/var/spool/asterisk
                      - %s/base/fax:/var/spool/asterisk/fax
                      - %s/base/sounds:/var/lib/asterisk/sounds
                %s
                %s
                    tty: true
                    stdin_open: true
                """.formatted(containerName, containerPuid, containerPgid, root, root, root, root, root, root, nasMounts, appAudioMounts);
    }
}
