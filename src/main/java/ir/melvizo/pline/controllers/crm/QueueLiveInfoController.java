/*
 * Lets external callers read live queue state and move agents into and out of queues, pausing and
 * unpausing them, on the telephony core. Every endpoint runs the same order of steps: checkAccess,
 * then the "queueReport" license module check, then one or more core CLI commands through
 * PlineTools. Live info parses the "queue show" output with QueueLiveParser. The member endpoints
 * build their commands from a validated sipUser and judge success by searching the CLI output for
 * an expected phrase. Member endpoints report failures as ApiResult messages with HTTP 200, and
 * the live info endpoint reports them as an empty array.
 */
package ir.melvizo.pline.controllers.crm;

import ir.melvizo.pline.models.TblCallCenter;
import ir.melvizo.pline.plineServer.LicenseService;
import ir.melvizo.pline.plineServer.PlineTools;
import ir.melvizo.pline.plineServer.apiResult.ApiResult;
import ir.melvizo.pline.plineServer.queueManagments.QueueLiveInfo;
import ir.melvizo.pline.plineServer.queueManagments.QueueLiveParser;
import ir.melvizo.pline.plineServer.tools.GlobalTools;
import ir.melvizo.pline.repositories.CallCentersRepository;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/crm/queues")
@CrossOrigin("*")
public class QueueLiveInfoController {
    /**
     * Allows only 1 to 80 letters, digits or the characters _ . + ~ -, so for example "1001" is
     * accepted but "10 01" or "a;b" is rejected before sipUser is placed into a CLI command
     * string.
     */
    private static final Pattern SAFE_QUEUE_MEMBER = Pattern
            .compile("[A-Za-z0-9_.+~-]{1,80}");

    private PlineTools plineTools;
    private CallCentersRepository callCentersRepository;
    /**
     * Spring injects a proxy here that resolves to the request being handled on the current
     * thread, so this one field serves concurrent calls.
     */
    private HttpServletRequest request;
    private LicenseService licenseService;

    @Autowired
    public void setRequest(HttpServletRequest request) {
        this.request = request;
    }

    @Autowired
    public void setCallCentersRepository(CallCentersRepository callCentersRepository) {
        this.callCentersRepository = callCentersRepository;
    }

    @Autowired
    public void setPlineTools(PlineTools plineTools) {
        this.plineTools = plineTools;
    }

    @Autowired
    public void setLicenseService(LicenseService licenseService) {
        this.licenseService = licenseService;
    }

    // Direct local requests without proxy headers pass; others need the token of an
    // enabled call center, and its host too when one is set.
    private boolean checkAccess() {
        String remoteIp = request.getRemoteAddr();
        String authHeader = request.getHeader("Authorization");
        String token = null;

        System.out.println("[ACCESS CHECK] Raw RemoteAddr: " + remoteIp);
        System.out.println("[ACCESS CHECK] X-Real-IP: " + request.getHeader("X-Real-IP"));
        System.out.println("[ACCESS CHECK] X-Forwarded-For: " + request.getHeader("X-Forwarded-For"));

        // The token is read only after the case-sensitive "Bearer " prefix; substring(7) removes
        // those seven characters, and "bearer abc" yields no token.
        if (authHeader != null && authHeader.startsWith("Bearer ")) {
            token = authHeader.substring(7).trim();
        }

        System.out.println("[ACCESS CHECK] Token present: " + (token != null && !token.isEmpty()));

        boolean isDirectLocal = remoteIp.equals("127.0.0.1") ||
                remoteIp.equals("0.0.0.1") ||
                remoteIp.startsWith("127.") ||
                remoteIp.equals("::1") ||
                remoteIp.equals("0:0:0:0:0:0:0:1");

        String xRealIp = request.getHeader("X-Real-IP");
        String xForwardedFor = request.getHeader("X-Forwarded-For");

        // A local caller without proxy headers needs no token at all, but a local reverse proxy
        // that adds either header falls through to the token checks.
        if (isDirectLocal &&
                (xRealIp == null || xRealIp.trim().isEmpty()) &&
                (xForwardedFor == null || xForwardedFor.trim().isEmpty())) {
            System.out.println("[ACCESS CHECK] GRANTED - Direct local access (no proxy headers)");
            return true;
        }

        if (token == null || token.isEmpty()) {
            System.out.println("[ACCESS CHECK] DENIED - Missing token for remote/proxy request");
            return false;
        }

        // Proxy headers are only honoured when the request arrives from the local reverse proxy.
        String clientIp = remoteIp;
        if (isDirectLocal) {
            if (xRealIp != null && !xRealIp.trim().isEmpty()) {
                clientIp = xRealIp.trim();
            } else if (xForwardedFor != null && !xForwardedFor.trim().isEmpty()) {
                String[] forwarded = xForwardedFor.split(",");
                clientIp = forwarded[forwarded.length - 1].trim();
            }
        }

        System.out.println("[ACCESS CHECK] Detected client IP: " + clientIp);

        // Both sides are hashed with md5 and compared ignoring case, so the result matches
        // comparing the trimmed sent token with the trimmed stored token; a null hash denies
        // access.
        String hashedSentToken = GlobalTools.md5(token);
        if (hashedSentToken == null) {
            System.out.println("[ACCESS CHECK] DENIED - Failed to hash token");
            return false;
        }

        try {
            // The first enabled record whose token matches and whose host is empty or equal to
            // clientIp grants access; a host mismatch only logs and keeps scanning, so another
            // record with the same token can still grant it.
            for (TblCallCenter cc : callCentersRepository.findAll()) {
                if (!cc.isEnabled())
                    continue;

                // A null token or host is treated as empty, and records with an empty token are
                // skipped so they can never match.
                String dbTokenRaw = cc.getToken() != null ? cc.getToken().trim() : "";
                String dbHost = cc.getHost() != null ? cc.getHost().trim() : "";

                if (dbTokenRaw.isEmpty())
                    continue;

                String hashedDbToken = GlobalTools.md5(dbTokenRaw);
                if (hashedDbToken == null)
                    continue;

                if (hashedDbToken.equalsIgnoreCase(hashedSentToken)) {
                    if (dbHost.isEmpty()) {
                        System.out.println(
                                "[ACCESS CHECK] GRANTED - Token valid, no host restriction (ID: " + cc.getId() + ")");
                        return true;
                    }

                    // The host is compared as a plain string without case against clientIp, with
                    // no hostname resolution or address ranges.
                    if (dbHost.equalsIgnoreCase(clientIp)) {
                        System.out.println("[ACCESS CHECK] GRANTED - Token + Host matched (ID: " + cc.getId() + ")");
                        return true;
                    } else {
                        System.out.println(
                                "[ACCESS CHECK] Host mismatch (expected: " + dbHost + ", got: " + clientIp + ")");
                    }
                }
            }

            System.out.println("[ACCESS CHECK] DENIED - No matching rule");
            return false;

        } catch (Exception e) {
            System.out.println("[ACCESS CHECK] EXCEPTION: " + e.toString());
            e.printStackTrace();
            // Any exception during the scan, for example from the repository, denies access.
            return false;
        }
    }

    @GetMapping("/live/{id}")
    public ResponseEntity<?> getQueueLiveInfo(@PathVariable("id") String id) {
        try {
            // Access denial, a missing license and CLI failure all land in the catch below and
            // return 200 with an empty array, which callers cannot tell apart from having no
            // queues.
            if (!checkAccess())
                throw new Exception("Access denied");
            if (!licenseService.isModuleEnabled("queueReport"))
                throw new Exception("Queue report license is not enabled");

            String result = plineTools.execCoreCommandStringResult("queue show");

            // A null CLI result is thrown as a message-less exception purely to reach the
            // empty-array fallback.
            if (result == null)
                throw new Exception();

            List<QueueLiveInfo> queues = QueueLiveParser.parse(result);
            if (id == null || id.equals("all"))
                return ResponseEntity.ok(queues);

            // The filter matches queue names of the form "queue-" plus the id, ignoring case, so
            // id "5" returns the entry named "queue-5" and "all" returns every parsed queue.
            return ResponseEntity.ok(
                    queues
                            .stream()
                            .filter(x -> x.getName().equalsIgnoreCase("queue-" + id))
                            .toList());
        } catch (Exception e) {
            return ResponseEntity.ok(new String[0]);
        }
    }

    @GetMapping("/online/{queueId}/{sipUser}/{penalty}/{status}")
    public ResponseEntity<?> setOnlineOffline(
            @PathVariable("queueId") Long queueId,
            @PathVariable("sipUser") String sipUser,
            @PathVariable("penalty") int penalty,
            @PathVariable("status") boolean status) {
        ApiResult result = new ApiResult();
        try {
            if (!checkAccess())
                throw new Exception("Access denied");
            if (!licenseService.isModuleEnabled("queueReport"))
                throw new Exception("Queue report license is not enabled");
            if (!SAFE_QUEUE_MEMBER.matcher(sipUser).matches())
                throw new Exception("Invalid queue member identifier");

            String queue = "queue-" + queueId;
            // For sipUser "1001" and queueId 5 this yields queue "queue-5" and member
            // "Local/queue-user-1001@pline-queue-users/n"; sipUser is also the member name given
            // after "as".
            String member = "Local/queue-user-" + sipUser + "@pline-queue-users/n";

            if (status) {
                // Penalty is only checked and used when adding; removal ignores it.
                if (penalty < 0)
                    throw new Exception("Queue member penalty cannot be negative");
                String addOutput = plineTools.execCoreCommandStringResult(
                        "queue add member " + member + " to " + queue + " penalty " + penalty + " as " + sipUser);
                // Going online takes two commands, add and then pause, so the agent joins the
                // queue in the paused state.
                requireQueueCliSuccess(addOutput, "Added interface");

                String pauseOutput = plineTools
                        .execCoreCommandStringResult("queue pause member " + member + " queue " + queue);
                try {
                    requireQueueCliSuccess(pauseOutput, "paused interface");
                } catch (Exception pauseError) {
                    // If the pause fails, the member just added is removed again so it is not left
                    // active in the queue; the removal output is not checked, and the original
                    // pause error is what gets reported.
                    plineTools.execCoreCommandStringResult("queue remove member " + member + " from " + queue);
                    throw pauseError;
                }
                result.addResult("response", "Success");
                // The reported message is the pause output, not the add output.
                result.addResult("message", pauseOutput.trim());
            } else {
                String output = plineTools
                        .execCoreCommandStringResult("queue remove member " + member + " from " + queue);
                requireQueueCliSuccess(output, "Removed interface");
                result.addResult("response", "Success");
                result.addResult("message", output.trim());
            }
        } catch (Exception ex) {
            result.addMessage(ex.getMessage());
        }
        result.setHasError(!result.getMessages().isEmpty());
        return ResponseEntity.ok(result);
    }

    @GetMapping("/pause/{queueId}/{sipUser}/{pause}")
    public ResponseEntity<?> setPauseAndUnpause(
            @PathVariable("queueId") Long queueId,
            @PathVariable("sipUser") String sipUser,
            @PathVariable("pause") boolean pause) {
        ApiResult result = new ApiResult();
        try {
            if (!checkAccess())
                throw new Exception("Access denied");
            if (!licenseService.isModuleEnabled("queueReport"))
                throw new Exception("Queue report license is not enabled");
            if (!SAFE_QUEUE_MEMBER.matcher(sipUser).matches())
                throw new Exception("Invalid queue member identifier");
            String member = "Local/queue-user-" + sipUser + "@pline-queue-users/n";
            // For pause=true, sipUser "1001" and queueId 5 this builds "queue pause member
            // Local/queue-user-1001@pline-queue-users/n queue queue-5".
            String command = "queue " + (pause ? "pause" : "unpause") + " member " + member + " queue queue-"
                    + queueId;
            String output = plineTools.execCoreCommandStringResult(command);
            // The expected phrase follows the direction requested: "paused interface" or "unpaused
            // interface".
            requireQueueCliSuccess(output, pause ? "paused interface" : "unpaused interface");

            result.addResult("response", "Success");
            result.addResult("message", output.trim());
        } catch (Exception ex) {
            result.addMessage(ex.getMessage());
        }
        result.setHasError(!result.getMessages().isEmpty());
        return ResponseEntity.ok(result);
    }

    // Throws with the CLI output (or a fallback text) unless it contains the expected text.
    private static void requireQueueCliSuccess(String output, String expectedText) throws Exception {
        // The output and the expected phrase are lower-cased with Locale.ROOT so the match ignores
        // case the same way under any default locale.
        if (output != null && output.toLowerCase(Locale.ROOT).contains(expectedText.toLowerCase(Locale.ROOT)))
            return;
        // The thrown message becomes the ApiResult message, so callers see the CLI's own text when
        // there is any.
        throw new Exception(output != null && !output.isBlank()
                ? output.trim()
                : "Asterisk queue command failed or returned no output");
    }

}
