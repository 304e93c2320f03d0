/*
 * POST /configs/apply: every generator writes its files under the Asterisk configuration folder
 * and the reload is confirmed by the Asterisk stand-in; the dynamic queue members live before it
 * are logged out first.
 */
package ir.melvizo.pline;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import ir.melvizo.pline.plineServer.PlineTools;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

@ExtendWith(OutputCaptureExtension.class)
class ApplyConfigTest extends ApiTestSupport {

    @Autowired
    private PlineTools plineTools;

    @Test
    void applyWritesTheConfigurationAndReloads() throws Exception {
        // The first eight characters of a random UUID, so the check on pjsip.conf can only match a
        // value written by this run and not one left by an earlier run.
        String userAgent = "Pline-" + UUID.randomUUID().toString().substring(0, 8);
        // The stored globals are read and sent back with only userAgent changed, so every other
        // setting is saved as it was read.
        ObjectNode globals = (ObjectNode) get("/settings/sip-globals");
        globals.put("userAgent", userAgent);
        assertThat(post("/settings/save-sip-globals", globals).path("hasError").asBoolean()).isFalse();

        // Map.of() goes out as the JSON body {}, since send only skips the body when it is null.
        JsonNode answer = post("/configs/apply", Map.of());

        // The whole answer is attached to the assertion so a failed apply shows its messages.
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

    @Test
    void applyLogsOutADynamicMemberAddedWithAName(CapturedOutput output) throws Exception {
        String name = UUID.randomUUID().toString().substring(0, 8);
        String queue = "named-" + name;
        // CREATE lets the append work when queues.conf is not there yet. The section only becomes
        // a queue after the reload on the next line, which has to come before the member is added.
        Files.writeString(Path.of(plineTools.getConfigPath()).resolve("queues.conf"), "\n[" + queue + "]\n",
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        plineTools.execCoreCommand("queue reload all");
        // Added as the restore step and the add/remove feature code add members: under a name.
        assertThat(plineTools.execCoreCommandStringResult("queue add member Local/queue-user-" + name
                + "@pline-queue-users/n to " + queue + " as " + name)).contains("Added interface");

        assertThat(post("/configs/apply", Map.of()).path("hasError").asBoolean()).isFalse();

        // Events prints a line for each member the stand-in removed from a queue.
        for (int i = 0; i < 50 && !output.getOut().contains("QueueMemberRemovedEvent: "); i++) Thread.sleep(100);
        // The loop above polls up to 50 times at 100 ms, about five seconds, because the event can
        // arrive after apply has answered. If the line never shows up, this assertion fails.
        assertThat(output.getOut()).contains("QueueMemberRemovedEvent: ");
    }
}
