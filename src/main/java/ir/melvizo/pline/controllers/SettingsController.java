/*
 * Serves /settings endpoints for the single-row SIP global and SIP system settings, and for
 * high-availability (HA) replication setup. POST /ha validates a request, writes ha-config.conf
 * under the base directory and then runs the settings generator; GET /ha reads that file back.
 * POST /ha-apply reads the same file, checks its fields and, for a subscriber, first tests a
 * PostgreSQL connection to the publisher. It then runs tools/ha.sh on a background thread and
 * restarts Cti.service when the script reports success. GET /ha/status reads the file and queries
 * PostgreSQL replication catalogs. The config file is the state these calls share, so apply and
 * status act on whatever /ha last wrote.
 */
package ir.melvizo.pline.controllers;

import ir.melvizo.pline.enums.HaType;
import ir.melvizo.pline.models.HaModel;
import ir.melvizo.pline.models.TblSipGlobals;
import ir.melvizo.pline.models.TblSipSystems;
import ir.melvizo.pline.plineServer.LicenseService;
import ir.melvizo.pline.plineServer.PlineTools;
import ir.melvizo.pline.plineServer.UserLogger;
import ir.melvizo.pline.plineServer.apiResult.ApiResult;
import ir.melvizo.pline.plineServer.fileGeneratorTools.PlineSettingsGenerator;
import ir.melvizo.pline.plineServer.tools.GlobalTools;
import ir.melvizo.pline.repositories.SipGlobalsRepository;
import ir.melvizo.pline.repositories.SipSystemsRepository;

import jakarta.persistence.EntityManager;
import jakarta.validation.Valid;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@CrossOrigin(origins = "*", maxAge = 3600)
@RequestMapping("/settings")
public class SettingsController {

    /**
     * The application's datasource credentials. They become the HA username and password when this
     * server is saved as publisher.
     */
    @Value("${spring.datasource.password}")
    private String dbPassword;

    @Value("${spring.datasource.username}")
    private String dbUsername;

    private SipGlobalsRepository sipGlobalsRepository;
    private SipSystemsRepository sipSystemsRepository;
    private UserLogger userLogger;
    /**
     * Used only to run native queries against PostgreSQL replication catalogs in the status check.
     */
    private EntityManager entityManager;
    private PlineTools plineTools;
    private PlineSettingsGenerator plineSettingsGenerator;
    private LicenseService licenseService;


    @Autowired
    public void setPlineSettingsGenerator(PlineSettingsGenerator plineSettingsGenerator) {
        this.plineSettingsGenerator = plineSettingsGenerator;
    }


    @Autowired
    public void setPlineTools(PlineTools plineTools) {
        this.plineTools = plineTools;
    }


    @Autowired
    public void setLicenseService(LicenseService licenseService) {
        this.licenseService = licenseService;
    }


    @Autowired
    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }


    @Autowired
    public void setUserLogger(UserLogger userLogger) {
        this.userLogger = userLogger;
    }


    @Autowired
    public void setSipGlobalsRepository(SipGlobalsRepository sipGlobalsRepository) {
        this.sipGlobalsRepository = sipGlobalsRepository;
    }


    @Autowired
    public void setSipSystemsRepository(SipSystemsRepository sipSystemsRepository) {
        this.sipSystemsRepository = sipSystemsRepository;
    }



    @GetMapping("/sip-globals")
    public TblSipGlobals sipGlobals(){
        // Only the first row is ever returned. An empty table yields a new default object, so the
        // client never receives an empty body.
        List<TblSipGlobals> sip = sipGlobalsRepository.findAll();
        if (sip.isEmpty()){
            return new TblSipGlobals();
        }
        return sip.get(0);
    }



    @PostMapping("/save-sip-globals")
    public ResponseEntity<ApiResult> saveSipGlobals(@Valid @RequestBody TblSipGlobals tblSipGlobals){
        ApiResult result = new ApiResult();
        try {
            // Whether save updates or inserts depends on the id carried in the posted body.
            sipGlobalsRepository.save(tblSipGlobals);
            result.setHasError(false);
        }catch (Exception e){
            result.setHasError(true);
            userLogger.addLog("Failed Update Sip Global Settings");
            result.addMessage(e.getMessage());
        }

        userLogger.addLog("Updated Sip Global Settings");

        return ResponseEntity.ok(result);
    }



    @GetMapping("/system-sip-settings")
    public TblSipSystems systemSettings(){
        List<TblSipSystems> sip = sipSystemsRepository.findAll();
        if (sip.isEmpty()){
            return new TblSipSystems();
        }
        return sip.get(0);
    }



    @PostMapping("/save-system-sip-settings")
    public Map<String, Object> saveSystemSettings(@Valid @RequestBody TblSipSystems tblSipSystems){
        // Success returns an empty map. Failure returns hasError and messages keys, in the same
        // shape ApiResult uses elsewhere.
        Map<String,Object> result = new HashMap<>();
        try {
            sipSystemsRepository.save(tblSipSystems);
            userLogger.addLog("Updated Sip System Settings");
        }catch (Exception e){

            userLogger.addLog("Failed Update Sip System Settings");
            result.put("hasError", true);
            // String.valueOf turns a null exception message into text, because List.of rejects
            // null elements.
            result.put("messages", List.of(String.valueOf(e.getMessage())));

        }

        return result;
    }


    @GetMapping("/ha")
    public ResponseEntity<?> getHaConfig() {
        Map<String, Object> result = new HashMap<>();
        HaModel data = new HaModel();

        try {
            Properties properties = new Properties();
            // Keys missing from the file come back as null from getProperty.
            InputStream input = new FileInputStream(GlobalTools.getBaseDir() + "/ha-config.conf");
            properties.load(input);

            data.setSubscriber(properties.getProperty("subscriber"));
            data.setPublisher(properties.getProperty("publisher"));

            // تنظیم HaType
            if (properties.getProperty("ha-type").equalsIgnoreCase("publisher")) {
                data.setHaType(HaType.PUBLISHER);
            } else {
                data.setHaType(HaType.SUBSCRIBER);
            }
            data.setPort(Integer.parseInt(properties.getProperty("port")));
            data.setUsername(properties.getProperty("username"));

            // تنظیم Enable
            String enableParam = properties.getProperty("enable");
            // Only the exact lowercase "yes" enables here, while ha-apply and status compare it
            // case-insensitively.
            data.setEnable(Objects.equals(enableParam, "yes"));

        } catch (Exception ex) {
            // Any failure lands here: a missing file, a missing ha-type (equalsIgnoreCase on null)
            // or a non-numeric port. Fields set before the failure are kept and enable is forced
            // to false.
            data.setEnable(false);
        }

        // The password is never sent back: a subscriber saved with a blank one keeps the stored one.
        result.put("ha", data);

        return ResponseEntity.ok(result);
    }


    @PostMapping("/ha")
    public ResponseEntity<ApiResult> setHA(@RequestBody HaModel haModel) {
        ApiResult apiResult = new ApiResult();
        try {
            // A null body is turned into an error message, so it takes the same failure path as a
            // validation error.
            if (haModel == null) {
                throw new RuntimeException("Request body is empty");
            }

            // A blank password is filled from the stored file only when that file was saved as
            // subscriber. A publisher file holds the datasource password, which is not reused. If
            // the file is unreadable the password stays blank, and subscriber validation below
            // rejects it.
            if (haModel.getPassword() == null || haModel.getPassword().isEmpty()) {
                try (InputStream input = new FileInputStream(GlobalTools.getBaseDir() + "/ha-config.conf")) {
                    Properties stored = new Properties();
                    stored.load(input);
                    if ("subscriber".equalsIgnoreCase(stored.getProperty("ha-type")))
                        haModel.setPassword(stored.getProperty("password"));
                } catch (Exception ignore) {
                }
            }

            // The HA module license is needed only to enable. A disabled configuration can always
            // be written.
            if (haModel.isEnable() && !licenseService.isModuleEnabled("HA")) {
                throw new RuntimeException("HA license is not enabled");
            }

            if (haModel.isEnable()) {
                if (haModel.getPublisher() == null || haModel.getPublisher().trim().isEmpty()
                        || haModel.getPublisher().equalsIgnoreCase("localhost") || haModel.getPublisher().startsWith("127")
                        || haModel.getPublisher().equalsIgnoreCase("::1")) {
                    throw new RuntimeException("HA publisher is invalid");
                }

                if (haModel.getSubscriber() == null || haModel.getSubscriber().trim().isEmpty()
                        || haModel.getSubscriber().equalsIgnoreCase("localhost") || haModel.getSubscriber().startsWith("127")
                        || haModel.getSubscriber().equalsIgnoreCase("::1")) {
                    throw new RuntimeException("HA subscriber is invalid");
                }

                // Valid ports are 1 to 65535 inclusive, so 0 and 70000 are both rejected.
                if (haModel.getPort() <= 0 || haModel.getPort() > 65535) {
                    throw new RuntimeException("Port is invalid");
                }

                // Credentials are demanded only for a subscriber, because a publisher writes this
                // server's own datasource credentials instead.
                if (haModel.getHaType() == HaType.SUBSCRIBER) {
                    if (haModel.getUsername() == null || haModel.getUsername().trim().isEmpty()) {
                        throw new RuntimeException("Username is required for Subscriber");
                    }
                    if (haModel.getPassword() == null || haModel.getPassword().trim().isEmpty()) {
                        throw new RuntimeException("Password is required for Subscriber");
                    }
                }
            }

            StringBuilder config = new StringBuilder();

            // When HA is disabled nothing above is validated. A null field is appended by
            // StringBuilder as the literal text "null".
            config.append("subscriber=").append(haModel.getSubscriber()).append("\n");
            config.append("publisher=").append(haModel.getPublisher()).append("\n");

            // A null haType takes the else branch and is saved as subscriber.
            if (haModel.getHaType() == HaType.PUBLISHER) {
                config.append("ha-type=publisher\n");
                config.append("username=").append(dbUsername).append("\n");
                config.append("password=").append(dbPassword).append("\n");
            } else {
                config.append("ha-type=subscriber\n");
                config.append("username=").append(haModel.getUsername()).append("\n");
                config.append("password=").append(haModel.getPassword()).append("\n");
            }

            config.append("port=").append(haModel.getPort()).append("\n");
            config.append("enable=").append(haModel.isEnable() ? "yes" : "no").append("\n");

            // CREATE with TRUNCATE_EXISTING replaces the whole file, so keys not written here are
            // dropped.
            Path path = Paths.get(GlobalTools.getBaseDir(), "ha-config.conf");
            Files.write(path, config.toString().getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);

            // This runs after the file is written. An exception here is reported as a failure even
            // though the new file is already saved.
            plineSettingsGenerator.run();

            apiResult.setHasError(false);
            apiResult.addMessage("HA configuration saved successfully as " + haModel.getHaType());

            userLogger.addLog("Success: Set HA Configuration");
            return ResponseEntity.ok(apiResult);

        } catch (Exception ex) {
            // Exceptions without a message, such as a bare NullPointerException, are reported by
            // their class name instead.
            String message = ex.getMessage();
            if (message == null || message.isEmpty()) {
                message = ex.getClass().getSimpleName();
            }

            apiResult.setHasError(true);
            apiResult.addMessage(message);

            userLogger.addLog("Fail: Set HA Configuration -> " + message);
            return ResponseEntity.ok(apiResult);
        }
    }


    /**
     * Opens and closes a real PostgreSQL connection on the fixed port 5432 with a 5-second connect
     * timeout. Any failure, wrong credentials included, just yields false.
     */
    private boolean isRemoteDbAccessible(String host, String user, String pass, String db) {
        String url = "jdbc:postgresql://" + host + ":5432/" + db + "?connectTimeout=5";
        try (Connection conn = DriverManager.getConnection(url, user, pass)) {
            return conn != null && !conn.isClosed();
        } catch (Exception e) {
            return false;
        }
    }


    @PostMapping("/ha-apply")
    public ResponseEntity<ApiResult> applyHa() {
        ApiResult apiResult = new ApiResult();

        try {
            /* =========================
               1) Load ha-config.conf
               ========================= */
            Properties properties = new Properties();
            String configPath = GlobalTools.getBaseDir() + "/ha-config.conf";

            try (InputStream input = new FileInputStream(configPath)) {
                properties.load(input);
            } catch (Exception e) {
                apiResult.setHasError(true);
                apiResult.addMessage("HA configuration file not found.");
                return ResponseEntity.ok(apiResult);
            }

            // Defaults: a missing enable means remove, and a missing ha-type means subscriber.
            String enable = properties.getProperty("enable", "no");
            String haType = properties.getProperty("ha-type", "subscriber");
            String publisher = properties.getProperty("publisher", "");
            String subscriber = properties.getProperty("subscriber", "");
            String username = properties.getProperty("username", "");
            String password = properties.getProperty("password", "");
            String db = "pline";

            // For example, enable=YES with ha-type=publisher gives "pub", enable=yes with any
            // other ha-type gives "sub", and anything other than yes gives "remove".
            String action = "yes".equalsIgnoreCase(enable) ? "publisher".equalsIgnoreCase(haType) ? "pub" : "sub" : "remove";

            /* =========================
               2) Validate configuration
               ========================= */
            if (action.equals("pub") || action.equals("sub")) {
                // The remove action skips these checks and passes the script whatever values the
                // file holds, empty ones included.
                if (publisher.isEmpty() || subscriber.isEmpty() || username.isEmpty() || password.isEmpty()) {
                    apiResult.setHasError(true);
                    apiResult.addMessage("All HA fields are required for setup.");
                    return ResponseEntity.ok(apiResult);
                }
                // Only a subscriber tests reachability, since it connects to the publisher's
                // "pline" database with the stored credentials.
                if (action.equals("sub") && !isRemoteDbAccessible(publisher, username, password, db)) {
                    apiResult.setHasError(true);
                    apiResult.addMessage("Cannot connect to Publisher. Check network/credentials.");
                    return ResponseEntity.ok(apiResult);
                }
            }

            /* =========================
               3) Execute HA script in BACKGROUND
               ========================= */
            String scriptPath = GlobalTools.getBaseDir() + "/tools/ha.sh";

            // Arguments are passed to the script as key=value strings in this fixed order.
            String[] params = new String[] {
                    "pub=" + publisher,
                    "sub=" + subscriber,
                    "db=" + db,
                    "user=" + username,
                    "pass=" + password,
                    "action=" + action
            };

            // اجرای ناهمزمان در یک ترد جداگانه
            new Thread(() -> {
                // The HTTP response is sent before the script finishes, so its outcome is visible
                // only through plineLogger messages.
                try {
                    // Run the HA script and capture its output
                    String rawResult = plineTools.execLinuxCliHA(scriptPath, params, true);

                    // No output means the status markers cannot be checked, so the thread logs the
                    // failure and stops.
                    if (rawResult == null) {
                        plineTools.plineLogger("HA operation failed: No output received");
                        return;
                    }

                    // Check for success/failure patterns from script output
                    boolean isSuccess = rawResult.contains("=== Script Completed ===");
                    // Success is tested first, so output containing both markers counts as
                    // success.
                    boolean isFailed = rawResult.contains("=== Script Failed ===");

                    if (isSuccess) {
                        plineTools.plineLogger("HA operation completed successfully.");

                        // Only restart CTI service if HA was successfully enabled/configured
                        if (!action.equals("remove")) {
                            // Restarting only follows pub or sub setups; a successful remove
                            // leaves the service alone.
                            boolean ctiRestarted = restartCtiServiceWithResult();
                            if (ctiRestarted) {
                                plineTools.plineLogger("CTI service restarted successfully.");
                            } else {
                                plineTools.plineLogger("WARNING: CTI service restart failed.");
                            }
                        }

                    } else if (isFailed) {
                        plineTools.plineLogger("HA operation failed with error. Output: " + rawResult);
                    } else {
                        // No clear success/failure indicator found in output
                        plineTools.plineLogger("HA operation ended with unknown status. Output: " + rawResult);
                    }

                } catch (Exception e1) {
                    plineTools.plineLogger("Async HA execution error: " + e1.getMessage());
                }
            }).start();

            // hasError=false here only means the thread was started. The client has to poll
            // /ha/status to learn whether replication came up.
            apiResult.setHasError(false);
            apiResult.addMessage("HA operation started in background. It may take several minutes.");
            apiResult.addResult("action", action);

            return ResponseEntity.ok(apiResult);

        } catch (Exception e) {
            apiResult.setHasError(true);
            apiResult.addMessage("Unexpected error: " + e.getMessage());
            apiResult.addResult("exception", e.toString());
            return ResponseEntity.ok(apiResult);
        }
    }


    /**
     * Waits 5 seconds, restarts Cti.service through non-interactive sudo, waits 2 more seconds,
     * then checks is-active. It returns true only when the trimmed output is exactly "active". It
     * blocks the calling background thread for at least 7 seconds.
     */
    private boolean restartCtiServiceWithResult() {
        try {

            Thread.sleep(5000);

            String[] cmdArgs = new String[]{"-n", "/bin/systemctl", "restart", "Cti.service"};
            plineTools.execLinuxCli("/usr/bin/sudo", cmdArgs, true);

            // Check if service is running
            Thread.sleep(2000);
            String[] statusCmd = new String[]{"-n", "/bin/systemctl", "is-active", "Cti.service"};
            String statusResult = plineTools.execLinuxCli("/usr/bin/sudo", statusCmd, true);

            return statusResult != null && statusResult.trim().equals("active");

        } catch (Exception e) {
            plineTools.plineLogger("ERROR: Failed to restart CTI service: " + e.getMessage());
            return false;
        }
    }


    @GetMapping("/ha/status")
    public ResponseEntity<?> checkConnection() {
        ApiResult apiResult = new ApiResult();

        // The file is re-read on every call, so the status always reflects the last saved
        // configuration.
        try (InputStream input = new FileInputStream(GlobalTools.getBaseDir() + "/ha-config.conf")) {

            Properties properties = new Properties();
            properties.load(input);

            String enable = properties.getProperty("enable");
            String haType = properties.getProperty("ha-type");
            String publisherIp = properties.getProperty("publisher");

            // A disabled or missing enable is reported as an error with status 0, and no database
            // query is run.
            if (!"yes".equalsIgnoreCase(enable)) {
                apiResult.setHasError(true);
                apiResult.addMessage("HA is currently disabled.");
                apiResult.addResult("status", 0);
                return ResponseEntity.ok(apiResult);
            }

            String sql;
            int activeCount;
            String statusMessage;

            // A publisher counts streaming replication connections whose application_name contains
            // sub_from_pub. Any other or missing ha-type counts enabled subscriptions named
            // exactly sub_from_pub.
            if ("publisher".equalsIgnoreCase(haType)) {
                sql = "SELECT COUNT(*) FROM pg_stat_replication WHERE state = 'streaming' AND application_name LIKE '%sub_from_pub%'";

                activeCount = ((Number) entityManager.createNativeQuery(sql).getSingleResult()).intValue();
                statusMessage = "HA is active. This server is running as Publisher. Publisher IP: " + publisherIp;

            } else {
                sql = "SELECT COUNT(*) FROM pg_subscription WHERE subenabled = true AND subname = 'sub_from_pub'";

                activeCount = ((Number) entityManager.createNativeQuery(sql).getSingleResult()).intValue();
                statusMessage = "HA is active. Subscriber is connected to Publisher: " + publisherIp;
            }

            apiResult.addResult("data", activeCount);

            // One or more active connections or subscriptions means healthy, and the raw count is
            // returned as data either way.
            if (activeCount >= 1) {
                apiResult.setHasError(false);
                apiResult.addMessage(statusMessage);
            } else {
                apiResult.setHasError(true);
                apiResult.addMessage("HA enabled but replication is not active or subscription disabled.");
            }

        } catch (Exception e) {
            // Covers a missing config file as well as failing native queries.
            apiResult.setHasError(true);
            apiResult.addMessage("Unable to determine HA status: " + e.getMessage());
        }

        return ResponseEntity.ok(apiResult);
    }


}
