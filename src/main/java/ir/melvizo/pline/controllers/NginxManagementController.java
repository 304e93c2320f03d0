/*
 * Exposes a REST API that edits the host's Nginx TLS certificate, the WebRTC transport between
 * browsers and Asterisk, and the RTP, ICE and TURN settings. Settings live as JSON files in a
 * state directory, and certificate text is staged in short-lived candidate files beside them. A
 * privileged helper is then run through sudo to apply each change. Asterisk's HTTP row in the
 * database and the WebRTC-marked SIP profiles are rewritten to match. Asterisk config files are
 * regenerated and its HTTP module is reloaded. Every write endpoint is synchronized, snapshots
 * state before changing it and rolls back on failure.
 */
package ir.melvizo.pline.controllers;

import com.fasterxml.jackson.databind.ObjectMapper;

import ir.melvizo.pline.enums.UserAccessAction;
import ir.melvizo.pline.models.TblHttp;
import ir.melvizo.pline.models.TblSipProfile;
import ir.melvizo.pline.models.TblSipProfileDetails;
import ir.melvizo.pline.models.plineUser.TblPlineUser;
import ir.melvizo.pline.plineServer.PlineTools;
import ir.melvizo.pline.plineServer.UserLogger;
import ir.melvizo.pline.plineServer.apiResult.ApiResult;
import ir.melvizo.pline.plineServer.fileGeneratorTools.File_Generator;
import ir.melvizo.pline.plineServer.tools.GlobalTools;
import ir.melvizo.pline.repositories.HttpRepository;
import ir.melvizo.pline.repositories.SipProfileDetailsRepository;
import ir.melvizo.pline.repositories.SipProfilesRepository;
import ir.melvizo.pline.repositories.plineUser.UserAccessRepository;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Base64;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

/**
 * Every handler returns HTTP 200 with an ApiResult whose hasError flag carries the outcome. The
 * exception is a ResponseStatusException from an access check, which is rethrown so the client
 * gets a real 401 or 403. The three write handlers are synchronized on the controller instance.
 * This keeps two requests from interleaving their snapshot, state-file and helper steps.
 */
@RestController
@CrossOrigin(value = "*", maxAge = 3600)
@RequestMapping("/nginx-management")
public class NginxManagementController {
    /**
     * Holds webrtc.json, host.json and the candidate files. Handlers create it on demand before
     * writing, so a fresh install needs no setup.
     */
    private static final Path STATE_DIR = Path.of(GlobalTools.getBaseDir(), "nginx-management");
    private static final Path WEBRTC_FILE = STATE_DIR.resolve("webrtc.json");
    private static final Path HOST_FILE = STATE_DIR.resolve("host.json");
    /**
     * Candidate files exist only while a request runs. They are written just before the helper is
     * invoked and deleted in that handler's finally block, whether it succeeds or fails.
     */
    private static final Path CANDIDATE_CERT = STATE_DIR.resolve("ssl-fullchain.candidate");
    private static final Path CANDIDATE_KEY = STATE_DIR.resolve("ssl-private-key.candidate");
    private static final Path CANDIDATE_HOST = STATE_DIR.resolve("host.candidate.json");
    private static final Path CANDIDATE_DTLS_CERT = STATE_DIR.resolve("dtls-fullchain.candidate");
    private static final Path CANDIDATE_DTLS_KEY = STATE_DIR.resolve("dtls-private-key.candidate");
    /**
     * Accepts the catch-all "_", a bracketed IPv6 literal, a dotted DNS name whose labels are 1 to
     * 63 characters and neither start nor end with a hyphen, or a dotted quad. Callers use
     * matches(), so the whole string must fit one branch. For example, "pbx.example.org" and
     * "[fe80::1]" pass, while "-bad.example" and a bare "fe80::1" fail.
     */
    private static final Pattern HOST_PATTERN = Pattern.compile(
            "(?:_|\\[[0-9A-Fa-f:]+\\]|[A-Za-z0-9](?:[A-Za-z0-9-]{0,61}[A-Za-z0-9])?(?:\\.[A-Za-z0-9](?:[A-Za-z0-9-]{0,61}[A-Za-z0-9])?)*|(?:[0-9]{1,3}\\.){3}[0-9]{1,3})");
    /**
     * A coarse character screen only: hex digits, colons and dots, with an optional "/nn" suffix.
     * isIpLiteral rejects the suffix afterwards and leaves the real parsing to InetAddress.
     */
    private static final Pattern IP_LITERAL_PATTERN = Pattern.compile("[0-9A-Fa-f:.]+(?:/[0-9]{1,3})?");
    /**
     * One mapper instance is shared by all requests. It reads and writes WebRtcState and
     * HostSettings as JSON and parses the helper's read-ssl output.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();
    private final UserLogger userLogger;
    private final UserAccessRepository userAccessRepository;
    private final HttpRepository httpRepository;
    private final SipProfilesRepository sipProfilesRepository;
    private final SipProfileDetailsRepository sipProfileDetailsRepository;
    private final File_Generator fileGenerator;
    private final PlineTools plineTools;

    public NginxManagementController(UserLogger userLogger, UserAccessRepository userAccessRepository,
                                     HttpRepository httpRepository, SipProfilesRepository sipProfilesRepository,
                                     SipProfileDetailsRepository sipProfileDetailsRepository,
                                     File_Generator fileGenerator, PlineTools plineTools) {
        this.userLogger = userLogger;
        this.userAccessRepository = userAccessRepository;
        this.httpRepository = httpRepository;
        this.sipProfilesRepository = sipProfilesRepository;
        this.sipProfileDetailsRepository = sipProfileDetailsRepository;
        this.fileGenerator = fileGenerator;
        this.plineTools = plineTools;
    }

    /**
     * Read-only snapshot for the settings page. Creating STATE_DIR first lets the later reads fall
     * back to defaults on a fresh install instead of failing. Any read failure, such as the helper
     * exiting non-zero in readSslContents, turns the whole response into an error.
     */
    @GetMapping
    public ResponseEntity<ApiResult> getConfiguration(HttpSession session) {
        ApiResult result = new ApiResult();
        try {
            requireAccess(session, UserAccessAction.Read);
            Files.createDirectories(STATE_DIR);
            result.addResult("ssl", readCertificateInfo());
            result.addResult("sslContents", readSslContents());
            result.addResult("host", readHostSettings());
            result.addResult("webrtc", readWebRtcConfiguration());
            result.addResult("rtp", readRtpConfiguration());
            // A fixed list that marks the "webrtc" and "host-ssl" entries as locked. Nothing else
            // in this class reads these ids.
            result.addResult("baseConfigurations", List.of(Map.of("id", "webrtc", "locked", true), Map.of("id", "host-ssl", "locked", true)));
            result.setHasError(false);
        } catch (Exception e) {
            // Access failures must escape the catch, or they would be reported as an ordinary
            // ApiResult error with status 200.
            if (e instanceof ResponseStatusException rse) throw rse;
            result.setHasError(true);
            result.addMessage(safeMessage(e));
        }
        return ResponseEntity.ok(result);
    }

    /**
     * Produces a throwaway self-signed certificate and key and returns their PEM text to the
     * caller. Nothing is installed here; the client is expected to submit the pair through POST
     * /ssl to apply it.
     */
    @PostMapping("/ssl/generate")
    public ResponseEntity<ApiResult> generateLocalSsl(HttpSession session, @RequestBody SelfSignedSslRequest request) {
        ApiResult result = new ApiResult();
        try {
            requireAccess(session, UserAccessAction.Update);
            if (request == null) throw new IllegalArgumentException("A server name is required");
            String serverName = trimToEmpty(request.serverName);
            validateHostName(serverName);
            // HOST_PATTERN allows "_", so validateHostName alone would accept it. The catch-all
            // name cannot appear in a certificate subject, so it is refused explicitly here.
            if ("_".equals(serverName)) throw new IllegalArgumentException("Enter a server name before generating a local SSL certificate");
            result.addResult("certificate", generateSelfSignedCertificate(serverName));
            result.setHasError(false);
            userLogger.addLog("Generated a local self-signed SSL certificate for " + serverName);
        } catch (Exception e) {
            if (e instanceof ResponseStatusException rse) throw rse;
            result.setHasError(true);
            result.addMessage(safeMessage(e));
            userLogger.addLog("Failed to generate a local SSL certificate: " + safeMessage(e));
        }
        return ResponseEntity.ok(result);
    }

    /**
     * Installs a pasted certificate, key and host settings through the helper's apply-ssl
     * operation. The null and blank checks come first, so later trim() calls cannot hit a null.
     */
    @PostMapping("/ssl")
    public synchronized ResponseEntity<ApiResult> applySsl(HttpSession session, @RequestBody SslRequest request) {
        ApiResult result = new ApiResult();
        try {
            requireAccess(session, UserAccessAction.Update);
            if (request == null || request.fullchain == null || request.privateKey == null || request.fullchain.isBlank() || request.privateKey.isBlank()) {
                throw new IllegalArgumentException("Fullchain and private key are required");
            }
            // Runs before the PEM check, so a bad server name or port pair is reported ahead of
            // bad certificate text. A null serverName fails here rather than at the trim() further
            // down.
            validateHostSettings(request.serverName, request.httpPort, request.httpsPort);
            // A substring check only. The key may be any "-----BEGIN ... PRIVATE KEY-----" block,
            // such as PKCS#8 or RSA. Whether the key matches the certificate is not checked in
            // this class.
            if (!request.fullchain.contains("-----BEGIN CERTIFICATE-----") || !request.privateKey.contains("-----BEGIN ") || !request.privateKey.contains("PRIVATE KEY-----")) {
                throw new IllegalArgumentException("Paste PEM-formatted fullchain and private key");
            }
            Files.createDirectories(STATE_DIR);
            // trim() plus one trailing newline normalises pasted text. For example, "  -----BEGIN
            // CERTIFICATE-----...\n\n" is stored as "-----BEGIN CERTIFICATE-----...\n".
            // writePrivate creates each file owner-read/write only.
            writePrivate(CANDIDATE_CERT, request.fullchain.trim() + "\n");
            writePrivate(CANDIDATE_KEY, request.privateKey.trim() + "\n");
            HostSettings host = new HostSettings(request.serverName.trim(), request.httpPort, request.httpsPort);
            host.redirectHttpToHttps = request.redirectHttpToHttps;
            // The candidate host file carries the name, the ports and the redirect flag, all in
            // HostSettings JSON. This class never writes host.json itself, yet readHostSettings
            // later reads it back for the response.
            writePrivate(CANDIDATE_HOST, objectMapper.writeValueAsString(host) + "\n");
            runManager("apply-ssl");
            // In direct mode Asterisk terminates TLS itself with the WebRTC key files. The WebRTC
            // apply step, config regeneration and HTTP reload are therefore repeated after the
            // host certificate changes. In proxy mode only Nginx needs the new certificate.
            WebRtcState webRtcState = readWebRtcState();
            if ("direct".equals(webRtcState.mode)) {
                runManager("apply-webrtc");
                fileGenerator.GenerateFiles();
                plineTools.execAsteriskCli("http reload", true);
            }
            result.addResult("ssl", readCertificateInfo());
            result.addResult("host", readHostSettings());
            result.setHasError(false);
            userLogger.addLog("Updated the host TLS certificate through Nginx settings");
        } catch (Exception e) {
            if (e instanceof ResponseStatusException rse) throw rse;
            result.setHasError(true);
            result.addMessage(safeMessage(e));
            userLogger.addLog("Failed to update the host TLS certificate: " + safeMessage(e));
        } finally {
            try { Files.deleteIfExists(CANDIDATE_CERT); } catch (Exception ignored) {}
            try { Files.deleteIfExists(CANDIDATE_KEY); } catch (Exception ignored) {}
            try { Files.deleteIfExists(CANDIDATE_HOST); } catch (Exception ignored) {}
        }
        return ResponseEntity.ok(result);
    }

    /**
     * Switches WebRTC between "proxy" (Nginx in front of Asterisk's plain HTTP port) and "direct"
     * (Asterisk's own TLS listener), and picks auto or custom DTLS certificates. It touches four
     * places: webrtc.json, the helper, Asterisk's HTTP row and the SIP profiles. Each is restored
     * in the catch block if a later step throws.
     */
    @PostMapping("/webrtc")
    public synchronized ResponseEntity<ApiResult> saveWebRtc(HttpSession session, HttpServletRequest servletRequest, @RequestBody WebRtcRequest request) {
        ApiResult result = new ApiResult();
        byte[] previousState = null;
        boolean stateExisted = false;
        TblHttp http = null;
        boolean oldTlsEnabled = false;
        // Placeholder defaults for the rollback snapshot, matching WebRtcState's defaults. They
        // are only used once httpSnapshotTaken is true, after the real values have been read.
        int oldTlsPort = 3034;
        String oldTlsCert = "";
        String oldTlsKey = "";
        boolean httpSnapshotTaken = false;
        WebRtcState previous = null;
        try {
            requireAccess(session, UserAccessAction.Update);
            if (request == null || !Set.of("proxy", "direct").contains(request.mode)
                                || !Set.of("auto", "custom").contains(request.dtlsMode)) {
                throw new IllegalArgumentException("Choose a valid WebRTC connection and DTLS certificate mode");
            }
            if ("custom".equals(request.dtlsMode)
                    && (request.dtlsFullchain == null || request.dtlsPrivateKey == null
                    || request.dtlsFullchain.isBlank() || request.dtlsPrivateKey.isBlank())) {
                throw new IllegalArgumentException("A DTLS certificate and matching private key are required");
            }
            // The first enabled HTTP row is the only one this handler edits and later saves.
            // Without it, or with it disabled, nothing has been changed yet, so the catch block
            // has no HTTP row to restore.
            http = httpRepository.getFirstByEnable()
                    .orElseThrow(() -> new IllegalStateException("Asterisk HTTP settings are not configured"));
            if (!http.isEnabled()) {
                throw new IllegalStateException("Enable the Asterisk HTTP server before configuring WebRTC");
            }
            // Both stored ports are copied into the new state as httpPort and tlsPort. An
            // out-of-range value would otherwise be passed on to the helper.
            if (http.getBindPort() < 1 || http.getBindPort() > 65535
                    || http.getTlsBindPort() < 1 || http.getTlsBindPort() > 65535) {
                throw new IllegalStateException("Asterisk HTTP port settings are invalid");
            }

            // Snapshot before any mutation. previous holds the parsed or derived state,
            // previousState the exact file bytes if the file exists, and old* the HTTP row's TLS
            // fields. httpSnapshotTaken goes true only after all four TLS fields are captured, so
            // a partial snapshot is never restored.
            previous = readWebRtcState();
            stateExisted = Files.exists(WEBRTC_FILE);
            if (stateExisted) previousState = Files.readAllBytes(WEBRTC_FILE);
            oldTlsEnabled = http.isTlsEnable();
            oldTlsPort = http.getTlsBindPort();
            oldTlsCert = Objects.toString(http.getTlsCertFile(), "");
            oldTlsKey = Objects.toString(http.getTlsPrivateKey(), "");
            httpSnapshotTaken = true;

            WebRtcState next = new WebRtcState();
            next.mode = request.mode;
            next.dtlsMode = request.dtlsMode;
            if (request.port < 1 || request.port > 65535) {
                throw new IllegalArgumentException("WebRTC port must be between 1 and 65535");
            }
            String webRtcServerName = trimToEmpty(request.serverName);
            // Only direct mode borrows a name. If the request names no server, the host the
            // browser used to reach this GUI is taken. An unbracketed IPv6 such as "fe80::1"
            // becomes "[fe80::1]" so it matches HOST_PATTERN and can sit in a URL.
            if ("direct".equals(request.mode) && isUnconfiguredServerName(webRtcServerName)) {
                // Keep explicit values intact. Direct mode defaults to the
                // server address that this GUI connection actually reached.
                webRtcServerName = servletRequest.getServerName();
                if (webRtcServerName != null && webRtcServerName.contains(":")
                        && !webRtcServerName.startsWith("[")) {
                    webRtcServerName = "[" + webRtcServerName + "]";
                }
                // If the request host is also unusable, the host.json name is used. That name may
                // itself be "_", which validateHostName still accepts.
                if (isUnconfiguredServerName(webRtcServerName)) {
                    webRtcServerName = readHostSettings().serverName;
                }
            }
            validateHostName(webRtcServerName);
            next.serverName = webRtcServerName.trim();
            next.port = request.port;
            // The RTP, ICE and TURN fields are carried over unchanged from the previous state.
            // This handler changes only the transport, name, port and DTLS mode; those other
            // fields belong to saveRtpSettings.
            next.rtpStart = previous.rtpStart;
            next.rtpEnd = previous.rtpEnd;
            next.iceEnabled = true;
            next.stunHost = previous.stunHost;
            next.stunPort = previous.stunPort;
            next.clientStunHost = previous.clientStunHost;
            next.clientStunPort = previous.clientStunPort;
            next.iceHostCandidates = previous.iceHostCandidates;
            next.includeLocalIceCandidates = previous.includeLocalIceCandidates;
            next.turnEnabled = previous.turnEnabled;
            next.turnHost = previous.turnHost;
            next.turnPort = previous.turnPort;
            next.turnTlsPort = previous.turnTlsPort;
            next.turnUdpEnabled = previous.turnUdpEnabled;
            next.turnTcpEnabled = previous.turnTcpEnabled;
            next.turnTlsEnabled = previous.turnTlsEnabled;
            next.turnRelayStart = previous.turnRelayStart;
            next.turnRelayEnd = previous.turnRelayEnd;
            next.turnRealm = previous.turnRealm;
            next.turnInternalIp = previous.turnInternalIp;
            next.turnExternalIp = previous.turnExternalIp;
            next.turnTlsCertPath = previous.turnTlsCertPath;
            next.turnTlsPrivateKeyPath = previous.turnTlsPrivateKeyPath;
            next.turnCredentialTtlSeconds = previous.turnCredentialTtlSeconds;
            next.turnSharedSecret = previous.turnSharedSecret;
            next.httpPort = http.getBindPort();
            next.tlsPort = http.getTlsBindPort();
            // Turns Asterisk's HTTP bind address into the target Nginx forwards to. A wildcard
            // bind becomes a loopback address.
            next.upstreamHost = normalizeLoopbackTarget(http.getBindAddr());
            // When the previous mode was already direct, the HTTP row already holds the
            // direct-mode TLS values. The saved pre-direct originals are carried forward instead
            // of being overwritten. For example, originals of TLS off on 3034 survive a
            // direct-to-direct port change from 8089 to 8443.
            next.originalTlsEnabled = previous.mode.equals("direct") ? previous.originalTlsEnabled : oldTlsEnabled;
            next.originalTlsCert = previous.mode.equals("direct") ? previous.originalTlsCert : oldTlsCert;
            next.originalTlsKey = previous.mode.equals("direct") ? previous.originalTlsKey : oldTlsKey;
            next.originalTlsPort = previous.mode.equals("direct") ? previous.originalTlsPort : oldTlsPort;
            // Direct mode takes over Asterisk's TLS listener. It moves the listener to the
            // requested port and points it at fixed file names under the Asterisk keys/ directory.
            // The new state's tlsPort is updated to match.
            if ("direct".equals(request.mode)) {
                String keys = plineTools.getAsteriskConfigPath() + "keys/";
                http.setTlsEnable(true);
                http.setTlsBindPort(request.port);
                next.tlsPort = request.port;
                http.setTlsCertFile(keys + "vendor-webrtc-fullchain.pem");
                http.setTlsPrivateKey(keys + "vendor-webrtc-privkey.pem");
            } else if ("direct".equals(previous.mode)) {
                // Leaving direct mode restores the TLS settings saved before it was enabled.
                http.setTlsEnable(previous.originalTlsEnabled);
                http.setTlsBindPort(previous.originalTlsPort);
                http.setTlsCertFile(previous.originalTlsCert);
                http.setTlsPrivateKey(previous.originalTlsKey);
            }

            // Custom DTLS PEM text gets the same substring check as the host certificate. It is
            // staged as candidates for the apply-webrtc step, and the finally block deletes those
            // candidates on every path.
            if ("custom".equals(request.dtlsMode)) {
                if (!request.dtlsFullchain.contains("-----BEGIN CERTIFICATE-----")
                        || !request.dtlsPrivateKey.contains("-----BEGIN ")
                        || !request.dtlsPrivateKey.contains("PRIVATE KEY-----")) {
                    throw new IllegalArgumentException("Paste PEM-formatted DTLS certificate and private key");
                }
                writePrivate(CANDIDATE_DTLS_CERT, request.dtlsFullchain.trim() + "\n");
                writePrivate(CANDIDATE_DTLS_KEY, request.dtlsPrivateKey.trim() + "\n");
            }

            Files.createDirectories(STATE_DIR);
            // State is written and applied by the helper before the HTTP row is saved. Then the
            // SIP profiles are updated and the Asterisk files are regenerated. The HTTP reload
            // comes last, so Asterisk loads the new TLS settings only after everything else has
            // succeeded.
            writePrivate(WEBRTC_FILE, objectMapper.writeValueAsString(next) + "\n");
            runManager("apply-webrtc");
            httpRepository.save(http);
            updateWebRtcProfiles(request.mode, request.dtlsMode);
            // GenerateFiles reports failure by returning false. Turning that into an exception
            // sends control into the rollback below.
            if (!fileGenerator.GenerateFiles()) {
                throw new IllegalStateException("Could not apply WebRTC settings. Check Asterisk configuration permissions and logs.");
            }
            plineTools.execAsteriskCli("http reload", true);
            result.addResult("webrtc", readWebRtcConfiguration());
            result.setHasError(false);
            userLogger.addLog("Updated Asterisk WebRTC transport and DTLS settings");
        } catch (Exception e) {
            if (e instanceof ResponseStatusException rse) throw rse;
            // Restore the previous Asterisk HTTP TLS settings and WebRTC state,
            // then let the Nginx manager apply that state again.
            if (http != null && httpSnapshotTaken) {
                try {
                    http.setTlsEnable(oldTlsEnabled);
                    http.setTlsBindPort(oldTlsPort);
                    http.setTlsCertFile(oldTlsCert);
                    http.setTlsPrivateKey(oldTlsKey);
                    httpRepository.save(http);
                } catch (Exception ignored) {}
            }
            try {
                // Existing state is restored byte-for-byte. When no file existed, the derived
                // defaults are written only long enough for apply-webrtc to reapply them, and the
                // file is then deleted so the install again reads as not applied. A failure before
                // the snapshot changed nothing, so the helper is not run. Rollback errors are
                // ignored, so the caller sees the original failure.
                if (previousState != null) {
                    Files.write(WEBRTC_FILE, previousState);
                } else if (previous != null) {
                    writePrivate(WEBRTC_FILE, objectMapper.writeValueAsString(previous) + "\n");
                }
                if (previous != null) runManager("apply-webrtc");
                if (previous != null && !stateExisted) Files.deleteIfExists(WEBRTC_FILE);
            } catch (Exception ignored) {
            }
            result.setHasError(true);
            result.addMessage(safeMessage(e));
            userLogger.addLog("Failed to update Asterisk WebRTC settings: " + safeMessage(e));
        } finally {
            try { Files.deleteIfExists(CANDIDATE_DTLS_CERT); } catch (Exception ignored) {}
            try { Files.deleteIfExists(CANDIDATE_DTLS_KEY); } catch (Exception ignored) {}
        }
        return ResponseEntity.ok(result);
    }

    /**
     * Saves RTP ports, Asterisk STUN or static ICE mappings, the browser STUN server and TURN
     * relay settings into webrtc.json, then regenerates Asterisk's files. The helper is not run
     * here. The transport fields in the state file are left as they are.
     */
    @PostMapping("/rtp")
    public synchronized ResponseEntity<ApiResult> saveRtpSettings(HttpSession session, @RequestBody RtpSettingsRequest request) {
        ApiResult result = new ApiResult();
        WebRtcState previous = null;
        byte[] previousState = null;
        boolean stateExisted = false;
        boolean stateSnapshotTaken = false;
        try {
            requireAccess(session, UserAccessAction.Update);
            if (request == null) {
                throw new IllegalArgumentException("RTP settings are required");
            }
            validateRtpSettings(request.rtpStart, request.rtpEnd, request.stunHost, request.stunPort, request.clientStunHost, request.clientStunPort, request.iceHostCandidates);
            previous = readWebRtcState();
            stateExisted = Files.isRegularFile(WEBRTC_FILE);
            if (stateExisted) previousState = Files.readAllBytes(WEBRTC_FILE);
            stateSnapshotTaken = true;
            // A blank secret with TURN enabled keeps the stored one, so the UI can resubmit
            // without retyping it. Disabling TURN clears the secret. Validation below then checks
            // the value actually kept, which must be 32 to 256 characters.
            request.turnSharedSecret = request.turnEnabled
                    ? (!trimToEmpty(request.turnSharedSecret).isBlank() ? request.turnSharedSecret.trim() : trimToEmpty(previous.turnSharedSecret))
                    : "";
            validateTurnSettings(request);
            // next is the same object as previous, so previous is overwritten in place. Rollback
            // therefore depends only on the previousState bytes and the stateExisted flag, not on
            // this object.
            WebRtcState next = previous;
            next.rtpStart = request.rtpStart;
            next.rtpEnd = request.rtpEnd;
            next.iceEnabled = true;
            next.stunHost = trimToEmpty(request.stunHost);
            next.stunPort = request.stunPort;
            next.clientStunHost = trimToEmpty(request.clientStunHost);
            next.clientStunPort = request.clientStunPort;
            next.iceHostCandidates = parseIceHostCandidates(request.iceHostCandidates);
            next.includeLocalIceCandidates = request.includeLocalIceCandidates;
            next.turnEnabled = request.turnEnabled;
            next.turnHost = trimToEmpty(request.turnHost);
            next.turnPort = request.turnPort;
            next.turnTlsPort = request.turnTlsPort;
            next.turnUdpEnabled = request.turnUdpEnabled;
            next.turnTcpEnabled = request.turnTcpEnabled;
            next.turnTlsEnabled = request.turnTlsEnabled;
            next.turnRelayStart = request.turnRelayStart;
            next.turnRelayEnd = request.turnRelayEnd;
            // An empty realm defaults to the TURN host. For example, host "turn.example.org" with
            // no realm gives realm "turn.example.org".
            next.turnRealm = trimToEmpty(request.turnRealm).isBlank() ? next.turnHost : request.turnRealm.trim();
            next.turnInternalIp = trimToEmpty(request.turnInternalIp);
            next.turnExternalIp = trimToEmpty(request.turnExternalIp);
            next.turnTlsCertPath = trimToEmpty(request.turnTlsCertPath);
            next.turnTlsPrivateKeyPath = trimToEmpty(request.turnTlsPrivateKeyPath);
            next.turnCredentialTtlSeconds = request.turnCredentialTtlSeconds;
            next.turnSharedSecret = request.turnSharedSecret;
            Files.createDirectories(STATE_DIR);
            writePrivate(WEBRTC_FILE, objectMapper.writeValueAsString(next) + "\n");
            if (!fileGenerator.GenerateFiles()) {
                throw new IllegalStateException("Could not apply RTP settings. Check Asterisk configuration permissions and logs.");
            }
            result.addResult("rtp", readRtpConfiguration());
            result.setHasError(false);
            userLogger.addLog("Updated Asterisk RTP, ICE, and TURN client settings");
        } catch (Exception e) {
            if (e instanceof ResponseStatusException rse) throw rse;
            // Only after a snapshot is taken: the old bytes are restored, or a file this request
            // created is deleted, and the files are regenerated from that state. Failures during
            // rollback are swallowed.
            if (stateSnapshotTaken) {
                try {
                    if (stateExisted && previousState != null) {
                        Files.write(WEBRTC_FILE, previousState);
                    } else if (!stateExisted) {
                        Files.deleteIfExists(WEBRTC_FILE);
                    }
                    fileGenerator.GenerateFiles();
                } catch (Exception ignored) {}
            }
            result.setHasError(true);
            result.addMessage(safeMessage(e));
            userLogger.addLog("Failed to update Asterisk RTP, ICE, and TURN client settings: " + safeMessage(e));
        }
        return ResponseEntity.ok(result);
    }

    /**
     * Builds a browser client's connection bundle: the signalling URL, a time-limited TURN
     * credential and an ICE server list. It uses the SIP-user read permission instead of this
     * page's own access check.
     */
    @GetMapping("/client-settings")
    public ResponseEntity<ApiResult> getClientSettings(HttpSession session, HttpServletRequest servletRequest,
                                                       @RequestParam String username) {
        ApiResult result = new ApiResult();
        try {
            requireSipUserRead(session);
            // The username is embedded in the TURN username, so it is limited to 1 to 64
            // characters from letters, digits, underscore, dot and hyphen.
            if (username == null || !username.matches("[A-Za-z0-9_.-]{1,64}")) {
                throw new IllegalArgumentException("SIP username is invalid");
            }
            if (!Files.isRegularFile(WEBRTC_FILE)) {
                throw new IllegalStateException("Save the WebRTC transport settings before generating a client QR code");
            }
            WebRtcState state = readWebRtcState();
            // A configured name wins. "_" or blank falls back to the host the browser used for
            // this request.
            String host = !"_".equals(state.serverName) && !state.serverName.isBlank()
                    ? state.serverName : servletRequest.getServerName();
            String path = "proxy".equals(state.mode) ? "/asterisk-ws" : "/ws";
            String signalingUrl = "wss://" + host + (state.port == 443 ? "" : ":" + state.port) + path;
            // Default for TURN disabled: no URLs, empty credentials and an expiresAt of 0.
            Map<String, Object> turn = Map.of("urls", List.of(), "username", "", "credential", "", "expiresAt", 0L);
            if (state.turnEnabled) {
                // Time-limited credentials: the username is "expiry:user" and the password is
                // Base64 of HMAC-SHA1 over that username, keyed with the shared secret. For
                // example, a clock of 1,700,000,000 s and a TTL of 3600 give the username
                // "1700003600:alice".
                long expiresAt = (System.currentTimeMillis() / 1000L) + state.turnCredentialTtlSeconds;
                String turnUsername = expiresAt + ":" + username;
                String credential = createTurnCredential(turnUsername, state.turnSharedSecret);
                turn = Map.of("urls", buildTurnUrls(state), "username", turnUsername,
                        "credential", credential, "expiresAt", expiresAt);
            }
            List<Map<String, Object>> iceServers = new ArrayList<>();
            // The browser gets the client STUN host, not the one Asterisk uses. An empty client
            // host adds no STUN entry.
            if (!state.clientStunHost.isBlank()) {
                iceServers.add(Map.of("urls", "stun:" + formatIceServerHost(state.clientStunHost)
                        + ":" + state.clientStunPort));
            }
            if (state.turnEnabled) {
                iceServers.add(Map.of("urls", buildTurnUrls(state), "username", turn.get("username"),
                        "credential", turn.get("credential")));
            }
            result.addResult("signalingUrl", signalingUrl);
            result.addResult("turn", turn);
            result.addResult("iceServers", iceServers);
            result.setHasError(false);
        } catch (Exception e) {
            if (e instanceof ResponseStatusException rse) throw rse;
            result.setHasError(true);
            result.addMessage(safeMessage(e));
        }
        return ResponseEntity.ok(result);
    }

    /**
     * Flattens the state for display. "applied" reports only whether webrtc.json exists, since an
     * absent file still yields derived defaults. The TURN secret is never returned, only whether
     * one is set. Unlike getClientSettings, these URLs always include the port, even 443.
     */
    private Map<String, Object> readWebRtcConfiguration() throws Exception {
        WebRtcState state = readWebRtcState();
        Map<String, Object> configuration = new HashMap<>();
        configuration.put("mode", state.mode);
        configuration.put("dtlsMode", state.dtlsMode);
        configuration.put("serverName", state.serverName);
        configuration.put("port", state.port);
        configuration.put("applied", Files.exists(WEBRTC_FILE));
        configuration.put("httpPort", state.httpPort);
        configuration.put("tlsPort", state.tlsPort);
        configuration.put("proxyUrl", "wss://" + state.serverName + ":" + state.port + "/asterisk-ws");
        configuration.put("directUrl", "wss://" + state.serverName + ":" + state.port + "/ws");
        configuration.put("upstreamHost", state.upstreamHost);
        configuration.put("rtpStart", state.rtpStart);
        configuration.put("rtpEnd", state.rtpEnd);
        configuration.put("iceEnabled", state.iceEnabled);
        configuration.put("stunHost", state.stunHost);
        configuration.put("stunPort", state.stunPort);
        configuration.put("clientStunHost", state.clientStunHost);
        configuration.put("clientStunPort", state.clientStunPort);
        configuration.put("iceHostCandidates", state.iceHostCandidates);
        configuration.put("includeLocalIceCandidates", state.includeLocalIceCandidates);
        configuration.put("turnEnabled", state.turnEnabled);
        configuration.put("turnHost", state.turnHost);
        configuration.put("turnPort", state.turnPort);
        configuration.put("turnTlsPort", state.turnTlsPort);
        configuration.put("turnUdpEnabled", state.turnUdpEnabled);
        configuration.put("turnTcpEnabled", state.turnTcpEnabled);
        configuration.put("turnTlsEnabled", state.turnTlsEnabled);
        configuration.put("turnRelayStart", state.turnRelayStart);
        configuration.put("turnRelayEnd", state.turnRelayEnd);
        configuration.put("turnRealm", state.turnRealm);
        configuration.put("turnInternalIp", state.turnInternalIp);
        configuration.put("turnExternalIp", state.turnExternalIp);
        configuration.put("turnTlsCertPath", state.turnTlsCertPath);
        configuration.put("turnTlsPrivateKeyPath", state.turnTlsPrivateKeyPath);
        configuration.put("turnCredentialTtlSeconds", state.turnCredentialTtlSeconds);
        configuration.put("turnSecretConfigured", !trimToEmpty(state.turnSharedSecret).isBlank());
        // Adds a summary of the enabled Asterisk HTTP row, or {enabled: false} when there is none.
        configuration.put("http", httpRepository.getFirstByEnable()
                .map(value -> Map.of("enabled", value.isEnabled(), "bindAddress", Objects.toString(value.getBindAddr(), ""),
                        "httpPort", value.getBindPort(), "tlsEnabled", value.isTlsEnable(),
                        "tlsBindAddress", Objects.toString(value.getTlsBindAddr(), ""), "tlsPort", value.getTlsBindPort()))
                .orElse(Map.of("enabled", false)));
        return configuration;
    }

    /**
     * The RTP, ICE and TURN subset of the state, shown separately on the settings page. It also
     * hides the secret behind a boolean.
     */
    private Map<String, Object> readRtpConfiguration() throws Exception {
        WebRtcState state = readWebRtcState();
        Map<String, Object> configuration = new HashMap<>();
        configuration.put("rtpStart", state.rtpStart);
        configuration.put("rtpEnd", state.rtpEnd);
        configuration.put("iceEnabled", state.iceEnabled);
        configuration.put("stunHost", state.stunHost);
        configuration.put("stunPort", state.stunPort);
        configuration.put("clientStunHost", state.clientStunHost);
        configuration.put("clientStunPort", state.clientStunPort);
        configuration.put("iceHostCandidates", state.iceHostCandidates);
        configuration.put("includeLocalIceCandidates", state.includeLocalIceCandidates);
        configuration.put("turnEnabled", state.turnEnabled);
        configuration.put("turnHost", state.turnHost);
        configuration.put("turnPort", state.turnPort);
        configuration.put("turnTlsPort", state.turnTlsPort);
        configuration.put("turnUdpEnabled", state.turnUdpEnabled);
        configuration.put("turnTcpEnabled", state.turnTcpEnabled);
        configuration.put("turnTlsEnabled", state.turnTlsEnabled);
        configuration.put("turnRelayStart", state.turnRelayStart);
        configuration.put("turnRelayEnd", state.turnRelayEnd);
        configuration.put("turnRealm", state.turnRealm);
        configuration.put("turnInternalIp", state.turnInternalIp);
        configuration.put("turnExternalIp", state.turnExternalIp);
        configuration.put("turnTlsCertPath", state.turnTlsCertPath);
        configuration.put("turnTlsPrivateKeyPath", state.turnTlsPrivateKeyPath);
        configuration.put("turnCredentialTtlSeconds", state.turnCredentialTtlSeconds);
        configuration.put("turnSecretConfigured", !trimToEmpty(state.turnSharedSecret).isBlank());
        return configuration;
    }

    /**
     * A saved webrtc.json always wins. Otherwise a state is derived: name and port from host.json,
     * HTTP ports from the enabled HTTP row, and current TLS settings recorded as the originals.
     * Switching to direct mode later can then restore them. This default object is never written
     * here.
     */
    private WebRtcState readWebRtcState() throws Exception {
        if (Files.isRegularFile(WEBRTC_FILE)) {
            return objectMapper.readValue(WEBRTC_FILE.toFile(), WebRtcState.class);
        }
        WebRtcState state = new WebRtcState();
        HostSettings host = readHostSettings();
        state.serverName = host.serverName;
        state.port = host.httpsPort;
        httpRepository.getFirstByEnable().ifPresent(http -> {
            state.httpPort = http.getBindPort();
            state.tlsPort = http.getTlsBindPort();
            state.originalTlsPort = http.getTlsBindPort();
            state.originalTlsEnabled = http.isTlsEnable();
            state.originalTlsCert = Objects.toString(http.getTlsCertFile(), "");
            state.originalTlsKey = Objects.toString(http.getTlsPrivateKey(), "");
        });
        return state;
    }

    private String normalizeLoopbackTarget(String bindAddress) {
        if (bindAddress == null || bindAddress.isBlank() || "0.0.0.0".equals(bindAddress)) return "127.0.0.1";
        if ("::".equals(bindAddress) || "[::]".equals(bindAddress)) return "[::1]";
        if (bindAddress.contains(":") && !bindAddress.startsWith("[")) bindAddress = "[" + bindAddress + "]";
        if (!HOST_PATTERN.matcher(bindAddress).matches()) {
            throw new IllegalStateException("Asterisk HTTP bind address is invalid for the Nginx proxy");
        }
        return bindAddress;
    }

    /**
     * Rewrites the transport and endpoint details of every profile marked webrtc=yes. Direct mode
     * uses the wss protocol and proxy mode uses ws. The DTLS settings follow dtlsMode. Changes are
     * collected across all profiles and written at the end in two batches.
     */
    private void updateWebRtcProfiles(String mode, String dtlsMode) {
        String transportProtocol = "direct".equals(mode) ? "wss" : "ws";
        String dtlsCert = plineTools.getAsteriskConfigPath() + "keys/vendor-webrtc-dtls.pem";
        String dtlsKey = plineTools.getAsteriskConfigPath() + "keys/vendor-webrtc-dtls-key.pem";
        List<TblSipProfileDetails> updates = new ArrayList<>();
        List<TblSipProfileDetails> removals = new ArrayList<>();
        for (TblSipProfile profile : sipProfilesRepository.findAll()) {
            // Both detail lists are loaded per profile. setProfileValue mutates entities in these
            // lists, and the lists decide which rows count as duplicates.
            List<TblSipProfileDetails> endpoint = sipProfileDetailsRepository.getBySipProfileIdAndType(profile.getId(), "endpoint");
            // Only modify profiles whose endpoint is marked as WebRTC.
            boolean isWebRtcProfile = endpoint.stream().anyMatch(detail ->
                    "webrtc".equalsIgnoreCase(detail.getKey()) && "yes".equalsIgnoreCase(detail.getValue()));
            if (!isWebRtcProfile) continue;
            List<TblSipProfileDetails> transport = sipProfileDetailsRepository.getBySipProfileIdAndType(profile.getId(), "transport");
            setProfileValue(profile, transport, "protocol", transportProtocol, updates, removals);
            setProfileValue(profile, transport, "allow_reload", "yes", updates, removals);
            setProfileValue(profile, endpoint, "ice_support", "yes", updates, removals);
            setProfileValue(profile, endpoint, "use_avpf", "yes", updates, removals);
            setProfileValue(profile, endpoint, "media_encryption", "dtls", updates, removals);
            setProfileValue(profile, endpoint, "dtls_verify", "fingerprint", updates, removals);
            setProfileValue(profile, endpoint, "dtls_setup", "actpass", updates, removals);
            setProfileValue(profile, endpoint, "media_use_received_transport", "yes", updates, removals);
            setProfileValue(profile, endpoint, "rtcp_mux", "yes", updates, removals);
            setProfileValue(profile, endpoint, "direct_media", "no", updates, removals);
            // Auto mode has Asterisk generate its own DTLS certificate. Custom mode turns that off
            // and points to fixed key file names under keys/.
            setProfileValue(profile, endpoint, "dtls_auto_generate_cert", "auto".equals(dtlsMode) ? "yes" : "no", updates, removals);
            if ("custom".equals(dtlsMode)) {
                setProfileValue(profile, endpoint, "dtls_cert_file", dtlsCert, updates, removals);
                setProfileValue(profile, endpoint, "dtls_private_key", dtlsKey, updates, removals);
            } else {
                removeProfileValues(endpoint, "dtls_cert_file", removals);
                removeProfileValues(endpoint, "dtls_private_key", removals);
            }
        }
        // Removals are deleted before updates are saved. A duplicate that was dropped is therefore
        // never saved back.
        if (!removals.isEmpty()) sipProfileDetailsRepository.deleteAll(removals);
        if (!updates.isEmpty()) sipProfileDetailsRepository.saveAll(updates);
    }

    /**
     * Checks the RTP range, for example 10000 to 20000. Ranges such as 20000 to 20000 or 80 to
     * 9000 are rejected. STUN ports are checked even when the matching host is blank, and hosts
     * only when non-blank.
     */
    private void validateRtpSettings(int rtpStart, int rtpEnd, String stunHost, int stunPort, String clientStunHost, int clientStunPort, String iceHostCandidates) {
        if (rtpStart < 1024 || rtpEnd > 65535 || rtpStart >= rtpEnd) {
            throw new IllegalArgumentException("RTP ports must be between 1024 and 65535, with the end port greater than the start port");
        }
        if (stunPort < 1 || stunPort > 65535) {
            throw new IllegalArgumentException("STUN port must be between 1 and 65535");
        }
        if (!trimToEmpty(stunHost).isBlank()) validateWebRtcHost(stunHost, "STUN host");
        if (clientStunPort < 1 || clientStunPort > 65535) {
            throw new IllegalArgumentException("Browser STUN port must be between 1 and 65535");
        }
        if (!trimToEmpty(clientStunHost).isBlank()) validateWebRtcHost(clientStunHost, "Browser STUN host");
        List<String> candidates = parseIceHostCandidates(iceHostCandidates);
        // Asterisk gets either a STUN server or static "local => public" mappings, never both.
        // Browser STUN settings are independent of this.
        if (!candidates.isEmpty() && !trimToEmpty(stunHost).isBlank()) {
            throw new IllegalArgumentException("Use either a STUN server or static ICE host mappings for Asterisk, not both");
        }
    }

    /**
     * Runs only when TURN is enabled, so a disabled TURN block may hold any values. The shared
     * secret check comes last and uses the value chosen in saveRtpSettings.
     */
    private void validateTurnSettings(RtpSettingsRequest request) {
        if (!request.turnEnabled) return;
        validateWebRtcHost(request.turnHost, "TURN host");
        if (!trimToEmpty(request.turnRealm).isBlank()) validateWebRtcHost(request.turnRealm, "TURN realm");
        if (!request.turnUdpEnabled && !request.turnTcpEnabled && !request.turnTlsEnabled) {
            throw new IllegalArgumentException("Enable at least one TURN transport");
        }
        if (request.turnPort < 1 || request.turnPort > 65535 || request.turnTlsPort < 1 || request.turnTlsPort > 65535) {
            throw new IllegalArgumentException("TURN ports must be between 1 and 65535");
        }
        if (request.turnRelayStart < 1024 || request.turnRelayEnd > 65535 || request.turnRelayStart >= request.turnRelayEnd) {
            throw new IllegalArgumentException("TURN relay ports must be between 1024 and 65535, with the end port greater than the start port");
        }
        if (request.turnCredentialTtlSeconds < 60 || request.turnCredentialTtlSeconds > 86_400) {
            throw new IllegalArgumentException("TURN credential lifetime must be between 60 and 86400 seconds");
        }
        // The internal and public relay addresses form a pair, both set or both empty. The next
        // check then requires each to parse as an IP literal.
        if (trimToEmpty(request.turnInternalIp).isBlank() != trimToEmpty(request.turnExternalIp).isBlank()) {
            throw new IllegalArgumentException("Enter both valid internal and public TURN IP addresses, or leave both empty");
        }
        if (!trimToEmpty(request.turnInternalIp).isBlank() && (!isIpLiteral(request.turnInternalIp) || !isIpLiteral(request.turnExternalIp))) {
            throw new IllegalArgumentException("Enter both valid internal and public TURN IP addresses, or leave both empty");
        }
        // Certificate paths are checked only when TLS TURN is enabled, and only for form, not
        // existence.
        if (request.turnTlsEnabled) {
            validateAbsolutePath(request.turnTlsCertPath, "TURN TLS certificate path");
            validateAbsolutePath(request.turnTlsPrivateKeyPath, "TURN TLS private key path");
        }
        if (trimToEmpty(request.turnSharedSecret).length() < 32) {
            throw new IllegalArgumentException("TURN shared secret must contain at least 32 characters");
        }
        if (trimToEmpty(request.turnSharedSecret).length() > 256) {
            throw new IllegalArgumentException("TURN shared secret cannot exceed 256 characters");
        }
    }

    private List<String> parseIceHostCandidates(String value) {
        List<String> candidates = new ArrayList<>();
        if (value == null || value.isBlank()) return candidates;
        for (String line : value.split("\\R")) {
            String candidate = line.trim();
            if (candidate.isEmpty()) continue;
            String[] addresses = candidate.split("=>", -1);
            if (addresses.length != 2 || !isIpLiteral(addresses[0]) || !isIpLiteral(addresses[1])) {
                throw new IllegalArgumentException("Each ICE mapping must be an IP address pair in the form local IP => public IP");
            }
            candidates.add(normalizeIpLiteral(addresses[0]) + " => " + normalizeIpLiteral(addresses[1]));
        }
        return candidates;
    }

    /**
     * Strips one pair of surrounding brackets so stored mappings hold bare addresses.
     */
    private String normalizeIpLiteral(String value) {
        String address = value.trim();
        return address.startsWith("[") && address.endsWith("]") ? address.substring(1, address.length() - 1) : address;
    }

    /**
     * Stricter than validateHostName: the catch-all "_" is refused, because STUN, TURN and realm
     * values must name a real host.
     */
    private void validateWebRtcHost(String value, String label) {
        if (value == null || value.isBlank() || "_".equals(value.trim()) || !HOST_PATTERN.matcher(value.trim()).matches()) {
            throw new IllegalArgumentException(label + " must be a DNS name or IP address");
        }
    }

    /**
     * Brackets are stripped first, then the coarse pattern is applied. A "/prefix" form is
     * rejected because a host address is required here, not a network. Any parse failure from
     * InetAddress yields false instead of an exception.
     */
    private boolean isIpLiteral(String value) {
        if (value == null) return false;
        String address = value.trim();
        if (address.startsWith("[") && address.endsWith("]")) {
            address = address.substring(1, address.length() - 1);
        }
        if (!IP_LITERAL_PATTERN.matcher(address).matches() || address.contains("/")) return false;
        try {
            return InetAddress.getByName(address).getHostAddress() != null;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Requires a leading "/" and no CR or LF, then checks that Path.of can parse the value.
     * Whether the file exists is not checked.
     */
    private void validateAbsolutePath(String value, String label) {
        if (value == null || !value.startsWith("/") || value.contains("\n") || value.contains("\r")) {
            throw new IllegalArgumentException(label + " must be an absolute filesystem path");
        }
        try {
            Path.of(value);
        } catch (InvalidPathException e) {
            throw new IllegalArgumentException(label + " is invalid");
        }
    }

    private String trimToEmpty(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Builds one URL per enabled transport. UDP and TCP share turnPort, and TLS uses turnTlsPort
     * with the "turns" scheme. For example, host "fd00::1", port 3478, UDP only gives
     * "turn:[fd00::1]:3478?transport=udp". With no transport enabled the list is empty.
     */
    private List<String> buildTurnUrls(WebRtcState state) {
        String host = formatIceServerHost(state.turnHost);
        List<String> urls = new ArrayList<>();
        if (state.turnUdpEnabled) urls.add("turn:" + host + ":" + state.turnPort + "?transport=udp");
        if (state.turnTcpEnabled) urls.add("turn:" + host + ":" + state.turnPort + "?transport=tcp");
        if (state.turnTlsEnabled) urls.add("turns:" + host + ":" + state.turnTlsPort + "?transport=tcp");
        return urls;
    }

    /**
     * Brackets any unbracketed host containing a colon, so IPv6 addresses survive the "host:port"
     * concatenation.
     */
    private String formatIceServerHost(String host) {
        return host.contains(":") && !host.startsWith("[") ? "[" + host + "]" : host;
    }

    /**
     * A new Mac is created per call, so no state is shared between requests. The key and message
     * are UTF-8 bytes, and the result is standard Base64 with padding.
     */
    private String createTurnCredential(String username, String secret) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        return Base64.getEncoder().encodeToString(mac.doFinal(username.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * The same check as requireAccess, but against the SIP-user menu entry and always for Read. A
     * missing or non-user session attribute gives 401, and a user without the grant gives 403.
     */
    private void requireSipUserRead(HttpSession session) {
        Object current = session.getAttribute("user");
        if (!(current instanceof TblPlineUser user)) {
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Login required");
        }
        // The user whose id is 1 passes without a permission lookup. A null id falls through to
        // the lookup.
        if (user.getId() != null && user.getId() == 1L) return;
        if (userAccessRepository.findAllByPlineUserAndMenuIdAndAction(user, "2_1", UserAccessAction.Read).isEmpty()) {
            throw new ResponseStatusException(HttpStatus.FORBIDDEN, "Permission denied");
        }
    }

    /**
     * Ensures exactly one detail with the key, compared case-insensitively, carries the value. The
     * first match is updated and later matches are queued for deletion. With no match, a new
     * detail is created and added to the list; its type is copied from the list's first entry, or
     * chosen by key when the list is empty ("protocol" goes to transport, everything else to
     * endpoint).
     */
    private void setProfileValue(TblSipProfile profile, List<TblSipProfileDetails> details, String key, String value,
                                 List<TblSipProfileDetails> updates, List<TblSipProfileDetails> removals) {
        List<TblSipProfileDetails> matches = details.stream().filter(detail -> key.equalsIgnoreCase(detail.getKey())).toList();
        if (matches.isEmpty()) {
            TblSipProfileDetails detail = new TblSipProfileDetails();
            detail.setSipProfile(profile);
            detail.setType(details.isEmpty() ? ("protocol".equals(key) ? "transport" : "endpoint") : details.get(0).getType());
            detail.setKey(key);
            detail.setValue(value);
            details.add(detail);
            updates.add(detail);
        } else {
            TblSipProfileDetails keep = matches.get(0);
            keep.setValue(value);
            // Skips an entity that is already queued. saveAll then receives each row once, even if
            // a key is set twice for the same profile.
            if (!updates.contains(keep)) updates.add(keep);
            if (matches.size() > 1) removals.addAll(matches.subList(1, matches.size()));
        }
    }

    /**
     * Queues every case-insensitive match for deletion. The details list itself is not changed.
     */
    private void removeProfileValues(List<TblSipProfileDetails> details, String key, List<TblSipProfileDetails> removals) {
        details.stream().filter(detail -> key.equalsIgnoreCase(detail.getKey())).forEach(removals::add);
    }

    /**
     * A missing or non-user session attribute gives 401. A user without a grant for the requested
     * action on this page's menu entry gives 403.
     */
    private void requireAccess(HttpSession session, UserAccessAction action) {
        Object current = session.getAttribute("user");
        if (!(current instanceof TblPlineUser user)) throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Login required");
        if (user.getId() != null && user.getId() == 1L) return;
        if (userAccessRepository.findAllByPlineUserAndMenuIdAndAction(user, "1_18", action).isEmpty()) {
            throw new ResponseStatusException(HttpStatus.FORBIDDEN, "Permission denied");
        }
    }

    /**
     * Accepts "_" because HOST_PATTERN does. Callers that need a real name reject "_" themselves.
     */
    private void validateHostName(String name) {
        if (name == null || name.isBlank() || !HOST_PATTERN.matcher(name.trim()).matches()) {
            throw new IllegalArgumentException("Enter a valid server name (DNS name or IP address)");
        }
    }

    /**
     * True for null, blank, "_", "-" or one further single-character placeholder. These values
     * make direct mode borrow the request host.
     */
    private boolean isUnconfiguredServerName(String name) {
        return name == null || name.isBlank() || "_".equals(name.trim())
                || "-".equals(name.trim()) || "\u2014".equals(name.trim());
    }

    /**
     * The ports must be in 1 to 65535 and different. For example, 80 and 443 pass, while 443 and
     * 443 fail.
     */
    private void validateHostSettings(String name, int httpPort, int httpsPort) {
        validateHostName(name);
        if (httpPort < 1 || httpPort > 65535 || httpsPort < 1 || httpsPort > 65535 || httpPort == httpsPort) {
            throw new IllegalArgumentException("HTTP and HTTPS ports must be valid, distinct ports from 1 to 65535");
        }
    }

    /**
     * Without host.json the defaults are the catch-all name "_" with ports 80 and 443, and
     * redirect defaults to true.
     */
    private HostSettings readHostSettings() throws Exception {
        if (Files.isRegularFile(HOST_FILE)) return objectMapper.readValue(HOST_FILE.toFile(), HostSettings.class);
        return new HostSettings("_", 80, 443);
    }

    /**
     * Asks the helper for the live certificate and key. sudo -n fails at once instead of
     * prompting. Standard error is merged into the output, which must parse as a JSON object of
     * string values. The stream is read to its end before waitFor, so a large output cannot fill
     * the pipe and stall the child.
     */
    private Map<String, String> readSslContents() throws Exception {
        // The active certificate and key are read through the Nginx manager.
        Process process = new ProcessBuilder("/usr/bin/sudo", "-n", "/usr/lib/vendor-cti/nginx-manager", "read-ssl")
                .redirectErrorStream(true).start();
        String output;
        try (InputStream input = process.getInputStream();
             ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
            input.transferTo(bytes);
            output = bytes.toString(StandardCharsets.UTF_8);
        }
        if (!process.waitFor(10, TimeUnit.SECONDS) || process.exitValue() != 0) {
            throw new IllegalStateException("Could not read the active host certificate and key");
        }
        return objectMapper.readValue(output, objectMapper.getTypeFactory()
                .constructMapType(HashMap.class, String.class, String.class));
    }

    /**
     * Runs inside a fresh owner-only (rwx------) temp directory under STATE_DIR, so the key is
     * never written anywhere wider. Every file is deleted before returning, and the PEM text
     * exists only in the returned map.
     */
    private Map<String, String> generateSelfSignedCertificate(String serverName) throws Exception {
        Files.createDirectories(STATE_DIR);
        Path workDirectory = Files.createTempDirectory(STATE_DIR, "ssl-generate-",
                PosixFilePermissions.asFileAttribute(EnumSet.of(
                        PosixFilePermission.OWNER_READ,
                        PosixFilePermission.OWNER_WRITE,
                        PosixFilePermission.OWNER_EXECUTE)));
        Path certificate = workDirectory.resolve("fullchain.pem");
        Path privateKey = workDirectory.resolve("private-key.pem");
        Path processOutput = workDirectory.resolve("openssl.log");
        try {
            // The certificate subject must not contain IPv6 brackets. Brackets are
            // only valid when writing the endpoint in a browser URL.
            String certificateName = serverName;
            if (certificateName.startsWith("[") && certificateName.endsWith("]")) {
                certificateName = certificateName.substring(1, certificateName.length() - 1);
            }
            // Brackets have already been removed, so any colon means IPv6. Otherwise a dotted quad
            // marks an IPv4 address. For example, "[2001:db8::1]" gives "IP:2001:db8::1", while
            // "pbx.local" gives "DNS:pbx.local".
            boolean isIpAddress = certificateName.contains(":")
                    || Pattern.matches("(?:[0-9]{1,3}\\.){3}[0-9]{1,3}", certificateName);
            String subjectAlternativeName = (isIpAddress ? "IP:" : "DNS:") + certificateName;
            // Creates a 3072-bit RSA key with no passphrase (-nodes) and a SHA-256 certificate
            // valid for 365 days. It is marked as a non-CA leaf for server authentication only.
            // All output goes to a log file instead of a pipe, so waitFor alone cannot deadlock.
            Process process = new ProcessBuilder("/usr/bin/openssl", "req", "-x509", "-newkey", "rsa:3072", "-sha256",
                    "-nodes", "-days", "365", "-keyout", privateKey.toString(), "-out", certificate.toString(),
                    "-subj", "/CN=" + certificateName,
                    "-addext", "subjectAltName=" + subjectAlternativeName,
                    "-addext", "basicConstraints=critical,CA:FALSE",
                    "-addext", "keyUsage=critical,digitalSignature,keyEncipherment",
                    "-addext", "extendedKeyUsage=serverAuth")
                    .redirectErrorStream(true)
                    .redirectOutput(processOutput.toFile())
                    .start();
            // After 30 seconds the process is killed and given up to 5 more seconds to exit before
            // the timeout is reported.
            if (!process.waitFor(30, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                process.waitFor(5, TimeUnit.SECONDS);
                throw new IllegalStateException("Local SSL certificate generation timed out");
            }
            if (process.exitValue() != 0) {
                // On a non-zero exit, the OpenSSL log text becomes the error message shown to the
                // user. A generic message is used when the log is empty.
                String output = Files.isRegularFile(processOutput)
                        ? Files.readString(processOutput, StandardCharsets.UTF_8).trim()
                        : "";
                throw new IllegalStateException(output.isBlank()
                        ? "OpenSSL could not generate a local certificate" : output);
            }
            Files.setPosixFilePermissions(certificate, EnumSet.of(
                    PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE));
            Files.setPosixFilePermissions(privateKey, EnumSet.of(
                    PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE));
            return Map.of("serverName", serverName,
                    "fullchain", Files.readString(certificate, StandardCharsets.UTF_8),
                    "privateKey", Files.readString(privateKey, StandardCharsets.UTF_8));
        } finally {
            // Files are deleted before the directory, because deleteIfExists fails on a directory
            // that is not empty.
            Files.deleteIfExists(processOutput);
            Files.deleteIfExists(privateKey);
            Files.deleteIfExists(certificate);
            Files.deleteIfExists(workDirectory);
        }
    }

    /**
     * Inspects the certificate at a fixed installed path. A missing file gives {installed: false}.
     * If OpenSSL cannot parse it, the result is installed but not valid. Otherwise subject, issuer
     * and expiry come from the first run, and validity from a second run.
     */
    private Map<String, Object> readCertificateInfo() throws Exception {
        Path cert = Path.of("/etc/ssl/vendor-cti/fullchain.pem");
        if (!Files.isRegularFile(cert)) return Map.of("installed", false);
        Process process = new ProcessBuilder("/usr/bin/openssl", "x509", "-in", cert.toString(), "-noout", "-subject", "-issuer", "-enddate")
                .redirectErrorStream(true).start();
        String output;
        try (InputStream input = process.getInputStream();
             ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
            input.transferTo(bytes);
            output = bytes.toString(StandardCharsets.UTF_8);
        }
        if (!process.waitFor(10, TimeUnit.SECONDS) || process.exitValue() != 0) return Map.of("installed", true, "valid", false);
        // Check whether the certificate has already expired.
        Process expiryCheck = new ProcessBuilder("/usr/bin/openssl", "x509", "-in", cert.toString(), "-noout", "-checkend", "0")
                .redirectErrorStream(true).start();
        // "-checkend 0" exits 0 only while the certificate has not yet expired. A timeout counts
        // as not valid.
        boolean certificateValid = expiryCheck.waitFor(10, TimeUnit.SECONDS) && expiryCheck.exitValue() == 0;
        Map<String, Object> info = new HashMap<>();
        info.put("installed", true);
        info.put("valid", certificateValid);
        // Picks the "subject=", "issuer=" and "notAfter=" lines from OpenSSL's output. A missing
        // line leaves that key out of the map.
        for (String line : output.split("\\R")) {
            if (line.startsWith("subject=")) info.put("subject", line.substring("subject=".length()).trim());
            if (line.startsWith("issuer=")) info.put("issuer", line.substring("issuer=".length()).trim());
            if (line.startsWith("notAfter=")) info.put("expiry", line.substring("notAfter=".length()).trim());
        }
        return info;
    }

    /**
     * Runs one helper operation through sudo -n. The trimmed output becomes the exception message
     * on a non-zero exit. Output is drained to its end before the 45-second wait, so the timeout
     * only covers the time after the helper closes its output.
     */
    private void runManager(String operation) throws Exception {
        Process process = new ProcessBuilder("/usr/bin/sudo", "-n", "/usr/lib/vendor-cti/nginx-manager", operation)
                .redirectErrorStream(true).start();
        String output;
        try (InputStream input = process.getInputStream();
             ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
            input.transferTo(bytes);
            output = bytes.toString(StandardCharsets.UTF_8).trim();
        }
        if (!process.waitFor(45, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new IllegalStateException("Nginx configuration operation timed out");
        }
        if (process.exitValue() != 0) throw new IllegalStateException(output.isBlank() ? "Nginx rejected the requested configuration" : output);
    }

    /**
     * Deleting first means createFile can set owner-only permissions at creation. The text is
     * therefore never in a file readable by others. On a file system without POSIX attributes the
     * creation step is skipped, and writeString creates the file with default permissions.
     */
    private void writePrivate(Path path, String text) throws Exception {
        Files.deleteIfExists(path);
        try {
            Files.createFile(path, PosixFilePermissions.asFileAttribute(EnumSet.of(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE)));
        } catch (UnsupportedOperationException ignored) {
        }
        Files.writeString(path, text, StandardCharsets.UTF_8);
    }

    /**
     * Falls back to the exception's class name when its message is null or blank, so ApiResult
     * always gets some text.
     */
    private String safeMessage(Exception e) {
        return e.getMessage() == null || e.getMessage().isBlank() ? e.getClass().getSimpleName() : e.getMessage();
    }

    /**
     * Body of POST /ssl. The port and redirect defaults apply when the JSON omits those fields.
     */
    public static class SslRequest {
        public String fullchain;
        public String privateKey;
        public String serverName;
        public int httpPort = 80;
        public int httpsPort = 443;
        public boolean redirectHttpToHttps = true;
    }

    /**
     * Body of POST /ssl/generate; only the server name is read.
     */
    public static class SelfSignedSslRequest {
        public String serverName;
    }

    /**
     * Body of POST /webrtc. mode must be "proxy" or "direct" and dtlsMode "auto" or "custom". The
     * DTLS PEM fields are used only in custom mode.
     */
    public static class WebRtcRequest {
        public String mode;
        public String dtlsMode;
        public String serverName;
        public int port = 443;
        public String dtlsFullchain;
        public String dtlsPrivateKey;
    }

    /**
     * Body of POST /rtp. The defaults match WebRtcState's, so omitted fields take the same values
     * a fresh state would have.
     */
    public static class RtpSettingsRequest {
        public int rtpStart = 10000;
        public int rtpEnd = 20000;
        public String stunHost = "";
        public int stunPort = 3478;
        public String clientStunHost = "";
        public int clientStunPort = 3478;
        public String iceHostCandidates = "";
        public boolean includeLocalIceCandidates;
        public boolean turnEnabled;
        public String turnHost = "";
        public int turnPort = 3478;
        public int turnTlsPort = 5349;
        public boolean turnUdpEnabled = true;
        public boolean turnTcpEnabled;
        public boolean turnTlsEnabled;
        public int turnRelayStart = 49152;
        public int turnRelayEnd = 65535;
        public String turnRealm = "";
        public String turnInternalIp = "";
        public String turnExternalIp = "";
        public String turnTlsCertPath = "";
        public String turnTlsPrivateKeyPath = "";
        public int turnCredentialTtlSeconds = 3600;
        public String turnSharedSecret = "";
    }

    /**
     * The JSON shape of webrtc.json, which the helper applies and the file generator reads. The
     * original* fields hold Asterisk's TLS settings from before direct mode, so leaving direct
     * mode can restore them.
     */
    public static class WebRtcState {
        public String mode = "proxy";
        public String dtlsMode = "auto";
        public String serverName = "_";
        public int port = 443;
        public int httpPort = 3033;
        public int tlsPort = 3034;
        public int originalTlsPort = 3034;
        public String upstreamHost = "127.0.0.1";
        public boolean originalTlsEnabled;
        public String originalTlsCert = "";
        public String originalTlsKey = "";
        public int rtpStart = 10000;
        public int rtpEnd = 20000;
        public boolean iceEnabled = true;
        public String stunHost = "";
        public int stunPort = 3478;
        public String clientStunHost = "";
        public int clientStunPort = 3478;
        public List<String> iceHostCandidates = new ArrayList<>();
        public boolean includeLocalIceCandidates;
        public boolean turnEnabled;
        public String turnHost = "";
        public int turnPort = 3478;
        public int turnTlsPort = 5349;
        public boolean turnUdpEnabled = true;
        public boolean turnTcpEnabled;
        public boolean turnTlsEnabled;
        public int turnRelayStart = 49152;
        public int turnRelayEnd = 65535;
        public String turnRealm = "";
        public String turnInternalIp = "";
        public String turnExternalIp = "";
        public String turnTlsCertPath = "";
        public String turnTlsPrivateKeyPath = "";
        public int turnCredentialTtlSeconds = 3600;
        public String turnSharedSecret = "";
    }

    /**
     * The JSON shape of host.json and of the candidate host file passed to the helper. The
     * no-argument constructor lets Jackson build it when reading host.json.
     */
    public static class HostSettings {
        public String serverName;
        public int httpPort;
        public int httpsPort;
        public boolean redirectHttpToHttps = true;

        public HostSettings() {}

        public HostSettings(String serverName, int httpPort, int httpsPort) {
            this.serverName = serverName;
            this.httpPort = httpPort;
            this.httpsPort = httpsPort;
        }
    }
}
