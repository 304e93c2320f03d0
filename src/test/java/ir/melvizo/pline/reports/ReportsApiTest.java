/*
 * Live queues, system figures and call monitoring: the live queue endpoints admit direct local
 * requests and call center tokens and then answer the queueReport refusal, the system figures
 * come from this machine, and call monitoring answers the callMonitoring refusal.
 */
package ir.melvizo.pline.reports;

import static org.assertj.core.api.Assertions.assertThat;

import ir.melvizo.pline.ApiTestSupport;
import ir.melvizo.pline.models.TblCallCenter;
import ir.melvizo.pline.repositories.CallCentersRepository;

import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

/**
 * Tests reporting endpoints that need no stored data except one call center. The live queue list
 * is an empty array, and the per-queue online and pause calls answer the queueReport refusal. A
 * proxied request gets that far with the token of an enabled call center whose host matches the
 * X-Real-IP value. It is denied with another address, with the test's own token or once the center
 * is disabled. System figures are compared with values read on this machine, a refused AMI create
 * counts as one pending change, and call monitoring answers the callMonitoring refusal.
 */
class ReportsApiTest extends ApiTestSupport {
    /**
     * The refusal text checked across the queue tests.
     */
    private static final String QUEUE_REFUSAL = "Queue report license is not enabled";

    @Autowired
    private CallCentersRepository callCentersRepository;

    @Test
    void liveQueuesAnswerTheQueueReportRefusal() throws Exception {
        // The list is fetched twice: once to check that it is an array and once to check that it
        // has no entries.
        assertThat(get("/crm/queues/live/all").isArray()).isTrue();
        assertThat(get("/crm/queues/live/all")).isEmpty();
        assertThat(messages(get("/crm/queues/online/1/101/0/true"))).contains(QUEUE_REFUSAL);
        assertThat(messages(get("/crm/queues/pause/1/101/true"))).contains(QUEUE_REFUSAL);
    }

    @Test
    void liveQueuesAdmitAProxiedRequestOnlyWithACallCenterToken() throws Exception {
        // The random UUID serves as the center's token and as the source of its unique name.
        String token = UUID.randomUUID().toString();
        TblCallCenter center = new TblCallCenter();
        center.setName("cc-" + token.substring(0, 8));
        center.setToken(token);
        center.setHost("10.9.8.7");
        center = callCentersRepository.save(center);
        try {
            assertThat(proxied("10.9.8.7", token)).contains(QUEUE_REFUSAL);
            assertThat(proxied("10.9.8.6", token)).contains("Access denied");
            // The inherited session token, unlike the center's token, is denied for a proxied
            // request.
            assertThat(proxied("10.9.8.7", this.token)).contains("Access denied");
            // Disabling the center denies even its own token from its own host, so the enabled
            // flag is part of the check.
            center.setEnabled(false);
            callCentersRepository.save(center);
            assertThat(proxied("10.9.8.7", token)).contains("Access denied");
        } finally {
            callCentersRepository.deleteById(center.getId());
        }
    }

    /**
     * Built by hand so that the X-Real-IP and Authorization headers can be set; the pause path is
     * just a gated endpoint to reach.
     */
    private String proxied(String clientIp, String bearer) throws Exception {
        return messages(send(MockMvcRequestBuilders.get("/crm/queues/pause/1/101/false").header("X-Real-IP", clientIp)
                .header("Authorization", "Bearer " + bearer), null));
    }

    @Test
    void systemFiguresComeFromThisMachine() throws Exception {
        // The cast to the com.sun interface gives access to getTotalMemorySize, which the standard
        // interface lacks.
        var os = (com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        // The core count is the number of model name lines in /proc/cpuinfo, so this test needs
        // Linux.
        long cores = Files.readAllLines(Path.of("/proc/cpuinfo")).stream().filter(l -> l.startsWith("model name")).count();
        assertThat(get("/reports/cpu").path("coreCount").asLong()).isEqualTo(cores);
        assertThat(get("/reports/memory").path("totalPhysicalMemory").asLong()).isEqualTo(os.getTotalMemorySize());
        assertThat(get("/reports/hard-disk").path("totalSpace").asLong())
                .isEqualTo(Files.getFileStore(Path.of("/")).getTotalSpace());
        assertThat(get("/reports/network").findValuesAsText("ifName")).contains("lo");
        // A logged action (the refused AMI create) adds one change waiting to be applied.
        long changes = get("/reports/count-changed").path("result").path("cnt").asLong();
        post("/amis", Map.of("username", "ami-" + UUID.randomUUID(), "secret", "s3cret"));
        // The count must be exactly one higher, so nothing else may log a change between the two
        // reads.
        assertThat(get("/reports/count-changed").path("result").path("cnt").asLong()).isEqualTo(changes + 1);
    }

    @Test
    void callMonitoringAnswersItsRefusal() throws Exception {
        // Each monitoring path is checked against the same module name.
        for (String path : new String[]{"channels", "call-info", "channel-stats", "online-calls"}) {
            assertRefused(get("/reports/" + path), "callMonitoring");
        }
        assertRefused(post("/reports/hangup", Map.of("channel", "PJSIP/101-00000001")), "callMonitoring");
    }
}
