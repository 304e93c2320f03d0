/*
 * Licence registration and updates: every request to the licence server stand-in answers with its
 * refusal, an uploaded update package is unpacked over the service's folder with its log readable,
 * and a licence file that is not one is neither accepted nor installed.
 */
package ir.melvizo.pline.system;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;

import ir.melvizo.pline.ApiTestSupport;
import ir.melvizo.pline.plineServer.tools.GlobalTools;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

/**
 * Licence registration and update endpoints, checked through their replies, the polled update log
 * and the files under the service's base folder.
 */
class LicenceUpdateApiTest extends ApiTestSupport {
    /**
     * Every registration call below is expected to carry this text among its messages.
     */
    private static final String REFUSAL = "this licence server issues no licences";

    @Test
    void registrationIsRefusedByTheLicenceServer() throws Exception {
        assertThat(messages(post("/app/send-code", Map.of("mobileNumber", "09120000000"))))
                .contains(REFUSAL);
        assertThat(messages(post("/app/mobile-verify", Map.of("mobile", "09120000000", "code", "1234", "serial", "0000"))))
                .contains(REFUSAL);
        // Registration is refused as an error whose message names the serial that was sent.
        JsonNode register = post("/app/register", Map.of("serial", "0000", "attributes", Map.of("f_name", "Ali")));
        assertThat(register.path("hasError").asBoolean()).isTrue();
        assertThat(messages(register)).contains("Registration of serial 0000 was refused");
        // Online info still returns an info object while registration is refused.
        assertThat(post("/app/online-get-info", null).path("result").has("info")).isTrue();
    }

    @Test
    void updatePackageIsUnpackedWithItsLog() throws Exception {
        // The entry name is relative, so unpacking over the base folder puts it at
        // baseDir/tmp/update-<uuid>.txt, where it is checked below.
        String marker = "tmp/update-" + UUID.randomUUID() + ".txt";
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry(marker));
            out.write("updated".getBytes(StandardCharsets.UTF_8));
        }
        // The update runs in the background: the reply only says it started, and waitForLog polls
        // until the log records its exit code.
        assertThat(upload("/app/update", "pline-update.zip", "application/zip", zip.toByteArray())
                .path("message").asText()).isEqualTo("Update process started.");
        String logs = waitForLog("Update finished with exit code");
        assertThat(logs).contains("Copying files into");
        assertThat(Path.of(GlobalTools.getBaseDir(), marker)).hasContent("updated");

        // The result of the online update is not checked; it is its log that records a fatal error
        // mentioning 403.
        post("/app/online-update", Map.of("name", "pline-2.0.zip"));
        assertThat(waitForLog("FATAL ERROR")).contains("403");
    }

    @Test
    void aLicenceFileThatIsNotOneIsNotInstalled() throws Exception {
        // The extension is checked first, so the one-byte body is never read.
        assertThat(messages(upload("/app/upload", "licence.txt", "text/plain", new byte[]{1})))
                .contains("The file format must be lic or cti");
        // A .lic name with junk content is parsed and reported invalid, and no license.lic is
        // written into the base folder.
        JsonNode checked = upload("/app/upload", "pline.lic", "application/octet-stream",
                "not a licence".getBytes(StandardCharsets.UTF_8));
        assertThat(checked.path("result").path("info").path("valid").asBoolean()).isFalse();
        assertThat(Path.of(GlobalTools.getBaseDir(), "license.lic")).doesNotExist();
        // Saving by an absolute path outside the service's folder gets the generic error.
        assertThat(messages(post("/app/save", Map.of("filename", "/etc/hostname"))))
                .contains("An error has occurred. try again");
    }

    /**
     * Polls up to 40 times, 250 ms apart, for at most about 10 seconds. The last logs are returned
     * even when the text never showed up, so the caller's assertion reports the failure.
     */
    private String waitForLog(String text) throws Exception {
        String logs = "";
        for (int i = 0; i < 40 && !logs.contains(text); i++) {
            Thread.sleep(250);
            // The logs node is turned into its JSON text, so contains works whether it holds a
            // string or an array.
            logs = get("/app/update-logs").path("logs").toString();
        }
        return logs;
    }
}
