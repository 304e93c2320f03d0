/*
 * SIP user groups and SIP profiles (created, listed, edited, deleted, with their name rules), the
 * SIP global and system settings saved and read back, and the HA settings saved and read back with
 * the licence refusal of enabling HA.
 */
package ir.melvizo.pline.sip;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import ir.melvizo.pline.ApiTestSupport;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

class SipSettingsApiTest extends ApiTestSupport {

    private final String suffix = Integer.toString(ThreadLocalRandom.current().nextInt(100000, 999999));

    @Test
    void groupsAreCreatedListedEditedAndDeleted() throws Exception {
        String one = "grp" + suffix, two = "grp2-" + suffix;
        assertThat(post("/sip-group-users", Map.of("name", one)).path("hasError").asBoolean()).isFalse();
        assertThat(messages(post("/sip-group-users", Map.of("name", one)))).contains("The name is duplicate");
        assertThat(messages(post("/sip-group-users", Map.of("name", "  ")))).contains("'Name' cannot be Empty");
        post("/sip-group-users", Map.of("name", two));
        long id = named(get("/sip-group-users"), two).path("id").asLong();

        JsonNode renameToTaken = call(HttpMethod.PATCH, "/sip-group-users", Map.of("id", id, "name", one));
        assertThat(messages(renameToTaken)).contains("The name is duplicate");
        call(HttpMethod.PATCH, "/sip-group-users", Map.of("id", id, "name", two + "x", "enable", false));
        assertThat(get("/sip-group-users/" + id).path("name").asText()).isEqualTo(two + "x");
        assertThat(get("/sip-users/get-profiles-group").path("sipGroups").toString()).contains(one).doesNotContain(two + "x");

        assertThat(call(HttpMethod.DELETE, "/sip-group-users/" + id, null).path("hasError").asBoolean()).isFalse();
        assertThat(get("/sip-group-users").toString()).contains(one).doesNotContain(two);
    }

    @Test
    void profilesAreCreatedListedEditedAndDeleted() throws Exception {
        String name = "prof" + suffix;
        assertThat(post("/sip-profiles", Map.of("name", name)).path("error").asBoolean()).isFalse();
        assertThat(post("/sip-profiles", Map.of("name", name)).path("errorsDesc").toString()).contains("The name is duplicate");
        assertThat(messages(post("/sip-profiles", Map.of("name", "")))).contains("'Name' cannot be Empty");
        long id = named(get("/sip-profiles"), name).path("id").asLong();
        assertThat(get("/sip-users/get-profiles-group").path("profiles").toString()).contains(name);

        call(HttpMethod.PATCH, "/sip-profiles", Map.of("id", id, "name", name + "x", "enable", false));
        assertThat(get("/sip-profiles/" + id).path("name").asText()).isEqualTo(name + "x");
        assertThat(get("/sip-users/get-profiles-group").path("profiles").toString()).doesNotContain(name);

        assertThat(call(HttpMethod.DELETE, "/sip-profiles/" + id, null).path("hasError").asBoolean()).isFalse();
        assertThat(get("/sip-profiles").toString()).doesNotContain(name);
    }

    @Test
    void sipSettingsAreSavedAndReadBack() throws Exception {
        ObjectNode globals = (ObjectNode) get("/settings/sip-globals");
        globals.put("userAgent", "UA-" + suffix).put("udpPort", 70000);
        assertThat(messages(post("/settings/save-sip-globals", globals)))
                .contains("UDP port must be between 1 and 65535");
        globals.put("udpPort", 5070);
        assertThat(post("/settings/save-sip-globals", globals).path("hasError").asBoolean()).isFalse();
        assertThat(get("/settings/sip-globals").path("userAgent").asText()).isEqualTo("UA-" + suffix);

        ObjectNode system = (ObjectNode) get("/settings/system-sip-settings");
        int timerB = 30000 + Integer.parseInt(suffix) % 1000;
        post("/settings/save-system-sip-settings", system.put("timerB", timerB));
        assertThat(get("/settings/system-sip-settings").path("timerB").asInt()).isEqualTo(timerB);
    }

    @Test
    void haSettingsAreSavedAndReadBackAndEnablingIsRefusedByTheLicence() throws Exception {
        // No publisher or subscriber: ha-apply below then removes nothing on this machine.
        Map<String, Object> ha = new HashMap<>(Map.of("enable", false, "publisher", "", "subscriber", "",
                "haType", "SUBSCRIBER", "port", 5433, "username", "repl" + suffix, "password", "secret"));
        assertThat(post("/settings/ha", ha).path("hasError").asBoolean()).isFalse();
        JsonNode read = get("/settings/ha").path("ha");
        assertThat(read.path("username").asText()).isEqualTo("repl" + suffix);
        assertThat(read.path("haType").asText()).isEqualTo("SUBSCRIBER");
        assertThat(read.path("port").asInt()).isEqualTo(5433);
        assertThat(messages(get("/settings/ha/status"))).contains("HA is currently disabled.");
        assertThat(post("/settings/ha-apply", null).path("result").path("action").asText()).isEqualTo("remove");

        ha.putAll(Map.of("enable", true, "publisher", "10.0.0.1", "subscriber", "10.0.0.2"));
        assertThat(messages(post("/settings/ha", ha))).contains("HA license is not enabled");
        assertThat(get("/settings/ha").path("ha").path("enable").asBoolean()).isFalse();
    }
}
