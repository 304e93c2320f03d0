/*
 * Web server and WebRTC settings read and written through the privileged Nginx helper (installed
 * at /usr/lib/vendor-cti/nginx-manager), and the download and upload endpoints: a file uploaded is
 * downloaded back, as are a call record and an error report, with the rules they rest on.
 */
package ir.melvizo.pline.system;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;

import ir.melvizo.pline.ApiTestSupport;
import ir.melvizo.pline.plineServer.PlineTools;
import ir.melvizo.pline.plineServer.tools.GlobalTools;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Web server, certificate, WebRTC and RTP settings applied through the API and read back, plus the
 * upload and download endpoints checked against files written into the service's folders.
 */
class WebServerDownloadsApiTest extends ApiTestSupport {

    /**
     * Gives the call-record folder that the record download reads from.
     */
    @Autowired
    private PlineTools plineTools;

    @Test
    void hostCertificateAndWebRtcAreAppliedThroughTheHelper() throws Exception {
        // A random server name lets the read-back show this apply.
        String serverName = "pbx-" + UUID.randomUUID().toString().substring(0, 8) + ".local";
        // generate returns the certificate node with its fullchain and privateKey text, for use in
        // the apply below.
        JsonNode certificate = generate(serverName);
        JsonNode applied = post("/nginx-management/ssl", Map.of("fullchain", certificate.path("fullchain").asText(),
                "privateKey", certificate.path("privateKey").asText(), "serverName", serverName,
                "httpPort", 80, "httpsPort", 443));
        assertThat(applied.path("hasError").asBoolean()).isFalse();
        // The reply reports the subject of the installed certificate, which names the server.
        assertThat(applied.path("result").path("ssl").path("subject").asText()).contains(serverName);
        JsonNode read = get("/nginx-management").path("result");
        assertThat(read.path("sslContents").path("fullchain").asText()).isEqualTo(certificate.path("fullchain").asText());
        assertThat(read.path("host").path("serverName").asText()).isEqualTo(serverName);

        // The WebRTC proxy works on the seeded Asterisk HTTP row.
        JsonNode webrtc = post("/nginx-management/webrtc", Map.of("mode", "proxy", "dtlsMode", "auto",
                "serverName", serverName, "port", 8443)).path("result").path("webrtc");
        assertThat(webrtc.path("applied").asBoolean()).isTrue();
        assertThat(webrtc.path("proxyUrl").asText()).isEqualTo("wss://" + serverName + ":8443/asterisk-ws");
        // A random start from 10000 to 19999 with end 30000 lets the read-back show this save.
        int rtpStart = ThreadLocalRandom.current().nextInt(10000, 20000);
        assertThat(post("/nginx-management/rtp", Map.of("rtpStart", rtpStart, "rtpEnd", 30000,
                "clientStunHost", "stun.example.org")).path("result").path("rtp").path("rtpStart").asInt())
                .isEqualTo(rtpStart);
        // A refused WebRTC request leaves the saved settings as they were, and the helper does not
        // write the Nginx site again.
        Path site = Path.of("/etc/nginx/sites-available/vendor-cti");
        // The site file's modification time before the refused request; an equal time afterwards
        // shows it was not written again.
        FileTime written = Files.getLastModifiedTime(site);
        assertThat(messages(post("/nginx-management/webrtc", Map.of("mode", "bogus", "dtlsMode", "auto"))))
                .contains("Choose a valid WebRTC connection and DTLS certificate mode");
        assertThat(Files.getLastModifiedTime(site)).isEqualTo(written);
        read = get("/nginx-management").path("result");
        // The RTP and WebRTC settings saved earlier survive the refusal.
        assertThat(read.path("rtp").path("rtpStart").asInt()).isEqualTo(rtpStart);
        assertThat(read.path("webrtc").path("applied").asBoolean()).isTrue();
        // The client settings take the signalling URL from the WebRTC proxy and turn the saved
        // STUN host into a stun: entry with port 3478 added.
        JsonNode client = get("/nginx-management/client-settings?username=alice").path("result");
        assertThat(client.path("signalingUrl").asText()).isEqualTo("wss://" + serverName + ":8443/asterisk-ws");
        assertThat(client.path("iceServers").toString()).contains("stun:stun.example.org:3478");
    }

    @Test
    void webServerRules() throws Exception {
        // "_" counts as no server name.
        assertThat(messages(post("/nginx-management/ssl/generate", Map.of("serverName", "_"))))
                .contains("Enter a server name before generating a local SSL certificate");
        // The chain of one.local is paired with the key of two.local, so the key does not match
        // the certificate.
        JsonNode first = generate("one.local");
        JsonNode second = generate("two.local");
        assertThat(messages(post("/nginx-management/ssl", Map.of("fullchain", first.path("fullchain").asText(),
                "privateKey", second.path("privateKey").asText(), "serverName", "one.local"))))
                .contains("The host private key does not match its certificate");
        // Equal HTTP and HTTPS ports are refused, even though each is within 1 to 65535.
        assertThat(messages(post("/nginx-management/ssl", Map.of("fullchain", "x", "privateKey", "y", "serverName", "one.local",
                "httpPort", 443, "httpsPort", 443))))
                .contains("HTTP and HTTPS ports must be valid, distinct ports from 1 to 65535");
        assertThat(messages(post("/nginx-management/webrtc", Map.of("mode", "tunnel", "dtlsMode", "auto"))))
                .contains("Choose a valid WebRTC connection and DTLS certificate mode");
        // A start equal to the end is refused with the range message.
        assertThat(messages(post("/nginx-management/rtp", Map.of("rtpStart", 20000, "rtpEnd", 20000))))
                .contains("RTP ports must be between 1024 and 65535");
        // A username with a space is invalid.
        assertThat(messages(get("/nginx-management/client-settings?username=bad name")))
                .contains("SIP username is invalid");
    }

    @Test
    void filesAreUploadedAndDownloaded() throws Exception {
        // The bytes begin with a PDF header followed by random text, so only this upload can
        // match.
        byte[] pdf = ("%PDF-1.4 " + UUID.randomUUID()).getBytes(StandardCharsets.UTF_8);
        // The fax upload returns the stored file name, which is then served under /tmp/fax/.
        String fax = upload("/faxes/upload", "letter.pdf", "application/pdf", pdf).path("result").path("file").asText();
        MockHttpServletResponse fetched = download("/tmp/fax/" + fax);
        assertThat(fetched.getContentType()).isEqualTo("application/pdf");
        assertThat(fetched.getContentAsByteArray()).isEqualTo(pdf);

        byte[] note = UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8);
        // The reply does not name the stored file, so the temp folder is scanned for any regular
        // file with the same bytes.
        assertThat(upload("/upload", "note.txt", "text/plain", note).path("hasError").asBoolean()).isFalse();
        try (var stored = Files.list(Path.of(GlobalTools.getTempDir()))) {
            assertThat(stored.filter(Files::isRegularFile).anyMatch(f -> {
                try {
                    // A file that cannot be read counts as no match.
                    return Arrays.equals(Files.readAllBytes(f), note);
                } catch (Exception e) {
                    return false;
                }
            })).isTrue();
        }

        // The id is epoch seconds, a dash and four random digits. The record file swaps the dash
        // for a dot: "1000-1234" becomes "1000.1234.wav" inside the folder for the requested date.
        String id = System.currentTimeMillis() / 1000 + "-" + ThreadLocalRandom.current().nextInt(1000, 9999);
        Path record = Path.of(plineTools.getCallRecordPath(), "2026/01/02", id.replace("-", ".") + ".wav");
        Files.createDirectories(record.getParent());
        Files.write(record, note);
        // The error report is served under /error/ by its file name, sip-user-<id>.txt.
        Path report = Path.of(GlobalTools.getErrorPath(), "sip-user-" + id + ".txt");
        Files.write(report, note);
        try {
            MockHttpServletResponse call = download("/download/record?date=2026-01-02&id=" + id);
            assertThat(call.getContentType()).isEqualTo("audio/wav");
            assertThat(call.getContentAsByteArray()).isEqualTo(note);
            assertThat(download("/error/" + report.getFileName()).getContentAsByteArray()).isEqualTo(note);
        } finally {
            // Only the two files are removed; the date folders created for the record stay.
            Files.delete(record);
            Files.delete(report);
        }
    }

    @Test
    void filesOfAnUnknownTypeAreDownloaded() throws Exception {
        // The .log name gives the file a type the service does not recognise, so each download
        // must come back as application/octet-stream.
        String name = "pbx-" + UUID.randomUUID() + ".log";
        byte[] content = UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8);
        Path temp = Path.of(GlobalTools.getTempDir(), "logs", name);
        Path error = Path.of(GlobalTools.getErrorPath(), name);
        Path download = Path.of(GlobalTools.getBaseDir(), "download", name);
        try {
            for (Path file : new Path[]{temp, error, download}) {
                Files.createDirectories(file.getParent());
                Files.write(file, content);
            }
            // The three URLs map, in order, to the temp logs folder, the error folder and the base
            // download folder written above.
            for (String path : new String[]{"/tmp/logs/" + name, "/error/" + name, "/download/" + name}) {
                MockHttpServletResponse fetched = download(path);
                assertThat(fetched.getStatus()).as(path).isEqualTo(200);
                assertThat(fetched.getContentType()).isEqualTo("application/octet-stream");
                assertThat(fetched.getContentAsByteArray()).isEqualTo(content);
            }
        } finally {
            // deleteIfExists also covers files that were never written because the loop stopped
            // early.
            for (Path file : new Path[]{temp, error, download}) Files.deleteIfExists(file);
        }
    }

    @Test
    void downloadRules() throws Exception {
        // An upload with no extension in its name is not refused.
        assertThat(upload("/upload", "no-extension", "text/plain", new byte[]{1}).path("hasError").asBoolean()).isFalse();
        // A date made of dots gets 400; a well-formed date and id with no record behind them gets
        // 404.
        assertThat(download("/download/record?date=..-..&id=pom").getStatus()).isEqualTo(400);
        assertThat(download("/download/record?date=2026-01-02&id=0-0").getStatus()).isEqualTo(404);
        assertThat(download("/error/no-such-report.txt").getStatus()).isEqualTo(404);
        assertThat(download("/download/no-such-file.zip").getStatus()).isEqualTo(404);
    }

    private JsonNode generate(String serverName) throws Exception {
        // Returns result.certificate, which holds fullchain and privateKey.
        return post("/nginx-management/ssl/generate", Map.of("serverName", serverName)).path("result").path("certificate");
    }
}
