/*
 * Network (interfaces, addresses, routes and VLANs read from this machine, the licence refusal of
 * every write) and storage (NAS and disk-rewrite settings saved and read back, with their rules).
 */
package ir.melvizo.pline.system;

import static org.assertj.core.api.Assertions.assertThat;

import ir.melvizo.pline.ApiTestSupport;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.Inet4Address;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

/**
 * Network reads compared with this machine's own /sys and /proc files, network writes that the
 * licence refuses, and NAS and disk-rewrite settings saved and read back.
 */
class NetworkStorageApiTest extends ApiTestSupport {

    @Test
    void networkStateIsReadFromThisMachine() throws Exception {
        // Every Ethernet link of this machine (type 1 in /sys/class/net) but host VLANs is listed.
        List<String> ether = new ArrayList<>();
        try (var links = Files.list(Path.of("/sys/class/net"))) {
            // The cast lets the for-each walk the stream through its iterator; the try closes the
            // directory listing.
            for (Path link : (Iterable<Path>) links::iterator) {
                Path type = link.resolve("type");
                String name = link.getFileName().toString();
                if (Files.isRegularFile(type) && Files.readString(type).trim().equals("1") && !name.contains(".")) ether.add(name);
            }
        }
        JsonNode interfaces = get("/network/interfaces");
        // The API may list more, but each Ethernet link found here must appear, and each listed
        // interface must be of link type ether.
        assertThat(interfaces.findValuesAsText("ifname")).containsAll(ether);
        interfaces.forEach(i -> assertThat(i.path("link_type").asText()).isEqualTo("ether"));
        JsonNode routes = get("/network/routes");
        assertThat(routes.isArray()).isTrue();
        // Each route the API lists must have a gateway.
        routes.forEach(r -> assertThat(r.path("gateway").asText()).isNotBlank());
        // The link of the default route (/proc/net/route) comes back as an address row with its IPv4 address.
        String dev = Files.readAllLines(Path.of("/proc/net/route")).stream().map(l -> l.split("\\s+"))
                .filter(f -> f[1].equals("00000000")).findFirst().orElseThrow()[0];
        // The default-route device is the first field of the first row whose second field (the
        // destination) is zeros; the header row never matches. This takes that device's first IPv4
        // address.
        String address = NetworkInterface.getByName(dev).getInterfaceAddresses().stream().map(InterfaceAddress::getAddress)
                .filter(Inet4Address.class::isInstance).findFirst().orElseThrow().getHostAddress();
        JsonNode rows = get("/network/address");
        assertThat(rows.findValuesAsText("ifName")).contains(dev);
        // Only rows for that device are checked: each must be enabled and carry its address.
        rows.forEach(row -> {
            if (!row.path("ifName").asText().equals(dev)) return;
            assertThat(row.path("enable").asBoolean()).isTrue();
            assertThat(row.path("address").asText()).isEqualTo(address);
        });
        assertThat(get("/network/vlan").isArray()).isTrue();
    }

    /** Each write names a missing interface, so that past the licence it would still change nothing here. */
    @Test
    void networkWritesAreRefusedWithoutALicence() throws Exception {
        // Each write names an interface that does not exist. Address and route writes are refused
        // with their licence messages.
        assertThat(messages(post("/network/address", List.of(Map.of("ifName", "no-such-nic", "dhcp", true, "enable", true)))))
                .contains("Network interface license limit exceeded");
        assertThat(messages(post("/network/routes", List.of(Map.of("destNetwork", "10.9.0.0/16", "gateway", "10.9.0.1",
                "devName", "no-such-nic"))))).contains("Network routing license limit exceeded");
        // A VLAN write on that interface gets the generic error with hasError set.
        JsonNode vlan = post("/network/vlan", Map.of("ifName", "no-such-nic", "tag", 10));
        assertThat(vlan.path("hasError").asBoolean()).isTrue();
        assertThat(messages(vlan)).contains("An error occurred. please try again later");
    }

    @Test
    void vlanRules() throws Exception {
        // Tag 0 is below the allowed 1 to 4094, and an empty interface name has its own message.
        assertThat(messages(post("/network/vlan", Map.of("ifName", "eth0", "tag", 0))))
                .contains("VLAN tag must be between 1 and 4094");
        assertThat(messages(post("/network/vlan", Map.of("ifName", "", "tag", 5))))
                .contains("The Interface cannot be empty");
        assertThat(messages(call(HttpMethod.PATCH, "/network/vlan", Map.of("ifName", "no-such-nic", "tag", 5))))
                .contains("Incorrect network for add VLAN");
        // Long.MAX_VALUE is used as an id no row has. Delete reports "not found", while get
        // answers with an empty ifName instead of an error.
        assertThat(messages(call(HttpMethod.DELETE, "/network/vlan/" + Long.MAX_VALUE, null)))
                .contains("Vlan not found");
        assertThat(get("/network/vlan/" + Long.MAX_VALUE).path("ifName").asText()).isEmpty();
    }

    @Test
    void nasSettingsAreSavedAndReadBack() throws Exception {
        // The stored settings are read first: when they carry an id that is not JSON null, it is
        // sent back so the save updates that row.
        JsonNode current = get("/nas_storage/nas_storage");
        String host = "nas-" + UUID.randomUUID().toString().substring(0, 8) + ".local";
        Map<String, Object> settings = new HashMap<>(Map.of("type", "NFS4", "host", host,
                "path", "/export/pbx", "enable", false, "backup", true));
        if (!current.path("id").isNull()) settings.put("id", current.path("id").asLong());
        assertThat(post("/nas_storage/nas_storage", settings).path("hasError").asBoolean()).isFalse();
        JsonNode saved = get("/nas_storage/nas_storage");
        assertThat(saved.path("host").asText()).isEqualTo(host);
        assertThat(saved.path("type").asText()).isEqualTo("NFS4");
        // The status of the saved share, which is disabled, reads false.
        assertThat(get("/nas_storage/status/" + saved.path("id").asLong()).path("result").path("status").asBoolean())
                .isFalse();
    }

    @Test
    void nasRules() throws Exception {
        // Enabling NAS is refused by the licence; Samba with a blank password is refused because
        // both username and password are required.
        assertThat(messages(post("/nas_storage/nas_storage", Map.of("type", "NFS4", "host", "nas.invalid", "enable", true))))
                .contains("NAS storage license is not enabled");
        assertThat(messages(post("/nas_storage/nas_storage", Map.of("type", "Samba", "host", "nas.local",
                "username", "pbx", "password", " ", "enable", false))))
                .contains("Username and password are required for Samba.");
    }

    @Test
    void rewriteSettingsAreSavedAndReadBack() throws Exception {
        // A random value from 50 to 98 lets the read-back show this save.
        int percentage = ThreadLocalRandom.current().nextInt(50, 99);
        assertThat(post("/nas_storage/rewrite", Map.of("percentage", percentage, "enable", true))
                .path("hasError").asBoolean()).isFalse();
        assertThat(get("/nas_storage/rewrite").path("percentage").asInt()).isEqualTo(percentage);
        // 100 is refused, and the value saved before stays in place.
        assertThat(messages(post("/nas_storage/rewrite", Map.of("percentage", 100, "enable", true))))
                .contains("Percentage must not exceed 99%.");
        assertThat(get("/nas_storage/rewrite").path("percentage").asInt()).isEqualTo(percentage);
    }
}
