/*
 * The service's central singleton. It logs, runs shell commands, writes the Asterisk .conf files
 * (info files of [sections] with key=value entries, and dialplan files of exten lines) under the
 * config folder, and answers every path the rest of the code needs. All Asterisk paths sit under
 * asterisk.base-path in the layout AsteriskDockerStartup mounts; the "runtime" variants are the
 * same places as a docker-mode Asterisk sees them. NAS roots set by CheckInStartTasks and
 * StorageController take over call records, fax and backups. It also holds the AMI connection
 * made with the pline account that ManagerGenerator writes: it connects in the background once
 * the application is ready (retrying while Asterisk is down), registers Events on it, and sends
 * CLI commands and reloads through it.
 */
package ir.melvizo.pline.plineServer;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import ir.melvizo.pline.coreController.events.Events;
import ir.melvizo.pline.models.network.NetworkInterfaceIpAddressInfo;
import ir.melvizo.pline.models.network.NetworkInterfacePhyInfo;
import ir.melvizo.pline.models.network.NetworkSpeed;
import ir.melvizo.pline.models.network.RouteInfo;
import ir.melvizo.pline.plineServer.fileGeneratorTools.ManagerGenerator;
import ir.melvizo.pline.plineServer.tools.GlobalTools;
import ir.melvizo.pline.plineServer.tools.dialPlan.DialPlanConfiguration;
import ir.melvizo.pline.plineServer.tools.dialPlan.DialPlanExtension;
import ir.melvizo.pline.plineServer.tools.dialPlan.DialPlanObject;
import ir.melvizo.pline.plineServer.tools.infoFile.ElementObject;
import ir.melvizo.pline.plineServer.tools.infoFile.InfoConfiguration;

import jakarta.annotation.PostConstruct;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

import lombok.Getter;
import lombok.Setter;

import org.asteriskjava.live.AsteriskServer;
import org.asteriskjava.live.DefaultAsteriskServer;
import org.asteriskjava.manager.ManagerConnection;
import org.asteriskjava.manager.ManagerConnectionFactory;
import org.asteriskjava.manager.ManagerConnectionState;
import org.asteriskjava.manager.action.AbstractManagerAction;
import org.asteriskjava.manager.action.CommandAction;
import org.asteriskjava.manager.response.ManagerResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.annotation.Scope;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
public class PlineTools {
    private static final Logger logger = LoggerFactory.getLogger(PlineTools.class);

    /**
     * The FastAGI port; FaxGenerator writes the same number into its dialplan.
     */
    @Getter
    private final int agiPlinePort = 6377;
    /**
     * Name of the core settings file ManagerGenerator writes (asterisk.conf).
     */
    @Getter
    private final String core = "asterisk";
    @Getter
    private final List<String> menuTokens = Collections.synchronizedList(new ArrayList<>());
    /**
     * Filled by ExtensionsGenerator, read by IvrGenerator.
     */
    @Getter
    private final List<String> internalDialPattern = new ArrayList<>();
    /**
     * Filled by OutboundRouteGenerator, read by FeatureCodeGenerator.
     */
    @Getter
    private final List<String> allSipUsersContext = new ArrayList<>();

    @Getter
    @Value("${pline.version:1.0.0}")
    private String version;
    @Getter
    @Value("${pline.app_name}")
    private String appName;
    @Getter
    @Value("${pline.app_footer:}")
    private String appFooter;
    @Getter
    @Value("${pline.app_website:}")
    private String appWebsite;
    @Getter
    @Value("${asterisk.docker-mode:false}")
    private boolean asteriskDockerMode;
    @Getter
    @Value("${asterisk.container-name:asterisk}")
    private String asteriskContainerName;
    @Value("${asterisk.base-path:/opt/cti}")
    private String basePath;
    @Value("${asterisk.cli-path:/usr/sbin/asterisk}")
    private String asteriskCliPath;
    @Value("${asterisk.ami-host:127.0.0.1}")
    private String amiHost;
    @Getter
    @Value("${asterisk.ami-port:5038}")
    private int amiPlinePort;
    @Getter
    @Value("${asterisk.ami-username:pline}")
    private String amiPlineUsername;
    @Getter
    @Value("${asterisk.ami-password}")
    private String amiPlinePassword;

    /**
     * NAS roots such as /mnt/nas-1, or null while the local disk serves that role.
     */
    @Setter
    private String callRecordPathInNas;
    @Setter
    private String faxPathInNas;
    @Setter
    private String backupPathInNas;
    /**
     * Disk usage percentage above which removeOldRecordFiles deletes the oldest records; null or
     * "0" turns it off.
     */
    @Setter
    private String deleteOldFilesAfterPercentUserValue;

    private AppSettingsService appSettingsService;
    private ObjectProvider<ManagerGenerator> managerGenerator;
    private ManagerConnection managerConnection;
    private AsteriskServer plineServer;

    @Autowired
    public void setAppSettingsService(AppSettingsService appSettingsService) {
        this.appSettingsService = appSettingsService;
    }

    @Autowired
    public void setManagerGenerator(ObjectProvider<ManagerGenerator> managerGenerator) {
        this.managerGenerator = managerGenerator;
    }

    /**
     * The folders that are read before anything writes them: the config folder, the queue_log
     * folder QueueLogProcessor lists at start, and the spool's call-file folder.
     */
    @PostConstruct
    public void createFolders() throws IOException {
        Files.createDirectories(Path.of(getConfigPath()));
        Files.createDirectories(Path.of(getQueueLogPath()));
        Files.createDirectories(Path.of(getSpoolPath(), "outgoing"));
    }

    // ----------------------------------------------------------------- logging

    /**
     * SLF4J-style message: "{}" placeholders take the arguments, and a trailing exception is
     * logged with its stack trace.
     */
    public void plineLogger(String message, Object... args) {
        logger.info(message, args);
    }

    public void plineLogger(StackTraceElement[] stackTrace) {
        StringBuilder text = new StringBuilder();
        for (StackTraceElement element : stackTrace) text.append("\n\tat ").append(element);
        logger.error("Stack trace:{}", text);
    }

    // ----------------------------------------------------------------- shell

    /**
     * GlobalTools.execLinuxCli: the command and its parameters are joined and run by /bin/sh, so
     * parameters may carry pipes and globs. Without wantResult it returns "" at once.
     */
    public String execLinuxCli(String command, String[] parameters, boolean wantResult) {
        return GlobalTools.execLinuxCli(command, parameters, wantResult);
    }

    /**
     * Runs the HA script with each parameter as its own argument (they carry a password, so no
     * shell sees them) and returns its output and error text together once it ends.
     */
    public String execLinuxCliHA(String command, String[] parameters, boolean wantResult) {
        List<String> cmd = new ArrayList<>(List.of(command.trim()));
        cmd.addAll(List.of(parameters));
        try {
            plineLogger("Exec: " + command.trim());
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            if (!wantResult) return "";
            String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            p.waitFor();
            return output;
        } catch (Exception ex) {
            plineLogger(ex.getLocalizedMessage());
            return null;
        }
    }

    /**
     * Runs one command on the Asterisk command line (asterisk -rx, inside the container in docker
     * mode) and returns its output, or null when it could not run or exited with an error.
     */
    public String execAsteriskCli(String command, boolean wantResult) {
        List<String> cmd = asteriskDockerMode
                ? List.of("docker", "exec", asteriskContainerName, "asterisk", "-rx", command)
                : List.of(asteriskCliPath, "-rx", command);
        try {
            Process p = new ProcessBuilder(cmd).start();
            if (!wantResult) return "";
            String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            return p.waitFor() == 0 ? output : null;
        } catch (Exception ex) {
            plineLogger("Asterisk CLI command failed: " + ex.getMessage());
            return null;
        }
    }

    /**
     * Password hash in the crypt form ari.conf reads with password_format=crypt (SHA-512).
     */
    public String ariCryptoPassCalc(String password) throws Exception {
        Process p = new ProcessBuilder("openssl", "passwd", "-6", "-stdin").start();
        try (OutputStream in = p.getOutputStream()) {
            in.write(password.getBytes(StandardCharsets.UTF_8));
        }
        String hash = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        if (p.waitFor() != 0 || hash.isEmpty()) throw new IOException("Could not hash the ARI password");
        return hash;
    }

    // ----------------------------------------------------------------- files

    /**
     * Deletes the files directly inside the folder; subfolders and a missing folder are left.
     */
    public void deleteAllFileInFolder(String path) {
        File[] files = new File(path).listFiles();
        if (files == null) return;
        for (File f : files) {
            if (f.isFile() && !f.delete()) plineLogger("Could not delete " + f);
        }
    }

    /**
     * Writes a temporary file beside the target and moves it over the target in one step, so a
     * reader sees either the old or the new content. The target keeps its permissions; a new file
     * gets rw-r--r--.
     */
    public void writeFileAtomically(String path, String content) throws IOException {
        Path target = Path.of(path).toAbsolutePath();
        Path tmp = Files.createTempFile(target.getParent(), "." + target.getFileName(), ".tmp");
        try {
            Files.writeString(tmp, content, StandardCharsets.UTF_8);
            Files.setPosixFilePermissions(tmp, Files.exists(target)
                    ? Files.getPosixFilePermissions(target) : PosixFilePermissions.fromString("rw-r--r--"));
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            Files.deleteIfExists(tmp);
        }
    }

    /**
     * folder is relative to the config folder ("", "routings", "/modules", "manager.d"); a name
     * without ".conf" gets it, so ("manager.d", "pline") is manager.d/pline.conf.
     */
    private Path configFile(String folder, String file) {
        return Path.of(getConfigPath(), folder, file.endsWith(".conf") ? file : file + ".conf");
    }

    private boolean writeConfig(Path path, String text, boolean append) {
        try {
            Files.createDirectories(path.getParent());
            if (append && Files.exists(path)) text = Files.readString(path) + text;
            writeFileAtomically(path.toString(), text);
            return true;
        } catch (IOException ex) {
            plineLogger("Could not write {}: {}", path, ex.getMessage());
            return false;
        }
    }

    private void writeComment(StringBuilder text, String comment) {
        if (comment == null || comment.isBlank()) return;
        for (String line : comment.split("\n")) text.append("; ").append(line).append('\n');
    }

    private void writeHeader(StringBuilder text, boolean banner, String description) {
        if (banner) {
            String rule = ";" + "-".repeat(70) + "\n";
            text.append(rule).append("; Generated by ").append(appName)
                    .append(". Changes made in this file are overwritten.\n").append(rule);
        }
        writeComment(text, description);
    }

    public boolean writeInfoFile(String folder, String file, InfoConfiguration configuration) {
        return writeInfoFile(folder, file, List.of(configuration), false);
    }

    public boolean writeInfoFile(String folder, String file, InfoConfiguration configuration, boolean append) {
        return writeInfoFile(folder, file, List.of(configuration), append);
    }

    public boolean writeInfoFile(String folder, String file, List<InfoConfiguration> configurations) {
        return writeInfoFile(folder, file, configurations, false);
    }

    /**
     * Each configuration becomes "[context](templates)" followed by one "key<mark>value" line per
     * element; with append the text goes after what the file already holds.
     */
    public boolean writeInfoFile(String folder, String file, List<InfoConfiguration> configurations, boolean append) {
        StringBuilder text = new StringBuilder();
        for (InfoConfiguration ic : configurations) {
            writeHeader(text, ic.isBanner(), ic.getDescription());
            if (ic.getContext() != null) {
                text.append('[').append(ic.getContext()).append(']');
                if (!ic.getTemplates().isEmpty()) text.append('(').append(String.join(",", ic.getTemplates())).append(')');
                text.append('\n');
            }
            for (ElementObject e : ic.getElements()) {
                writeComment(text, e.getDescription());
                text.append(e.getKey()).append(e.getAssignMark()).append(Objects.toString(e.getValue(), "")).append('\n');
            }
            text.append('\n');
        }
        return writeConfig(configFile(folder, file), text.toString(), append);
    }

    public boolean writeDialPlanFile(String folder, String file, DialPlanConfiguration configuration) {
        return writeDialPlanFile(folder, file, List.of(configuration));
    }

    /**
     * Each extension is written as "exten => E,1,first" and " same => n(tag),next". An extension
     * holding a pattern character gets the "_" prefix unless forceExten is set; a line with
     * forceTag uses its tag as the priority, e.g. "exten => _1XX,hint,PJSIP/${EXTEN}".
     */
    public boolean writeDialPlanFile(String folder, String file, List<DialPlanConfiguration> configurations) {
        StringBuilder text = new StringBuilder();
        for (DialPlanConfiguration dp : configurations) {
            writeHeader(text, dp.isBanner(), dp.getDescription());
            text.append('[').append(dp.getContext()).append("]\n");
            for (DialPlanExtension extension : dp.getDialPlanExtensions()) {
                writeComment(text, extension.getDescription());
                String exten = extension.isForceExten() || extension.getExten().startsWith("_") || !extension.getExten().matches(".*[XNZ.!\\[].*")
                        ? extension.getExten() : "_" + extension.getExten();
                List<DialPlanObject> lines = new ArrayList<>();
                if (extension.getFirstLine() != null) lines.add(extension.getFirstLine());
                lines.addAll(extension.getFunctions());
                boolean started = false;
                for (DialPlanObject line : lines) {
                    if (line.isForceTag()) {
                        text.append("exten => ").append(exten).append(',').append(line.getTag());
                    } else {
                        text.append(started ? " same => n" : "exten => " + exten + ",1");
                        started = true;
                        if (line.getTag() != null) text.append('(').append(line.getTag()).append(')');
                    }
                    text.append(',').append(line.getFunction()).append('\n');
                }
            }
            text.append('\n');
        }
        return writeConfig(configFile(folder, file), text.toString(), false);
    }

    /**
     * Adds "#include <include>" to the file unless the file already has that line.
     */
    public boolean includeConfigFile(String folder, String file, String include) {
        Path path = configFile(folder, file);
        String line = "#include " + include;
        try {
            if (Files.exists(path) && Files.readAllLines(path).stream().anyMatch(l -> l.trim().equals(line))) return true;
        } catch (IOException ex) {
            plineLogger("Could not read {}: {}", path, ex.getMessage());
            return false;
        }
        return writeConfig(path, line + "\n", true);
    }

    // ----------------------------------------------------------------- paths

    /**
     * The host folder AsteriskDockerStartup mounts as the container's root folders, made absolute
     * against the folder the service runs in.
     */
    private String getAsteriskBase() {
        return Path.of(basePath.trim()).toAbsolutePath().normalize() + "/base";
    }

    public String getConfigPath() {
        return getAsteriskBase() + "/etc/asterisk/";
    }

    /**
     * The config folder as Asterisk sees it, for paths written into its config files.
     */
    public String getAsteriskConfigPath() {
        return asteriskDockerMode ? "/etc/asterisk/" : getConfigPath();
    }

    /**
     * A file name relative to Asterisk's config folder; an absolute path or a blank value is kept.
     */
    public String getAsteriskConfigPath(String file) {
        return file == null || file.isBlank() || file.startsWith("/") ? file : getAsteriskConfigPath() + file;
    }

    /**
     * The audio folders live in the service folder; AsteriskDockerStartup mounts them at the same
     * path, so Asterisk and the service name them alike.
     */
    public String getSoundsPath() {
        return GlobalTools.getBaseDir() + "/voices-box/sounds";
    }

    public String getMusicOnHoldPath() {
        return GlobalTools.getBaseDir() + "/voices-box/music-on-holds";
    }

    public String getSpoolPath() {
        return getAsteriskBase() + "/var/spool/asterisk";
    }

    /**
     * The folder holding queue_log.
     */
    public String getQueueLogPath() {
        return getAsteriskBase() + "/var/log/asterisk";
    }

    public String getCallRecordNasRoot() {
        return callRecordPathInNas;
    }

    public String getFaxNasRoot() {
        return faxPathInNas;
    }

    /**
     * Where the service finds call records: <root>/yyyy/MM/dd/<uniqueid>.wav.
     */
    public String getCallRecordPath() {
        return callRecordPathInNas != null ? callRecordPathInNas + "/monitor/" : getSpoolPath() + "/monitor/";
    }

    /**
     * Where Asterisk writes call records. A NAS root is mounted at the same path in the container.
     */
    public String getCallRecordRuntimePath() {
        return callRecordPathInNas == null && asteriskDockerMode ? "/var/spool/asterisk/monitor/" : getCallRecordPath();
    }

    /**
     * Root of the fax/ folder (fax/receive, fax/send-queue) as the service sees it.
     */
    public String getFaxDir() {
        return faxPathInNas != null ? faxPathInNas : getAsteriskBase();
    }

    public String getFaxRuntimeDir() {
        return faxPathInNas == null && asteriskDockerMode ? "/var/spool/asterisk" : getFaxDir();
    }

    public String getBackupPath() {
        return backupPathInNas != null ? backupPathInNas + "/backup/" : GlobalTools.getBaseDir() + "/download/";
    }

    public boolean isBackupOnNas() {
        return backupPathInNas != null;
    }

    // ----------------------------------------------------------------- dialling

    public boolean getDialContacts() {
        return appSettingsService.getAppSettings().isDialContacts();
    }

    /**
     * The Dial() target of one SIP user: its PJSIP endpoint, or all its registered contacts when
     * the dialContacts setting is on.
     */
    public String getDialParameterString(String uid) {
        return getDialContacts() ? "${PJSIP_DIAL_CONTACTS(" + uid + ")}" : "PJSIP/" + uid;
    }

    // ----------------------------------------------------------------- call records

    /**
     * Deletes the oldest call records, one by one, while the disk holding them is fuller than
     * the configured percentage.
     */
    public void removeOldRecordFiles() {
        int max = deleteOldFilesAfterPercentUserValue == null ? 0 : Integer.parseInt(deleteOldFilesAfterPercentUserValue.trim());
        Path root = Path.of(getCallRecordPath());
        if (max <= 0 || !Files.isDirectory(root)) return;
        try (Stream<Path> files = Files.walk(root)) {
            FileStore store = Files.getFileStore(root);
            for (Path file : files.filter(Files::isRegularFile).sorted(Comparator.comparing(p -> p.toFile().lastModified())).toList()) {
                if (100 - store.getUsableSpace() * 100 / store.getTotalSpace() <= max) break;
                Files.deleteIfExists(file);
            }
        } catch (Exception ex) {
            plineLogger("Removing old call records failed: " + ex.getMessage());
        }
    }

    // ----------------------------------------------------------------- network

    private <T> T readIpJson(String object, Class<T> type) {
        try {
            String json = execLinuxCli("/usr/sbin/ip", new String[]{"-j", object, "show"}, true);
            return new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false).readValue(json, type);
        } catch (Exception ex) {
            plineLogger("Reading 'ip " + object + "' failed: " + ex.getMessage());
            return null;
        }
    }

    public NetworkInterfacePhyInfo[] getListOfNetwork() {
        return readIpJson("link", NetworkInterfacePhyInfo[].class);
    }

    public RouteInfo[] getListOfNetworkRoutes() {
        return readIpJson("route", RouteInfo[].class);
    }

    public NetworkInterfaceIpAddressInfo[] getListOfNetworkIpAddress() {
        return readIpJson("address", NetworkInterfaceIpAddressInfo[].class);
    }

    /**
     * Bytes received and sent by each interface during one second.
     */
    public NetworkSpeed[] getNetworkSpeeds() throws Exception {
        Map<String, long[]> before = readNetDev();
        Thread.sleep(1000);
        return readNetDev().entrySet().stream().filter(e -> before.containsKey(e.getKey())).map(e -> {
            NetworkSpeed speed = new NetworkSpeed();
            speed.setIfName(e.getKey());
            speed.setRx((int) (e.getValue()[0] - before.get(e.getKey())[0]));
            speed.setTx((int) (e.getValue()[1] - before.get(e.getKey())[1]));
            return speed;
        }).toArray(NetworkSpeed[]::new);
    }

    /**
     * Interface name to {received bytes, sent bytes} from /proc/net/dev.
     */
    private Map<String, long[]> readNetDev() throws IOException {
        Map<String, long[]> counters = new LinkedHashMap<>();
        for (String line : Files.readAllLines(Path.of("/proc/net/dev"))) {
            int colon = line.indexOf(':');
            if (colon < 0) continue;
            String[] fields = line.substring(colon + 1).trim().split("\\s+");
            counters.put(line.substring(0, colon).trim(), new long[]{Long.parseLong(fields[0]), Long.parseLong(fields[8])});
        }
        return counters;
    }

    // ----------------------------------------------------------------- AMI

    /**
     * Started once the application is ready, so a missing Asterisk never holds up the start. On a
     * first start ManagerGenerator writes the manager configuration with the pline account; the
     * thread then retries the login every 15 seconds until it succeeds.
     */
    @EventListener(ApplicationReadyEvent.class)
    public void startCoreConnection() {
        Thread thread = new Thread(() -> {
            try {
                if (!new File(getConfigPath() + "manager.d/pline.conf").isFile()) managerGenerator.getObject().run();
            } catch (Exception ex) {
                plineLogger("Could not write the AMI configuration: " + ex.getMessage());
            }
            while (!connectToCore()) {
                try {
                    Thread.sleep(15000);
                } catch (InterruptedException ex) {
                    return;
                }
            }
        }, "pline-ami-connect");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Logs in when the connection is new or down. Once logged in, asterisk-java reconnects by
     * itself after a lost connection.
     */
    private synchronized boolean connectToCore() {
        if (managerConnection == null) {
            managerConnection = new ManagerConnectionFactory(amiHost, amiPlinePort, amiPlineUsername, amiPlinePassword).createManagerConnection();
            managerConnection.addEventListener(new Events());
            plineServer = new DefaultAsteriskServer(managerConnection);
        }
        ManagerConnectionState state = managerConnection.getState();
        if (state == ManagerConnectionState.INITIAL || state == ManagerConnectionState.DISCONNECTED) {
            try {
                managerConnection.login();
                plineLogger("Connected to Asterisk AMI at {}:{}", amiHost, amiPlinePort);
            } catch (Exception ex) {
                plineLogger("Asterisk AMI at {}:{} is not reachable: {}", amiHost, amiPlinePort, ex.getMessage());
            }
        }
        return managerConnection.getState() == ManagerConnectionState.CONNECTED;
    }

    public synchronized void reconnectToCore() {
        if (managerConnection != null) {
            try {
                managerConnection.logoff();
            } catch (IllegalStateException ignored) {
                // not logged in
            }
        }
        connectToCore();
    }

    public AsteriskServer getPlineServer() {
        connectToCore();
        return plineServer;
    }

    /**
     * The output lines of one CLI command sent over AMI, or null when Asterisk is not reachable
     * or refused it. Asterisk answers a command that prints nothing with no Output header, which
     * asterisk-java's CommandResponse cannot read; a subclass of CommandAction does not carry its
     * expected response, so the answer comes back as a plain ManagerResponse.
     */
    public List<String> execCoreCommand(String command) {
        if (!connectToCore()) return null;
        try {
            ManagerResponse response = managerConnection.sendAction(new CommandAction(command) {}, 10000);
            if ("Success".equalsIgnoreCase(response.getResponse()))
                return response.getOutput() == null ? List.of() : response.getOutput().lines().toList();
            plineLogger("Asterisk command '{}' failed: {}", command, response.getMessage());
        } catch (Exception ex) {
            plineLogger("Asterisk command '{}' failed: {}", command, ex.getMessage());
        }
        return null;
    }

    public String execCoreCommandStringResult(String command) {
        List<String> result = execCoreCommand(command);
        return result == null ? null : String.join("\n", result);
    }

    /**
     * Over AMI while it is connected, otherwise through the Asterisk command line. The output is
     * null when the command got no confirmed answer.
     */
    public AsteriskCliExecution executeAsteriskCliCommand(String command) {
        if (connectToCore()) return new AsteriskCliExecution("AMI", execCoreCommand(command));
        String output = execAsteriskCli(command, true);
        return new AsteriskCliExecution("CLI", output == null ? null : output.lines().toList());
    }

    public record AsteriskCliExecution(String transport, List<String> output) {
    }

    /**
     * Sends the AMI Reload action (no module: every module reloads; asterisk-java has no class
     * for it) and is true when Asterisk answered Success.
     */
    public boolean reloadConfigurations() {
        if (!connectToCore()) return false;
        AbstractManagerAction reload = new AbstractManagerAction() {
            @Override
            public String getAction() {
                return "Reload";
            }
        };
        try {
            return "Success".equalsIgnoreCase(managerConnection.sendAction(reload, 30000).getResponse());
        } catch (Exception ex) {
            plineLogger("Asterisk reload failed: " + ex.getMessage());
            return false;
        }
    }
}
