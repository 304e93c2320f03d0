package ir.melvizo.pline.controllers;

import ir.melvizo.pline.plineServer.PlineTools;

import jakarta.servlet.http.HttpServletRequest;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/local-asterisk")
public class LocalAsteriskCommandController {
    private static final int MAX_COMMAND_LENGTH = 4096;
    private static final String TOKEN_HEADER = "X-Local-Asterisk-Token";

    private final PlineTools plineTools;
    private final String apiToken;

    public LocalAsteriskCommandController(PlineTools plineTools,
                                          @Value("${pline.local-asterisk-api-token:}") String apiToken) {
        this.plineTools = plineTools;
        this.apiToken = apiToken == null ? "" : apiToken.trim();
    }

    @PostMapping(value = "/command", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<CommandResponse> execute(@RequestBody CommandRequest request, HttpServletRequest httpRequest) {
        if (!isDirectLoopbackRequest(httpRequest) || !hasValidToken(httpRequest)) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(new CommandResponse(false, null, List.of(), "Local access denied"));
        }

        String command = request == null || request.command() == null ? "" : request.command().trim();
        if (command.isEmpty() || command.length() > MAX_COMMAND_LENGTH
                || command.indexOf('\n') >= 0 || command.indexOf('\r') >= 0 || command.indexOf('\u0000') >= 0) {
            return ResponseEntity.badRequest()
                    .body(new CommandResponse(false, null, List.of(), "Invalid Asterisk CLI command"));
        }

        PlineTools.AsteriskCliExecution execution = plineTools.executeAsteriskCliCommand(command);
        if (execution.output() == null) {
            HttpStatus status = "AMI".equals(execution.transport()) ? HttpStatus.GATEWAY_TIMEOUT : HttpStatus.SERVICE_UNAVAILABLE;
            return ResponseEntity.status(status)
                    .body(new CommandResponse(false, execution.transport(), List.of(), "Asterisk command did not return a confirmed response"));
        }

        return ResponseEntity.ok(new CommandResponse(true, execution.transport(), execution.output(), null));
    }

    private boolean hasValidToken(HttpServletRequest request) {
        if (apiToken.isEmpty()) return false;
        String supplied = request.getHeader(TOKEN_HEADER);
        if (supplied == null || supplied.isBlank()) return false;
        return MessageDigest.isEqual(apiToken.getBytes(StandardCharsets.UTF_8), supplied.getBytes(StandardCharsets.UTF_8));
    }

    private boolean isDirectLoopbackRequest(HttpServletRequest request) {
        String remoteAddress = request.getRemoteAddr();
        if (remoteAddress == null || remoteAddress.isBlank()) return false;
        if (hasText(request.getHeader("X-Real-IP")) || hasText(request.getHeader("X-Forwarded-For")) || hasText(request.getHeader("Forwarded"))) {
            return false;
        }
        try {
            return InetAddress.getByName(remoteAddress).isLoopbackAddress();
        } catch (Exception ignored) {
            return false;
        }
    }

    private boolean hasText(String value) {
        return value != null && !value.isBlank();
    }

    public record CommandRequest(String command) {}

    public record CommandResponse(boolean success, String transport, List<String> output, String error) {}
}
