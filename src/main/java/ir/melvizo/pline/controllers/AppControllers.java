/*
 * Serves the application's REST endpoints under /app. They cover version and about data, license
 * activation and upload, database backup and restore, software updates, ping and NTP checks, and
 * the single settings row. License activation runs in one of two modes set by licenseVersion.
 * Legacy mode sends GET requests to licenseUrl and reads a ResponseLicense. Ray2 mode posts to
 * ray2LicenseUrl and reads raw JSON through the private Ray2 helpers. Either way the returned
 * token is written to license.lic in the base directory and then licenseService.checkLicense is
 * called; restore and update do their work on background threads, with update output gathered in
 * ShellLogService.
 */
package ir.melvizo.pline.controllers;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import ir.melvizo.pline.models.TblAppSettings;
import ir.melvizo.pline.models.TblBackupHistory;
import ir.melvizo.pline.models.licenseInfo.CtiAppInfo;
import ir.melvizo.pline.models.licenseInfo.LicenseInformation;
import ir.melvizo.pline.models.licenseInfo.ResponseLicense;
import ir.melvizo.pline.plineServer.AppSettingsService;
import ir.melvizo.pline.plineServer.LicenseService;
import ir.melvizo.pline.plineServer.PlineTools;
import ir.melvizo.pline.plineServer.ShellLogService;
import ir.melvizo.pline.plineServer.apiResult.ApiRequestErrorHandler;
import ir.melvizo.pline.plineServer.apiResult.ApiResult;
import ir.melvizo.pline.plineServer.fileGeneratorTools.File_Generator;
import ir.melvizo.pline.plineServer.tools.GlobalTools;
import ir.melvizo.pline.repositories.AppSettingsRepository;
import ir.melvizo.pline.repositories.BackupHistoryRepository;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.NtpV3Packet;
import org.apache.commons.net.ntp.TimeInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.DefaultResponseErrorHandler;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.multipart.MultipartFile;

/**
 * Spring passes ShellLogService through the constructor and fills every other collaborator through
 * the setters below, so the handlers rely on all setters having run before the first request.
 */
@RestController
@CrossOrigin(value = "*", maxAge = 3600)
@RequestMapping("/app")
public class AppControllers {
    private static final Logger logger = LoggerFactory.getLogger(AppControllers.class);
    private BackupHistoryRepository backupHistoryRepository;
    private Environment env;
    private final ShellLogService logService;
    private AppSettingsRepository appSettingsRepository;
    private AppSettingsService appSettingsService;
    private JdbcTemplate jdbcTemplate;
    private File_Generator fileGenerator;
    /**
     * Base address for the legacy license API and also for the online update download and info
     * calls, whatever licenseVersion is set to.
     */
    @Value("${pline.license_url}")
    private String licenseUrl;

    @Autowired
    public void setAppSettingsService(AppSettingsService appSettingsService) {
        this.appSettingsService = appSettingsService;
    }

    @Autowired
    public void setJdbcTemplate(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    @Autowired
    public void setAppSettingsRepository(AppSettingsRepository appSettingsRepository) {
        this.appSettingsRepository = appSettingsRepository;
    }

    @Autowired
    public void setEnv(Environment env) {
        this.env = env;
    }

    public AppControllers(ShellLogService logService) {
        this.logService = logService;
    }

    @Autowired
    public void setBackupHistoryRepository(BackupHistoryRepository backupHistoryRepository) {
        this.backupHistoryRepository = backupHistoryRepository;
    }

    @Autowired
    public void setFileGenerator(File_Generator fileGenerator) {
        this.fileGenerator = fileGenerator;
    }

    /**
     * A value of 1 selects legacy licensing and 2 selects Ray2. Any other value makes
     * isRay2LicenseMode throw: the license handlers catch that and return their generic error, but
     * in getInformationVersion it escapes the handler.
     */
    @Value("${pline.license.version:1}")
    private int licenseVersion = 1;

    /**
     * Trailing slashes in this value are removed by ray2BaseUrl before endpoint paths are
     * appended, so a configured value with or without a final slash gives the same URLs.
     */
    @Value("${pline.license.ray2_url:https://license-server.example}")
    private String ray2LicenseUrl = "https://license-server.example";
    @Value("${pline.app_name}")
    private String appName;

    /**
     * Passed through unchanged to clients in the /get-version response under confirm_link.
     */
    @Value("${pline.confirm_link}")
    private String confirmLink;

    private PlineTools plineTools;
    private LicenseService licenseService;

    @Autowired
    public void setLicenseService(LicenseService licenseService) {
        this.licenseService = licenseService;
    }

    @Autowired
    public void setPlineTools(PlineTools plineTools) {
        this.plineTools = plineTools;
    }


    @GetMapping("/get-version")
    public ResponseEntity<?> getInformationVersion() {
        // Builds a flat string map for the client. The license dates come from
        // getLicenseInformation, which reads the service's current license data, while /info calls
        // checkLicense.
        Map<String, String> ver = new HashMap<>();
        ver.put("version", plineTools.getVersion());
        ver.put("name", plineTools.getAppName());
        ver.put("footer", plineTools.getAppFooter());
        ver.put("website", plineTools.getAppWebsite());
        ver.put("serial", GlobalTools.getHostUUID());
        ver.put("confirm_link", confirmLink);
        // Reports the active license mode so the client can tell which activation flow the server
        // will use.
        ver.put("license_mode", isRay2LicenseMode() ? "ray2" : "legacy");
        LicenseInformation lic = licenseService.getLicenseInformation();
        ver.put("start_time", lic.getStartTime());
        ver.put("expire_time", lic.getExpireTime());
        return ResponseEntity.ok(ver);
    }

    @GetMapping("/about")
    public ResponseEntity<?> getAboutInformation() {
        // Passes the command runner as a method reference together with the Docker mode flags and
        // the JdbcTemplate, so GlobalTools can gather component versions however Asterisk is
        // deployed.
        return ResponseEntity.ok(GlobalTools.getAboutVersions(
                plineTools::execCoreCommandStringResult,
                plineTools.isAsteriskDockerMode(),
                plineTools.getAsteriskContainerName(),
                jdbcTemplate));
    }

    @GetMapping("/info")
    public ResponseEntity<?> getLicenseInfo() {
        LicenseInformation data = licenseService.checkLicense();
        // When the checked license carries an empty serial, the host UUID is filled into that
        // object.
        if (data.getSerial().isEmpty())
            data.setSerial(GlobalTools.getHostUUID());

        // Responds with the result of a new checkLicense call.
        return ResponseEntity.ok(licenseService.checkLicense());
    }

    @PostMapping("/send-code")
    public ResponseEntity<?> sendCode(@RequestBody Map<String, String> data) {
        ApiResult apiResult = new ApiResult();
        try {
            if (isRay2LicenseMode()) {
                // Accepts the number under either key, with mobileNumber winning when both are
                // non-blank; both blank or missing gives null and the generic error.
                String mobile = firstNonBlank(data.get("mobileNumber"), data.get("mobile"));
                if (mobile == null) {
                    throw new IllegalArgumentException("Mobile number is required");
                }
                // Only Ray2 mode URL-encodes the mobile number; app_type=cti is always appended so
                // the license server knows the product type.
                URI uri = URI.create(ray2ApiUrl("send-code") + "?mobile="
                        + URLEncoder.encode(mobile, StandardCharsets.UTF_8)
                        + "&app_type=cti");
                ResponseEntity<String> result = ray2RestTemplate().getForEntity(uri, String.class);
                JsonNode response = new ObjectMapper().readTree(result.getBody());
                // Copies the server's error messages into apiResult when hasError is set; hasError
                // is then derived from whether any message was added.
                addRay2Errors(requireRay2Response(response), apiResult);
                apiResult.setHasError(!apiResult.getMessages().isEmpty());
                return ResponseEntity.ok(apiResult);
            }

            RestTemplate restTemplate = new RestTemplate();
            restTemplate.setErrorHandler(new ApiRequestErrorHandler());
            // In legacy mode the mobile number is concatenated without encoding, so a character
            // that is illegal in a URI makes new URI throw, which lands in the catch block below.
            URI uri = new URI(licenseUrl + "/api/send-code?mobile=" + data.get("mobileNumber"));
            ResponseEntity<ResponseLicense> result = restTemplate.getForEntity(uri, ResponseLicense.class);
            // requireNonNull turns an empty response body into an exception, which is reported
            // through the generic error message.
            if (Objects.requireNonNull(result.getBody()).isHasError()) {
                apiResult.addMessage(result.getBody().getMessage());
            }
        } catch (Exception ex) {
            // Whatever failed, the client only ever sees the generic message; the detail goes to
            // the logger in Ray2 mode and to plineLogger in legacy mode.
            if (licenseVersion == 2) {
                logger.error("Ray2 send-code request failed", ex);
            } else {
                plineTools.plineLogger(ex.getLocalizedMessage());
            }
            apiResult.addMessage("An error has occurred. try again");
        }
        // hasError is true exactly when at least one message was collected, whether from the
        // server or from the catch block.
        apiResult.setHasError(!apiResult.getMessages().isEmpty());
        return ResponseEntity.ok(apiResult);
    }

    @PostMapping("/mobile-verify")
    public ResponseEntity<?> mobileVerify(@RequestBody Map<String, String> data) {
        ApiResult apiResult = new ApiResult();
        try {
            if (isRay2LicenseMode()) {
                Map<String, String> request = new LinkedHashMap<>();
                // Missing request fields are sent as empty strings, so the Ray2 server, not this
                // method, decides how to reject them.
                request.put("mobile", Objects.toString(data.get("mobile"), ""));
                request.put("code", Objects.toString(data.get("code"), ""));
                request.put("serial", Objects.toString(data.get("serial"), ""));
                request.put("app_type", "cti");

                ResponseEntity<String> result = ray2RestTemplate()
                        .postForEntity(ray2ApiUrl("mobile-verify"), request, String.class);
                JsonNode response = requireRay2Response(new ObjectMapper().readTree(result.getBody()));
                // A Ray2 error response ends the request here with the server's messages, and no
                // license file is touched.
                if (addRay2Errors(response, apiResult)) {
                    apiResult.setHasError(true);
                    return ResponseEntity.ok(apiResult);
                }

                // path returns a missing node when result is absent, and get on that node yields
                // null, so a response without result.token reaches hasRay2Token as null.
                JsonNode token = response == null ? null : response.path("result").get("token");
                if (!hasRay2Token(token)) {
                    String status = response.path("result").path("status").asText();
                    // Registration is still needed when the status says pending_registration or
                    // when is_new_customer is true; for example, a status of active with
                    // is_new_customer true still counts as pending.
                    boolean pendingRegistration = "pending_registration".equals(status)
                            || response.path("result").path("is_new_customer").asBoolean(false);
                    if (pendingRegistration) {
                        apiResult.addResult("register", true);
                        // When the server flagged is_new_customer but sent a blank status, the
                        // client still gets pending_registration.
                        apiResult.addResult("status", status.isBlank() ? "pending_registration" : status);
                    } else {
                        // A response with neither a token nor a pending status is treated as a
                        // failure and reported through the generic error in the catch block.
                        throw new IllegalStateException("Ray2 response has no license token or registration status");
                    }
                } else {
                    // The token must be on disk before checkLicense runs, because checkLicense
                    // reads license.lic from the base directory.
                    saveRay2LicenseToken(token);
                    licenseService.checkLicense();
                    // Here register is false, meaning the serial is already licensed and no
                    // registration form is needed.
                    apiResult.addResult("register", false);
                }
                apiResult.setHasError(!apiResult.getMessages().isEmpty());
                return ResponseEntity.ok(apiResult);
            }

            RestTemplate restTemplate = new RestTemplate();
            restTemplate.setErrorHandler(new ApiRequestErrorHandler());
            // The legacy query string is built without encoding, so mobile, code and serial must
            // already be URI-safe or new URI throws.
            String url = licenseUrl + "/api/mobile-verify?mobile=" + data.get("mobile") + "&code=" +
                    data.get("code") + "&serial=" + data.get("serial");
            URI uri = new URI(url);
            ResponseEntity<ResponseLicense> result = restTemplate.getForEntity(uri, ResponseLicense.class);
            if (Objects.requireNonNull(result.getBody()).isHasError()) {
                apiResult.addMessage(result.getBody().getMessage());
            } else {
                // A successful legacy response without a token means the customer must register
                // first.
                if (result.getBody().getToken() == null) {
                    apiResult.addResult("register", true);
                } else {
                    String filename = GlobalTools.getBaseDir() + "/license.lic";
                    // PrintWriter creates or overwrites license.lic, so a new token fully replaces
                    // the previous license before checkLicense rereads it.
                    PrintWriter writer = new PrintWriter(filename);
                    writer.print(result.getBody().getToken());
                    writer.flush();
                    writer.close();
                    licenseService.checkLicense();
                    apiResult.addResult("register", false);
                }
            }
        } catch (Exception ex) {
            if (licenseVersion == 2) {
                logger.error("Ray2 mobile-verify request failed", ex);
            } else {
                System.out.println(ex.getLocalizedMessage());
            }
            apiResult.addMessage("An error has occurred. try again");
        }
        apiResult.setHasError(!apiResult.getMessages().isEmpty());
        return ResponseEntity.ok(apiResult);
    }

    @PostMapping("/register")

    public ResponseEntity<?> register(@RequestBody Map<String, Object> data) {
        ApiResult apiResult = new ApiResult();
        try {
            if (isRay2LicenseMode()) {
                // Validation happens before any network call: a missing or blank serial throws
                // here and surfaces as the generic error.
                Map<String, Object> request = buildRay2RegistrationRequest(data);
                ResponseEntity<String> result = ray2RestTemplate()
                        .postForEntity(ray2ApiUrl("register"), request, String.class);
                JsonNode response = requireRay2Response(new ObjectMapper().readTree(result.getBody()));
                if (addRay2Errors(response, apiResult)) {
                    apiResult.setHasError(true);
                    return ResponseEntity.ok(apiResult);
                }

                JsonNode token = response == null ? null : response.path("result").get("token");
                if (!hasRay2Token(token)) {
                    // A Ray2 success response without a token is reported as register false with
                    // an explanatory message, and no files are generated and no reboot happens.
                    apiResult.addResult("register", false);
                    apiResult.addMessage("Ray2 did not return a license token");
                } else {
                    saveRay2LicenseToken(token);
                    licenseService.checkLicense();
                    apiResult.addResult("register", true);
                    // Generated files and the reboot come only after the license is saved and
                    // checked, so the restarted system starts with the new license in place.
                    fileGenerator.GenerateFiles();
                    plineTools.execLinuxCli("/usr/sbin/shutdown", new String[]{"-r", "now", "Online Register"}, true);
                }
                apiResult.setHasError(!apiResult.getMessages().isEmpty());
                return ResponseEntity.ok(apiResult);
            }

            RestTemplate restTemplate = new RestTemplate();
            restTemplate.setErrorHandler(new ApiRequestErrorHandler());
            // A one-element array lets the forEach lambda below append to the URL, because a plain
            // local String could not be reassigned inside the lambda.
            String[] url = {licenseUrl + "/api/register?serial=" + data.get("serial")};
            ObjectMapper objectMapper = new ObjectMapper();
            // When attributes is absent, convertValue returns null and the forEach below throws a
            // NullPointerException, which becomes the generic error.
            Map<String, Object> attributes = objectMapper.convertValue(data.get("attributes"), new TypeReference<>() {
            });
            attributes.forEach((k, v) -> {
                // Keys are inserted as they are and only values are encoded; for example, key
                // f_name with value a b appends &attributes[f_name]=a+b.
                url[0] = url[0] + "&attributes[" + k + "]=" + URLEncoder.encode(v.toString(), StandardCharsets.UTF_8);
            });
            URI uri = new URI(url[0]);
            ResponseEntity<ResponseLicense> result = restTemplate.getForEntity(uri, ResponseLicense.class);
            if (Objects.requireNonNull(result.getBody()).isHasError()) {
                apiResult.addMessage(result.getBody().getMessage());
            } else {
                if (result.getBody().getToken() == null) {
                    apiResult.addResult("register", false);
                } else {
                    String filename = GlobalTools.getBaseDir() + "/license.lic";
                    PrintWriter writer = new PrintWriter(filename);
                    writer.print(result.getBody().getToken());
                    writer.flush();
                    writer.close();
                    licenseService.checkLicense();
                    apiResult.addResult("register", true);
                }
                // Unlike Ray2 mode, legacy mode generates files and reboots after any non-error
                // response, even one that carried no token.
                fileGenerator.GenerateFiles();
                plineTools.execLinuxCli("/usr/sbin/shutdown", new String[]{"-r", "now", "Online Register"}, true);
            }
        } catch (Exception ex) {
            if (licenseVersion == 2) {
                logger.error("Ray2 registration request failed", ex);
            } else {
                System.out.println(ex.getLocalizedMessage());
            }
            apiResult.addMessage("An error has occurred. try again");
        }
        apiResult.setHasError(!apiResult.getMessages().isEmpty());
        return ResponseEntity.ok(apiResult);
    }

    /**
     * Called at the start of each license flow, so a bad licenseVersion fails every request
     * instead of silently picking a mode.
     */
    private boolean isRay2LicenseMode() {
        if (licenseVersion == 1) {
            return false;
        } else if (licenseVersion == 2) {
            return true;
        } else {
            throw new IllegalStateException("pline.license.version must be 1 or 2");
        }
    }

    private String ray2BaseUrl() {
        // Strips only a final run of slashes; for example, a value ending in /api// ends in /api
        // afterwards.
        return ray2LicenseUrl.replaceAll("/+$", "");
    }

    private String ray2ApiUrl(String endpoint) {
        // Every Ray2 call goes under the same /api/license-api/ prefix, with the endpoint name
        // appended.
        return ray2BaseUrl() + "/api/license-api/" + endpoint;
    }

    /**
     * A new RestTemplate is created for every Ray2 request, so no client state is shared between
     * calls.
     */
    private RestTemplate ray2RestTemplate() {
        RestTemplate restTemplate = new RestTemplate();
        restTemplate.setErrorHandler(new DefaultResponseErrorHandler() {
            @Override
            public boolean hasError(ClientHttpResponse response) throws IOException {
                // Reporting no errors makes 4xx and 5xx responses come back as normal bodies
                // instead of exceptions, so the Ray2 error JSON reaches addRay2Errors and its
                // messages reach the user.
                return false;
            }
        });
        return restTemplate;
    }

    private JsonNode requireRay2Response(JsonNode response) {
        // Both a Java null and a JSON null body count as empty, so later code can call path on the
        // node without null checks.
        if (response == null || response.isNull()) {
            throw new IllegalStateException("Ray2 returned an empty response");
        }
        return response;
    }

    /**
     * Blank counts the same as missing; for example, ("  ", "x") returns x, and two blank values
     * return null.
     */
    private String firstNonBlank(String first, String second) {
        if (first != null && !first.isBlank()) {
            return first;
        }
        if (second != null && !second.isBlank()) {
            return second;
        }
        return null;
    }

    private boolean addRay2Errors(JsonNode response, ApiResult apiResult) {
        // Returns false, adding nothing, unless the response has hasError set to true; a missing
        // or non-boolean flag counts as no error.
        if (response == null || !response.path("hasError").asBoolean(false)) {
            return false;
        }

        JsonNode messages = response.path("messages");
        // Only non-blank entries of a messages array are copied; a non-array messages field is
        // ignored.
        if (messages.isArray()) {
            messages.forEach(item -> {
                if (!item.asText().isBlank()) {
                    apiResult.addMessage(item.asText());
                }
            });
        }
        // The fallback runs when no message has been collected, which holds for a fresh ApiResult
        // with an empty or absent array. It uses the single message field, or the default text
        // when that field is blank or missing.
        if (apiResult.getMessages().isEmpty()) {
            String message = response.path("message").asText("Online license request failed");
            apiResult.addMessage(message.isBlank() ? "Online license request failed" : message);
        }
        return true;
    }

    private Map<String, Object> buildRay2RegistrationRequest(Map<String, Object> data) {
        ObjectMapper objectMapper = new ObjectMapper();
        // A missing attributes entry becomes an empty immutable map, so the field lookups below
        // fall back to the top-level request values.
        Map<String, Object> attributes = data.get("attributes") == null
                ? Map.of()
                : objectMapper.convertValue(data.get("attributes"), new TypeReference<Map<String, Object>>() {
                });

        Map<String, Object> request = new LinkedHashMap<>();
        Object serial = data.get("serial");
        // The serial is checked against its string form, so a blank string or whitespace-only
        // serial is rejected as well as a missing one.
        if (serial == null || serial.toString().isBlank()) {
            throw new IllegalArgumentException("Serial is required for Ray2 registration");
        }
        request.put("serial", serial);
        request.put("app_type", "cti");

        // Only these seven fields are forwarded; any other attributes or top-level keys are
        // dropped from the Ray2 request.
        for (String field : new String[]{
                "mobile_number", "f_name", "l_name", "company_name", "email", "phone_number", "address"
        }) {
            // A value inside attributes wins over a top-level value with the same name; for
            // example, attributes email x and top-level email y sends x. A key present in
            // attributes with a null value is skipped even if the top level has that field.
            Object value = attributes.getOrDefault(field, data.get(field));
            if (value != null && !value.toString().isBlank()) {
                request.put(field, value);
            }
        }
        return request;
    }

    private boolean hasRay2Token(JsonNode token) {
        if (token == null || token.isNull()) {
            return false;
        }
        // A text token counts only when it is non-blank; otherwise the token must be an object
        // with non-null body and signature, so numbers and arrays are rejected.
        if (token.isTextual()) {
            return !token.asText().isBlank();
        }
        return token.isObject()
                && token.hasNonNull("body")
                && token.hasNonNull("signature");
    }

    private void saveRay2LicenseToken(JsonNode tokenNode) throws IOException {
        String token = tokenNode.isTextual() ? tokenNode.asText() : tokenNode.toString();
        JsonNode wrappedToken = tokenNode;
        // A token sent as a JSON string holding an object is parsed first, so both a nested object
        // and its string form reach the same body and signature handling.
        if (tokenNode.isTextual() && token.trim().startsWith("{")) {
            wrappedToken = new ObjectMapper().readTree(token);
        }
        if (wrappedToken != null && wrappedToken.isObject()
                && wrappedToken.hasNonNull("body")
                && wrappedToken.hasNonNull("signature")) {
            // Joins the two parts with a dot; for example, body abc and signature xyz are written
            // as abc.xyz, while a plain text token is written unchanged.
            token = wrappedToken.path("body").asText()
                    + "."
                    + wrappedToken.path("signature").asText();
        }
        if (token.isBlank()) {
            throw new IllegalArgumentException("Ray2 returned an empty license token");
        }

        // CREATE with TRUNCATE_EXISTING replaces any existing license.lic entirely instead of
        // appending to it.
        Files.writeString(
                Path.of(GlobalTools.getBaseDir(), "license.lic"),
                token,
                StandardCharsets.UTF_8,
                StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING,
                StandardOpenOption.WRITE
        );
    }

    @PostMapping("/upload")
    public ResponseEntity<?> fileUpload(@RequestParam("file") MultipartFile file) {
        ApiResult apiResult = new ApiResult();
        String originalFilename = file.getOriginalFilename();
        try {
            // Uploads always land in the user-tmp folder of the temp directory, which is the only
            // place the /save handler will accept a file from.
            String sourcePath = GlobalTools.getTempDir() + "/user-tmp/";
            File uploadPath = new File(sourcePath);
            if (!uploadPath.isDirectory())
                uploadPath.mkdirs();
            // Files larger than 2097152 bytes, which is 2 MiB, are rejected before anything is
            // written to disk.
            if (file.getSize() > 2097152) {
                apiResult.setHasError(true);
                apiResult.addMessage("The file not correct");
                return ResponseEntity.ok(apiResult);
            }
            // The assert only runs when assertions are enabled; otherwise a null name causes a
            // NullPointerException in the next line, which the catch reports with its message.
            assert originalFilename != null;
            // Takes everything from the last dot, so a name with no dot makes substring throw and
            // the request fails through the catch block.
            String fileExtension = originalFilename.substring(originalFilename.lastIndexOf("."));
            if (!fileExtension.equalsIgnoreCase(".lic") && !fileExtension.equalsIgnoreCase(".cti")) {
                apiResult.setHasError(true);
                apiResult.addMessage("The file format must be lic or cti");
                return ResponseEntity.ok(apiResult);
            }
            // Every upload is stored under the fixed name license.lic, overwriting the previous
            // pending upload.
            file.transferTo(new File(sourcePath + "license.lic"));
            plineTools.plineLogger("Upload file in path: " + sourcePath + "license.lic");
            // The uploaded file is checked where it sits in the temp folder, so an invalid upload
            // never replaces the installed license.
            LicenseInformation lic = licenseService.checkLicense(GlobalTools.getTempDir() + "/user-tmp/license.lic");
            apiResult.addResult("info", lic);
            if (lic.isValid()) {
                // A valid license is moved into place at once, and the temp path is still returned
                // in filename below.
                GlobalTools.moveFileUsingStream(GlobalTools.getTempDir() + "/user-tmp/license.lic", GlobalTools.getBaseDir() + "/license.lic");
            }
            apiResult.addResult("filename", GlobalTools.getTempDir() + "/user-tmp/license.lic");
            apiResult.setHasError(false);
            return ResponseEntity.ok(apiResult);
        } catch (Exception e) {
            plineTools.plineLogger(e.getMessage());
            apiResult.setHasError(true);
            apiResult.addMessage(e.getMessage());
            // After a failed upload, the installed license in the base directory is checked again.
            licenseService.checkLicense();
            return ResponseEntity.ok(apiResult);
        }
    }

    @PostMapping("/save")
    public ResponseEntity<?> fileUpload(@RequestBody Map<String, String> lic) {
        ApiResult apiResult = new ApiResult();
        String filename = lic.get("filename");
        // The path check runs first and && skips the move when it fails, so only files under
        // user-tmp can be moved over the installed license.
        if (isUploadedLicensePath(filename)
                && GlobalTools.moveFileUsingStream(filename, GlobalTools.getBaseDir() + "/license.lic")) {
            apiResult.setHasError(false);
            apiResult.addResult("info", licenseService.checkLicense());
            // Files are generated only after a successful move and license check.
            fileGenerator.GenerateFiles();
        } else {
            apiResult.setHasError(true);
            apiResult.addMessage("An error has occurred. try again");
        }
        return ResponseEntity.ok(apiResult);
    }

    private boolean isUploadedLicensePath(String filename) {
        if (filename == null || filename.isBlank()) {
            return false;
        }
        try {
            // Normalizing removes .. segments, so a name like user-tmp/../x resolves outside the
            // base and is rejected; relative names resolve against the process working directory.
            Path base = Path.of(GlobalTools.getTempDir(), "user-tmp").toAbsolutePath().normalize();
            Path target = Path.of(filename).toAbsolutePath().normalize();
            // The base folder itself is refused; only entries strictly below it pass.
            return target.startsWith(base) && !target.equals(base);
        } catch (InvalidPathException ex) {
            return false;
        }
    }

    @PostMapping("/backup")
    public ResponseEntity<?> backup() {
        String downloadFolder = plineTools.getBackupPath();
        File base = new File(downloadFolder);
        if (!base.isDirectory()) {
            base.mkdirs();
        }
        // The timestamp in the name keeps manual backups from overwriting one another.
        DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyy-MM-dd_HH-mm-ss");
        LocalDateTime localDateTime = LocalDateTime.now();
        String name = "manual_backup_" + dateTimeFormatter.format(localDateTime);
        ApiResult apiResult = new ApiResult();
        // The zip path is the backup path with the name appended directly, so getBackupPath must
        // end with a separator.
        File f = new File(downloadFolder + name + ".zip");
        // A leftover zip of the same name is deleted first, so the check after databaseBackup only
        // succeeds if this run created the file.
        if (f.isFile()) {
            f.delete();
        }
        String db = GlobalTools.getDatabaseName(env.getProperty("spring.datasource.url"));
        String user = env.getProperty("spring.datasource.username");
        String pass = env.getProperty("spring.datasource.password");
        GlobalTools.databaseBackup(name, db, user, pass, downloadFolder);
        if (f.isFile()) {
            // When backups go to NAS storage, the client gets a query-string download link with
            // the file name encoded; otherwise it gets a direct path under /download/.
            apiResult.addResult("file", plineTools.isBackupOnNas()
                    ? "/download/backup?file=" + URLEncoder.encode(name + ".zip", StandardCharsets.UTF_8)
                    : "/download/" + name + ".zip");
            TblBackupHistory history = new TblBackupHistory();
            history.setFile(name + ".zip");
            // A history row is saved only when the zip exists.
            backupHistoryRepository.save(history);
            apiResult.setHasError(false);
        } else {
            apiResult.setHasError(true);
            apiResult.addMessage("Error in backup of database. try again");
        }
        return ResponseEntity.ok(apiResult);
    }

    @PostMapping("/restore")
    public ResponseEntity<?> restore(@RequestParam("file") MultipartFile file) {
        ApiResult apiResult = new ApiResult();
        try {
            // Only the file name suffix is checked, and a missing name throws from requireNonNull
            // and is reported as an error.
            if (!Objects.requireNonNull(file.getOriginalFilename()).toLowerCase().endsWith(".zip")) {
                throw new Exception("The file format must be .zip");
            }
            String tmpPath = GlobalTools.getTempDir() + File.separator;
            File tmpDir = new File(tmpPath);
            if (!tmpDir.exists()) tmpDir.mkdirs();
            // databaseRestore receives this base name without .zip, and the millisecond suffix
            // keeps consecutive uploads apart.
            String uniqueName = "restore_" + System.currentTimeMillis();
            File destFile = new File(tmpPath + uniqueName + ".zip");
            file.transferTo(destFile);
            // The handler returns right after starting this thread, so the client gets a success
            // reply before the restore, file generation and reboot have run.
            new Thread(() -> {
                try {
                    // The restore starts two seconds after the thread is started, while the
                    // request thread returns at once.
                    Thread.sleep(2000);
                    String db = GlobalTools.getDatabaseName(env.getProperty("spring.datasource.url"));
                    String user = env.getProperty("spring.datasource.username");
                    String pass = env.getProperty("spring.datasource.password");
                    GlobalTools.databaseRestore(uniqueName, db, user, pass);
                    fileGenerator.GenerateFiles();
                    // A reboot follows the restore and file generation; an exception in either
                    // step is only logged, and the reboot is then skipped.
                    plineTools.execLinuxCli("/usr/bin/sudo", new String[]{"/usr/sbin/shutdown", "-r", "now"}, true);
                } catch (Exception e) {
                    plineTools.plineLogger("Background Error: " + e.getMessage());
                }
            }).start();
            return ResponseEntity.ok(apiResult);
        } catch (Exception ex) {
            apiResult.setHasError(true);
            apiResult.addMessage(ex.getMessage());
        }
        return ResponseEntity.ok(apiResult);
    }

    @PostMapping("/update")
    public ResponseEntity<?> startUpdate(@RequestParam("file") MultipartFile file) {
        // Clearing first makes the log and its total count start from zero for this run, so
        // pollers of /update-logs do not see lines from an earlier update.
        logService.clearLogs();
        try {
            String uniqueName = "update-" + DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss").format(LocalDateTime.now()) + ".zip";
            // Only the file name is passed to update.sh, so the upload must go into /tmp.
            file.transferTo(new File( "/tmp/" + uniqueName));
            new Thread(() -> {
                try {
                    ProcessBuilder pb = new ProcessBuilder("/bin/bash", GlobalTools.getBaseDir() + "/tools/update.sh", uniqueName);
                    // Merging stderr into stdout lets one reader thread capture all script output
                    // in order.
                    pb.redirectErrorStream(true);
                    Process process = pb.start();
                    // A separate thread drains the script's output while this thread waits on
                    // waitFor, turning each line into a log entry.
                    Thread bufferPumper = new Thread(() -> {
                        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                            String line;
                            while ((line = reader.readLine()) != null) logService.addLog(line);
                        } catch (IOException ignored) {}
                    });
                    bufferPumper.start();
                    int exitCode = process.waitFor();
                    // Waits at most two seconds for the remaining output, so the exit code line is
                    // normally logged after the script's own lines without hanging on a stuck
                    // stream.
                    bufferPumper.join(2000);
                    logService.addLog("Update finished with exit code " + exitCode);
                } catch (Exception ex) {
                    logService.addLog("FATAL ERROR: " + ex.getMessage());
                }
            }).start();
            return ResponseEntity.ok(Map.of("message", "Update process started."));
        } catch (Exception e) {
            // Only a failure to save the upload reaches this 500 response; failures inside the
            // thread appear as FATAL ERROR log entries.
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(Map.of("error", e.getMessage()));
        }
    }

    @GetMapping("/update-logs")
    public ResponseEntity<?> getLogs(@RequestParam(name = "since" , defaultValue = "0") int since) {
        // Returns getLogsSince(since) together with getTotalLogCount; since defaults to 0 when the
        // parameter is omitted.
        return ResponseEntity.ok(Map.of(
                "logs", logService.getLogsSince(since),
                "total", logService.getTotalLogCount()
        ));
    }

    @PostMapping("/online-update")
    public ResponseEntity<?> onlineUpdate(@RequestBody Map<String, String> data) {
        String name = data.get("name");
        // Only a null name is rejected; the check runs before the logs are cleared, so a bad
        // request leaves the previous run's logs in place.
        if (name == null) return ResponseEntity.badRequest().body(Map.of("error", "Name required"));
        logService.clearLogs();
        new Thread(() -> {
            try {
                // The STEP:n/3 prefixes give pollers a progress marker for each phase.
                logService.addLog("STEP:1/3 - Downloading update file...");
                String uniqueName = "cti-last-" + System.currentTimeMillis() + ".zip";
                File dest = new File( "/tmp/" + uniqueName);

                // The name is URL-encoded into the query, and the download uses the legacy
                // licenseUrl whatever the license mode is.
                URI updateUri = URI.create(licenseUrl + "/cti/get-cti?name=" + URLEncoder.encode(name, StandardCharsets.UTF_8));
                try (BufferedInputStream in = new BufferedInputStream(updateUri.toURL().openStream());
                     FileOutputStream fos = new FileOutputStream(dest)) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) fos.write(buffer, 0, read);
                }

                logService.addLog("STEP:2/3 - Executing update script...");
                ProcessBuilder pb = new ProcessBuilder("/bin/bash", GlobalTools.getBaseDir() + "/tools/update.sh", uniqueName);
                pb.redirectErrorStream(true);
                Process process = pb.start();

                Thread bufferPumper = new Thread(() -> {
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                        String line;
                        while ((line = reader.readLine()) != null) logService.addLog(line);
                    } catch (IOException ignored) {}
                });
                bufferPumper.start();
                int exitCode = process.waitFor();
                bufferPumper.join(2000);
                logService.addLog("STEP:3/3 - Process finished with exit code " + exitCode);
            } catch (Exception e) {
                logService.addLog("FATAL ERROR: " + e.getMessage());
            }
        }).start();
        return ResponseEntity.ok(Map.of("message", "Online update process started."));
    }

    @PostMapping("/online-get-info")
    public ResponseEntity<?> onlineGetInfo() {
        ApiResult apiResult = new ApiResult();
        try {
            RestTemplate restTemplate = new RestTemplate();
            restTemplate.setErrorHandler(new ApiRequestErrorHandler());
            // Asks the server for update info with the fixed parameter version=0.
            String url = licenseUrl + "/cti/get-info?version=0";
            URI uri = new URI(url);
            ResponseEntity<CtiAppInfo> result = restTemplate.getForEntity(uri, CtiAppInfo.class);
            apiResult.setHasError(false);
            apiResult.addResult("info", result.getBody());
        } catch (Exception ex) {
            // Every failure, including bad responses, is shown to the user as a connectivity
            // problem.
            apiResult.addMessage("It is not possible to connect to the update repository server. Please make sure the server is connected to the Internet");
            System.out.println(ex.getMessage());
        }
        apiResult.setHasError(!apiResult.getMessages().isEmpty());
        return ResponseEntity.ok(apiResult);
    }


    @PostMapping("/url-available")
    public ResponseEntity<?> urlAvailable(@RequestBody Map<String, String> url) {
        ApiResult apiResult = new ApiResult();
        try {
            // Sends five pings, so the loss percentage can only be 0, 20, 40, 60, 80 or 100.
            String result = plineTools.execLinuxCli("/usr/bin/ping", new String[]{"-c", "5", url.get("url")}, true);
            String regex = "[0-9]+% packet loss";
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(result);
            apiResult.setHasError(false);
            if (matcher.find()) {
                String packetLoss = matcher.group(0);
                packetLoss = packetLoss.replace("packet loss", "").replace("%", "").trim();
                int loss = Integer.parseInt(packetLoss);
                // With five pings, 0 and 20 percent map to high, 40 and 60 to medium, and 80 to
                // low; 100 percent falls to the final branch as disconnected.
                if (loss >= 67 && loss <= 98) {
                    apiResult.addResult("status", "low");
                } else if (loss >= 34 && loss <= 66) {
                    apiResult.addResult("status", "medium");
                } else if (loss >= 0 && loss <= 33) {
                    apiResult.addResult("status", "high");
                } else {
                    apiResult.addResult("status", "disconnected");
                }
                apiResult.addResult("packetLoss", packetLoss + "%");
            } else {
                // When no loss line is found, the fixed value goes under the key result instead of
                // packetLoss.
                apiResult.addResult("result", "100%");
                apiResult.addResult("status", "disconnected");
            }
            String rttRegex = "rtt min/avg/max/mdev = ([0-9.]+)/([0-9.]+)/([0-9.]+)/([0-9.]+) ms";
            Pattern rttPattern = Pattern.compile(rttRegex);
            Matcher rttMatcher = rttPattern.matcher(result);
            if (rttMatcher.find()) {
                // Group 2 is the average of min/avg/max/mdev; for example, rtt min/avg/max/mdev =
                // 1.1/2.5/4.0/0.9 ms yields 2.5ms.
                apiResult.addResult("averageRTT", rttMatcher.group(2) + "ms");
            } else {
                apiResult.addResult("averageRTT", "Could not find RTT information");
            }
        } catch (Exception ex) {
            // Any failure sets hasError without adding a message, and the result map keeps
            // whatever was added before the failure.
            apiResult.setHasError(true);
        }
        return ResponseEntity.ok(apiResult);
    }

    @GetMapping("/ntp-check/{server}")
    public ResponseEntity<ApiResult> checkNtpServer(
            @PathVariable String server
    ) {
        ApiResult apiResult = new ApiResult();
        NTPUDPClient client = new NTPUDPClient();
        // Applies to each socket receive, so an unreachable server fails after about five seconds
        // and is reported by the catch block.
        client.setDefaultTimeout(5000); // 5 seconds timeout

        try {
            // Open a datagram socket for sending/receiving NTP packets
            client.open();

            // Resolve the NTP server hostname to an IP address
            InetAddress hostAddr = InetAddress.getByName(server);

            // Request the time from the NTP server
            TimeInfo timeInfo = client.getTime(hostAddr);

            // Process the response
            timeInfo.computeDetails(); // Computes offset and delay

            // Get the server's timestamp (when it transmitted the response)
            NtpV3Packet packet = timeInfo.getMessage();
            // getTime converts the NTP transmit timestamp into Java epoch milliseconds, which
            // Instant.ofEpochMilli below expects.
            long ntpTime = packet.getTransmitTimeStamp().getTime();

            // Adjust the server's transmit time by the clock offset.
            // Offset is the difference between the server's time and the local machine's time.
            long javaTime = ntpTime + timeInfo.getOffset();

            // Format the time as an ISO-8601 string
            String serverTime = Instant.ofEpochMilli(javaTime).toString();

            // Add details to the response
            apiResult.addResult("server", server);
            apiResult.addResult("serverTime", serverTime);
            apiResult.addResult("offsetMillis", timeInfo.getOffset()); // Time difference in ms
            apiResult.addResult("delayMillis", timeInfo.getDelay());   // Network round-trip delay in ms
            apiResult.addResult("stratum", packet.getStratum());       // Stratum level of the server
            apiResult.addResult("referenceId", packet.getReferenceIdString()); // Server reference identifier

        } catch (Exception ex) {
            apiResult.setHasError(true);
            apiResult.addMessage("NTP check failed: " + ex.getMessage());
            // The key reachable is only added on failure, so a successful response has no
            // reachable entry.
            apiResult.addResult("server", server);
            apiResult.addResult("reachable", false);
        } finally {
            // Close the socket
            client.close();
        }

        return ResponseEntity.ok(apiResult);
    }

    @GetMapping("/setting")
    public ResponseEntity<?> getAppSetting() {
        // Settings live in the row with id 1; when that row does not exist yet, an empty unsaved
        // TblAppSettings is returned instead of 404.
        return ResponseEntity.ok(appSettingsRepository.findById(1L).orElse(new TblAppSettings()));
    }

    @PostMapping("/setting")
    public ResponseEntity<?> appSetting(@RequestBody TblAppSettings appSettings) {
        ApiResult apiResult = new ApiResult();
        try {
            // Forcing id 1 makes every save overwrite the single settings row, whatever id the
            // client sent.
            appSettings.setId(1L);
            appSettingsRepository.save(appSettings);
            // Reloading after the save means the settings the rest of the application uses follow
            // the stored row; if saving fails, the reload is skipped.
            appSettingsService.reloadAppSettings();
        } catch (Exception ex) {
            apiResult.addMessage("An error has occurred. try again");
        }
        apiResult.setHasError(!apiResult.getMessages().isEmpty());
        return ResponseEntity.ok(apiResult);
    }

}
