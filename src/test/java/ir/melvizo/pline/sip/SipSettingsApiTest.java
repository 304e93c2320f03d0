/*
 * SIP user groups and SIP profiles (created, listed, edited, deleted, with their name rules; a
 * profile in use kept whole), the SIP global and system settings saved and read back, and the HA
 * settings saved and read back without their password, with the licence refusal of enabling HA.
 */
package ir.melvizo.pline.sip;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import ir.melvizo.pline.ApiTestSupport;
import ir.melvizo.pline.plineServer.tools.GlobalTools;
import ir.melvizo.pline.repositories.SipProfileDetailsRepository;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;

/**
 * Drives the SIP configuration endpoints end to end. Groups and profiles are created by name,
 * found in their list by name, renamed and disabled, then deleted. A disabled one drops out of
 * get-profiles-group, and a second delete reports the item not found. One test imports a SIP user
 * bound to a new profile and group from CSV, so the profile delete is refused with its endpoint
 * details intact. The settings tests save and read back the SIP globals, the system SIP settings
 * and the HA config, whose password is withheld on reads and kept when the values that were read
 * are saved.
 */
class SipSettingsApiTest extends ApiTestSupport {

    /**
     * A six-digit random number; it has to be digits because it also forms a SIP uid and feeds the
     * timerB arithmetic.
     */
    private final String suffix = Integer.toString(ThreadLocalRandom.current().nextInt(100000, 999999));

    @Autowired
    private SipProfileDetailsRepository profileDetails;

    @Test
    void groupsAreCreatedListedEditedAndDeleted() throws Exception {
        // one stays for the duplicate checks, while two is renamed, disabled and deleted.
        String one = "grp" + suffix, two = "grp2-" + suffix;
        assertThat(post("/sip-group-users", Map.of("name", one)).path("hasError").asBoolean()).isFalse();
        assertThat(messages(post("/sip-group-users", Map.of("name", one)))).contains("The name is duplicate");
        // A name made only of spaces counts as empty.
        assertThat(messages(post("/sip-group-users", Map.of("name", "  ")))).contains("'Name' cannot be Empty");
        post("/sip-group-users", Map.of("name", two));
        // The create response isn't used for the id, so the id is looked up in the list by name.
        long id = named(get("/sip-group-users"), two).path("id").asLong();

        JsonNode renameToTaken = call(HttpMethod.PATCH, "/sip-group-users", Map.of("id", id, "name", one));
        assertThat(messages(renameToTaken)).contains("The name is duplicate");
        // Disabling the group is what removes it from the sipGroups list checked below, while the
        // enabled one stays.
        call(HttpMethod.PATCH, "/sip-group-users", Map.of("id", id, "name", two + "x", "enable", false));
        assertThat(get("/sip-group-users/" + id).path("name").asText()).isEqualTo(two + "x");
        assertThat(get("/sip-users/get-profiles-group").path("sipGroups").toString()).contains(one).doesNotContain(two + "x");

        assertThat(call(HttpMethod.DELETE, "/sip-group-users/" + id, null).path("hasError").asBoolean()).isFalse();
        // two is a prefix of the renamed name, so doesNotContain(two) also confirms that the
        // renamed group is gone.
        assertThat(get("/sip-group-users").toString()).contains(one).doesNotContain(two);
        assertThat(messages(call(HttpMethod.DELETE, "/sip-group-users/" + id, null))).contains("This item not found");
    }

    @Test
    void profilesAreCreatedListedEditedAndDeleted() throws Exception {
        String name = "prof" + suffix;
        // The profile create answers with error and errorsDesc rather than hasError, so those
        // fields are read directly.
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
        assertThat(messages(call(HttpMethod.DELETE, "/sip-profiles/" + id, null))).contains("This item not found");
    }

    @Test
    void aProfileInUseKeepsItsDetailsWhenItsDeleteIsRefused() throws Exception {
        String name = "used" + suffix;
        post("/sip-profiles", Map.of("name", name));
        post("/sip-group-users", Map.of("name", name));
        long id = named(get("/sip-profiles"), name).path("id").asLong();
        // Count of endpoint detail rows before the refused delete, compared with the count after
        // it.
        int details = profileDetails.getBySipProfileIdAndType(id, "endpoint").size();
        // One CSV user whose 4-prefixed suffix is its caller ids and uid; sip_profile and
        // sip_user_group both name the new profile and group, which puts the profile in use.
        String csv = "acl,call_waiting,caller_id_name,caller_id_number,dnd,enable,outbound_caller_id_name,outbound_caller_id_number,"
                + "parallels,password,ring_time_out,uid,sip_profile,sip_user_group,allow_call_back\n"
                + String.join(",", "", "true", "N", "4" + suffix, "false", "true", "N", "4" + suffix, "", "pw", "30", "4" + suffix, name, name, "true") + "\n";
        upload("/sip-users/import", "users.csv", "text/csv", csv.getBytes(StandardCharsets.UTF_8));
        long user = 0;
        // The import response isn't read; the user's id is found by scanning for its uid and stays
        // 0 if the user is absent.
        for (JsonNode u : get("/sip-users")) if (u.path("uid").asText().equals("4" + suffix)) user = u.path("id").asLong();

        assertThat(messages(call(HttpMethod.DELETE, "/sip-profiles/" + id, null))).contains("This item is in use and cannot be deleted");
        // The refusal must not have removed any of the profile's endpoint details.
        assertThat(profileDetails.getBySipProfileIdAndType(id, "endpoint")).hasSize(details);
        // Only the user is removed; the profile and the group stay.
        call(HttpMethod.DELETE, "/sip-users/" + user, null);
    }

    @Test
    void sipSettingsAreSavedAndReadBack() throws Exception {
        ObjectNode globals = (ObjectNode) get("/settings/sip-globals");
        // put chains on the same node: the user agent changes and the port is pushed out of range
        // to hit the validation.
        globals.put("userAgent", "UA-" + suffix).put("udpPort", 70000);
        assertThat(messages(post("/settings/save-sip-globals", globals)))
                .contains("UDP port must be between 1 and 65535");
        globals.put("udpPort", 5070);
        assertThat(post("/settings/save-sip-globals", globals).path("hasError").asBoolean()).isFalse();
        assertThat(get("/settings/sip-globals").path("userAgent").asText()).isEqualTo("UA-" + suffix);

        ObjectNode system = (ObjectNode) get("/settings/system-sip-settings");
        // A value that depends on the run and lies between 30000 and 30999, for example suffix
        // 123456 gives 30456, so the read-back cannot pass on a value already stored.
        int timerB = 30000 + Integer.parseInt(suffix) % 1000;
        post("/settings/save-system-sip-settings", system.put("timerB", timerB));
        assertThat(get("/settings/system-sip-settings").path("timerB").asInt()).isEqualTo(timerB);
    }

    @Test
    void aFailedSaveOfTheSystemSipSettingsIsReported() throws Exception {
        ObjectNode gone = ((ObjectNode) get("/settings/system-sip-settings")).put("id", Long.MAX_VALUE);
        // A save aimed at an id that has no settings row fails, and the response flags it.
        assertThat(post("/settings/save-system-sip-settings", gone).path("hasError").asBoolean()).isTrue();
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
        // With HA disabled, applying answers with the remove action.
        assertThat(post("/settings/ha-apply", null).path("result").path("action").asText()).isEqualTo("remove");

        // putAll overwrites three keys of the mutable map, and enabling HA is then refused by the
        // licence.
        ha.putAll(Map.of("enable", true, "publisher", "10.0.0.1", "subscriber", "10.0.0.2"));
        assertThat(messages(post("/settings/ha", ha))).contains("HA license is not enabled");
        // The refused save leaves the stored enable flag false.
        assertThat(get("/settings/ha").path("ha").path("enable").asBoolean()).isFalse();
    }

    @Test
    void haReadingGivesNoPasswordAndSavingWhatWasReadKeepsTheStoredOne() throws Exception {
        Map<String, Object> ha = Map.of("enable", false, "publisher", "", "subscriber", "",
                "haType", "SUBSCRIBER", "port", 5433, "username", "repl" + suffix, "password", "pw" + suffix);
        post("/settings/ha", ha);
        JsonNode read = get("/settings/ha");
        // Neither this run's password nor the DbPass field name appears anywhere in the response.
        assertThat(read.toString()).doesNotContain("pw" + suffix, "DbPass");

        // The ha node read back has no password, yet saving it keeps the password from the first
        // save in ha-config.conf under the base directory.
        assertThat(post("/settings/ha", read.path("ha")).path("hasError").asBoolean()).isFalse();
        assertThat(Files.readString(Path.of(GlobalTools.getBaseDir(), "ha-config.conf"))).contains("password=pw" + suffix);
    }
}
