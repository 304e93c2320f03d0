/*
 * SIP users and their voice mail boxes: the licence refusal and field messages of a create, the
 * bulk add refused by the licence, users brought in by a CSV import then listed, edited one by one
 * and in bulk, exported and deleted, a deleted user taking every hot extension that calls it
 * along, and the voice mail of a user read and its create refused.
 */
package ir.melvizo.pline.sip;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import ir.melvizo.pline.ApiTestSupport;
import ir.melvizo.pline.enums.PlineActions;
import ir.melvizo.pline.models.TblHotExtensions;
import ir.melvizo.pline.repositories.HotExtensionRepository;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;

/**
 * Each test works on its own users, profile and group, all named with the random suffix, so rows
 * left by other tests or earlier runs are never matched; the private helpers at the end turn uids
 * into ids and "uid,enable" pairs into a CSV upload.
 */
class SipUsersApiTest extends ApiTestSupport {

    /**
     * Six-digit number from 100000 up to 999998. JUnit makes a new instance for each test method,
     * so each test gets its own value. The leading digit (5 to 9) keeps the uids of different
     * tests apart: suffix 123456 gives 7123456 for the create test and 8123456 for the import
     * test.
     */
    private final String suffix = Integer.toString(ThreadLocalRandom.current().nextInt(100000, 999999));

    /**
     * Hot extensions are written straight through this repository, not the API, and read back
     * through it after the delete.
     */
    @Autowired
    private HotExtensionRepository hotExtensions;

    @Test
    void createsAreRefusedByTheLicenceAndEmptyFieldsGetTheirMessages() throws Exception {
        Map<String, Object> ids = profileAndGroup();
        // Copied into a HashMap because the map from profileAndGroup is built with Map.of and
        // cannot take put.
        Map<String, Object> user = new HashMap<>(ids);
        user.putAll(Map.of("uid", "7" + suffix, "callerIdName", "A", "callerIdNumber", "7" + suffix));
        // Even a complete body gets the licence refusal, so no user with this uid exists
        // afterwards.
        assertThat(messages(post("/sip-users", user))).contains("It is not possible to create this SIP user");

        // Turning on the hide-caller-ID flag adds its own licence message to the refusal.
        user.put("hideCallerIdInboundCalls", true);
        assertThat(messages(post("/sip-users", user))).contains("Hide caller ID license is not enabled");

        // A uid of one space counts as empty, the same as the empty caller ID number, and each
        // field gets its own message.
        user.putAll(Map.of("uid", " ", "callerIdNumber", ""));
        assertThat(messages(post("/sip-users", user))).contains("'UID' cannot be Empty", "'CallerId Number' cannot be Empty");
        JsonNode noProfile = post("/sip-users", Map.of("uid", "7" + suffix, "callerIdNumber", "7" + suffix));
        assertThat(messages(noProfile)).contains("SIP Profile is required", "SIP User Group is required");

        // The range covers two uids: suffix 123456 gives "7123456-7123457". id() passes the
        // profile and group ids as plain text, not as nested maps.
        JsonNode bulk = post("/sip-users/add-group-sip-users", Map.of("range", "7" + suffix + "-7" + (Integer.parseInt(suffix) + 1),
                "passwordType", "random", "sipProfile", id(ids, "sipProfile"), "sipGroup", id(ids, "sipUserGroup")));
        // The refusal comes back as an error whose result links to a file, and the licence reason
        // is in that file's text.
        assertThat(bulk.path("hasError").asBoolean()).isTrue();
        assertThat(text(bulk.path("result").path("file").asText())).contains("license limit");
        // The uid is matched with its quotes, so a longer value that merely contains it does not
        // count. Neither the single nor the bulk create left a user behind.
        assertThat(get("/sip-users").toString()).doesNotContain("\"7" + suffix + "\"");
    }

    @Test
    void importedUsersAreListedEditedExportedAndDeleted() throws Exception {
        // Both uids come from the same suffix; importUsers marks a enabled and b disabled.
        String a = "8" + suffix, b = "9" + suffix;
        JsonNode imported = importUsers(a + ",true", b + ",false");
        assertThat(messages(imported)).contains("Successfully imported 2 SIP users").doesNotContain("errors occurred");
        assertThat(imported.path("hasError").asBoolean()).isFalse();
        assertThat(get("/sip-users").toString()).contains("\"" + a + "\"", "\"" + b + "\"");
        // all-active leaves out disabled users, so only a appears there.
        assertThat(get("/sip-users/all-active").toString()).contains("\"" + a + "\"").doesNotContain("\"" + b + "\"");

        // The whole fetched user is edited in place and sent back as the PATCH body.
        JsonNode user = get("/sip-users/" + idOf(a));
        ((ObjectNode) user).put("callerIdName", "Renamed").put("callLimitTime", 121);
        // A value of 121 is one over the allowed 0 to 120; the message names it Ring TimeOut. The
        // value 10 is then accepted.
        assertThat(messages(call(HttpMethod.PATCH, "/sip-users", user))).contains("Ring TimeOut value should be between 0 and 120");
        ((ObjectNode) user).put("callLimitTime", 10);
        assertThat(call(HttpMethod.PATCH, "/sip-users", user).path("hasError").asBoolean()).isFalse();
        assertThat(get("/sip-users/" + idOf(a)).path("callerIdName").asText()).isEqualTo("Renamed");

        // The bulk edit takes a comma list of uids; with upDnd and dnd both true, b afterwards
        // reads dnd true.
        JsonNode bulkEdit = post("/sip-users/edit-group-sip-users", Map.of("usersRange", a + "," + b, "upDnd", true, "dnd", true));
        assertThat(bulkEdit.path("hasError").asBoolean()).isFalse();
        assertThat(get("/sip-users/" + idOf(b)).path("dnd").asBoolean()).isTrue();

        String file = get("/sip-users/export").path("result").path("file").asText();
        // Each exported row has the caller ID name followed by the caller ID number, which the
        // import set to the uid, so "Renamed," + a shows the edit reached the export.
        assertThat(text(file)).contains("Renamed," + a, "," + b + ",");

        assertThat(post("/sip-users/delete-group-sip-users", Map.of("range", b)).path("hasError").asBoolean()).isFalse();
        // The id is read before the delete because idOf throws once the user is gone.
        long idA = idOf(a);
        assertThat(call(HttpMethod.DELETE, "/sip-users/" + idA, null).path("hasError").asBoolean()).isFalse();
        // A second delete of the same id reports "not found" instead of succeeding again.
        assertThat(messages(call(HttpMethod.DELETE, "/sip-users/" + idA, null))).contains("SIP User not found");
        assertThat(get("/sip-users").toString()).doesNotContain("\"" + a + "\"", "\"" + b + "\"");
    }

    @Test
    void deletingAUserRemovesEveryHotExtensionThatCallsIt() throws Exception {
        String uid = "5" + suffix;
        // The import result is not checked here; idOf throws AssertionError if the user did not
        // arrive.
        importUsers(uid + ",true");
        long id = idOf(uid);
        // Two hot extensions, both ending with the suffix, each point at this user through a
        // SIPUser action whose value is the user id.
        for (String number : new String[]{"*71" + suffix, "*72" + suffix}) {
            TblHotExtensions hot = new TblHotExtensions();
            hot.setNumber(number);
            hot.getAction().setAction(PlineActions.SIPUser);
            hot.getAction().setValue(id);
            hotExtensions.save(hot);
        }

        assertThat(call(HttpMethod.DELETE, "/sip-users/" + id, null).path("hasError").asBoolean()).isFalse();
        // After the delete, no hot extension ending with this suffix is left, so both rows went
        // with the user.
        assertThat(hotExtensions.findAll()).noneMatch(h -> h.getNumber().endsWith(suffix));
    }

    @Test
    void voiceMailOfAUserIsReadAndItsCreateIsRefusedByTheLicence() throws Exception {
        String uid = "6" + suffix;
        importUsers(uid + ",true");
        long id = idOf(uid);
        // The voice mail box is read by the user's id right after the import and names that user's
        // uid.
        JsonNode box = get("/voice-mails/" + id);
        assertThat(box.path("sipUser").path("uid").asText()).isEqualTo(uid);
        assertThat(get("/voice-mails").isArray()).isTrue();

        // A save for an existing user is refused by the licence; a save without a user is refused
        // for the missing user. The user is then deleted without checking the result.
        JsonNode saved = call(HttpMethod.PATCH, "/voice-mails", Map.of("sipUser", Map.of("id", id), "password", "1234"));
        assertThat(messages(saved)).contains("Voicemail license limit exceeded");
        assertThat(messages(call(HttpMethod.PATCH, "/voice-mails", Map.of("password", "1234")))).contains("SIP user is required");
        call(HttpMethod.DELETE, "/sip-users/" + id, null);
    }

    /** A new enabled profile and group, as the ids a SIP user body refers to. */
    private Map<String, Object> profileAndGroup() throws Exception {
        // The results of both creates are ignored; the lookup below finds their ids by name.
        post("/sip-profiles", Map.of("name", "prof" + suffix));
        post("/sip-group-users", Map.of("name", "grp" + suffix));
        JsonNode both = get("/sip-users/get-profiles-group");
        // The ids come back nested, for example {"sipProfile": {"id": 4}, "sipUserGroup": {"id":
        // 9}}, the same shape a create body uses.
        return Map.of("sipProfile", Map.of("id", named(both.path("profiles"), "prof" + suffix).path("id").asLong()),
                "sipUserGroup", Map.of("id", named(both.path("sipGroups"), "grp" + suffix).path("id").asLong()));
    }

    /** Imports one CSV row per "uid,enable" given, in this test's profile and group. */
    private JsonNode importUsers(String... users) throws Exception {
        // The CSV refers to the profile and group by name, so both must exist before the upload.
        profileAndGroup();
        // There are 15 header columns, and each row below fills them in the same order.
        StringBuilder csv = new StringBuilder("acl,call_waiting,caller_id_name,caller_id_number,dnd,enable,"
                + "outbound_caller_id_name,outbound_caller_id_number,parallels,password,ring_time_out,uid,sip_profile,sip_user_group,allow_call_back\n");
        for (String user : users) {
            // f[0] is the uid and f[1] the enable flag; a row such as "8123456,true" needs exactly
            // one comma.
            String[] f = user.split(",");
            // For "8123456,true" the row is: empty acl, call waiting true, name N8123456, number
            // 8123456, dnd false, enable true, outbound name N, outbound number 8123456, empty
            // parallels, password pw, ring timeout 30, uid 8123456, then the suffixed profile and
            // group and allow callback true.
            csv.append(String.join(",", "", "true", "N" + f[0], f[0], "false", f[1], "N", f[0], "", "pw", "30", f[0],
                    "prof" + suffix, "grp" + suffix, "true")).append('\n');
        }
        return upload("/sip-users/import", "users.csv", "text/csv", csv.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String id(Map<String, Object> ids, String key) {
        // Reads one of the nested {"id": n} maps built by profileAndGroup and returns n as text.
        return ((Map<?, ?>) ids.get(key)).get("id").toString();
    }

    private long idOf(String uid) throws Exception {
        // Scans the full list for the first matching uid; the AssertionError turns a missing user
        // into a test failure.
        for (JsonNode u : get("/sip-users")) if (u.path("uid").asText().equals(uid)) return u.path("id").asLong();
        throw new AssertionError("No SIP user " + uid);
    }

    /** A file the service offers for download, such as an export or an error list. */
    private String text(String path) throws Exception {
        return download(path).getContentAsString(StandardCharsets.UTF_8);
    }
}
