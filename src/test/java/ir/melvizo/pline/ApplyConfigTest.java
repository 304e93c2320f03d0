/*
 * POST /configs/apply: every generator writes its files under the Asterisk configuration folder
 * and the reload is confirmed by the Asterisk stand-in.
 */
package ir.melvizo.pline;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import ir.melvizo.pline.plineServer.PlineTools;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class ApplyConfigTest extends ApiTestSupport {

    @Autowired
    private PlineTools plineTools;

    @Test
    void applyWritesTheConfigurationAndReloads() throws Exception {
        String userAgent = "Pline-" + UUID.randomUUID().toString().substring(0, 8);
        ObjectNode globals = (ObjectNode) get("/settings/sip-globals");
        globals.put("userAgent", userAgent);
        assertThat(post("/settings/save-sip-globals", globals).path("hasError").asBoolean()).isFalse();

        JsonNode answer = post("/configs/apply", Map.of());

        assertThat(answer.path("hasError").asBoolean()).as(answer.toString()).isFalse();
        Path config = Path.of(plineTools.getConfigPath());
        assertThat(Files.readString(config.resolve("pjsip.conf"))).contains("user_agent=" + userAgent);
        assertThat(Files.readString(config.resolve("extensions.conf"))).contains("#include routings/*.conf");
        assertThat(Files.readString(config.resolve("manager.d/pline.conf"))).contains("secret=");
        for (String file : new String[]{"queues.conf", "musiconhold.conf", "voicemail.conf", "features.conf", "http.conf",
                "modules/feature-codes.conf", "modules/fax.conf", "routings/internal-route.conf"}) {
            assertThat(config.resolve(file)).exists();
        }
    }
}
