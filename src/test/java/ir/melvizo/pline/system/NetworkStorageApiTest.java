/*
 * Network (interfaces, addresses, routes and VLANs read from this machine, the licence refusal of
 * every write) and storage (NAS and disk-rewrite settings saved and read back, with their rules).
 */
package ir.melvizo.pline.system;

import static org.assertj.core.api.Assertions.assertThat;

import ir.melvizo.pline.ApiTestSupport;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

class NetworkStorageApiTest extends ApiTestSupport {

    @Test
    void networkStateIsReadFromThisMachine() throws Exception {
        JsonNode interfaces = get("/network/interfaces");
        assertThat(interfaces.isArray()).isTrue();
        interfaces.forEach(i -> assertThat(i.path("link_type").asText()).isEqualTo("ether"));
        JsonNode routes = get("/network/routes");
        assertThat(routes.isArray()).isTrue();
        routes.forEach(r -> assertThat(r.path("gateway").asText()).isNotBlank());
        assertThat(get("/network/address").isArray()).isTrue();
        assertThat(get("/network/vlan").isArray()).isTrue();
    }

    @Test
    void networkWritesAreRefusedWithoutALicence() throws Exception {
        assertThat(post("/network/address", List.of(Map.of("ifName", "eth0", "dhcp", true, "enable", true)))
                .path("messages").toString()).contains("Network interface license limit exceeded");
        assertThat(post("/network/routes", List.of()).path("messages").toString())
                .contains("Network routing license limit exceeded");
        JsonNode vlan = post("/network/vlan", Map.of("ifName", "eth0", "tag", 10));
        assertThat(vlan.path("hasError").asBoolean()).isTrue();
        assertThat(vlan.path("messages").toString()).contains("An error occurred. please try again later");
    }

    @Test
    void vlanRules() throws Exception {
        assertThat(post("/network/vlan", Map.of("ifName", "eth0", "tag", 0)).path("messages").toString())
                .contains("VLAN tag must be between 1 and 4094");
        assertThat(post("/network/vlan", Map.of("ifName", "", "tag", 5)).path("messages").toString())
                .contains("The Interface cannot be empty");
        assertThat(call(HttpMethod.PATCH, "/network/vlan", Map.of("ifName", "no-such-nic", "tag", 5))
                .path("messages").toString()).contains("Incorrect network for add VLAN");
        assertThat(call(HttpMethod.DELETE, "/network/vlan/" + Long.MAX_VALUE, null).path("messages").toString())
                .contains("Vlan not found");
        assertThat(get("/network/vlan/" + Long.MAX_VALUE).path("ifName").asText()).isEmpty();
    }

    @Test
    void nasSettingsAreSavedAndReadBack() throws Exception {
        JsonNode current = get("/nas_storage/nas_storage");
        String host = "nas-" + UUID.randomUUID().toString().substring(0, 8) + ".local";
        Map<String, Object> settings = new HashMap<>(Map.of("type", "NFS4", "host", host,
                "path", "/export/pbx", "enable", false, "backup", true));
        if (!current.path("id").isNull()) settings.put("id", current.path("id").asLong());
        assertThat(post("/nas_storage/nas_storage", settings).path("hasError").asBoolean()).isFalse();
        JsonNode saved = get("/nas_storage/nas_storage");
        assertThat(saved.path("host").asText()).isEqualTo(host);
        assertThat(saved.path("type").asText()).isEqualTo("NFS4");
        assertThat(get("/nas_storage/status/" + saved.path("id").asLong()).path("result").path("status").asBoolean())
                .isFalse();
    }

    @Test
    void nasRules() throws Exception {
        assertThat(post("/nas_storage/nas_storage", Map.of("type", "NFS4", "host", "nas.local", "enable", true))
                .path("messages").toString()).contains("NAS storage license is not enabled");
        assertThat(post("/nas_storage/nas_storage", Map.of("type", "Samba", "host", "nas.local",
                "username", "pbx", "password", " ", "enable", false))
                .path("messages").toString()).contains("Username and password are required for Samba.");
    }

    @Test
    void rewriteSettingsAreSavedAndReadBack() throws Exception {
        int percentage = ThreadLocalRandom.current().nextInt(50, 99);
        assertThat(post("/nas_storage/rewrite", Map.of("percentage", percentage, "enable", true))
                .path("hasError").asBoolean()).isFalse();
        assertThat(get("/nas_storage/rewrite").path("percentage").asInt()).isEqualTo(percentage);
        assertThat(post("/nas_storage/rewrite", Map.of("percentage", 100, "enable", true))
                .path("messages").toString()).contains("Percentage must not exceed 99%.");
        assertThat(get("/nas_storage/rewrite").path("percentage").asInt()).isEqualTo(percentage);
    }
}
