/*
 * Feature codes (the built-in ones that an apply stores, edited and put back; a new one refused by
 * the licence) and the per-SIP-user settings: follow-me, call access lists and call record spy,
 * which without a licence have no SIP user to hang on, so their lists, validation and refusals
 * are what answers.
 */
package ir.melvizo.pline.callflow;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;

import ir.melvizo.pline.ApiTestSupport;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

class FeaturesApiTest extends ApiTestSupport {

    /**
     * An id assumed to be absent from the database, used to reach the not-found and validation
     * paths.
     */
    private static final long UNKNOWN = 987654321L;

    /**
     * Searches the full list by uniqueId and fails the test with a readable message when the code
     * is missing.
     */
    private JsonNode featureCode(String uniqueId) throws Exception {
        for (JsonNode item : get("/feature-codes"))
            if (item.path("uniqueId").asText().equals(uniqueId)) return item;
        throw new AssertionError(uniqueId + " is not listed");
    }

    /**
     * The PATCH body carries only the id and the new code.
     */
    private JsonNode edit(JsonNode code, String newCode) throws Exception {
        return call(HttpMethod.PATCH, "/feature-codes", Map.of("id", code.path("id").asLong(), "code", newCode));
    }

    @Test
    void featureCodes() throws Exception {
        // Its answer is not checked here; if the built-in codes were not stored, the lookups on
        // the next line fail.
        post("/configs/apply", Map.of());
        // These nodes are taken before any edit, so the finally block can put back the codes they
        // held.
        JsonNode callback = featureCode("sys-callback"), blindTransfer = featureCode("1");
        assertThat(blindTransfer.path("source").asText()).isEqualTo("BASE");
        // The finally block puts the original codes back even when an assertion fails, so later
        // runs and other tests find the defaults.
        try {
            assertThat(edit(callback, "0").path("hasError").asBoolean()).isFalse();
            assertThat(edit(blindTransfer, "#0").path("hasError").asBoolean()).isFalse();
            assertThat(get("/feature-codes/" + callback.path("id").asLong()).path("code").asText()).isEqualTo("0");
            assertThat(featureCode("1").path("code").asText()).isEqualTo("#0");
            // "55" has two digits, which the callback code refuses.
            assertThat(messages(edit(callback, "55"))).contains("The callback feature code must be one DTMF digit");
            // The callback now holds "0" from the first edit, so giving "0" to blind transfer
            // repeats it.
            assertThat(messages(edit(blindTransfer, "0"))).contains("The code cannot be repeated");
        } finally {
            edit(callback, callback.path("code").asText());
            edit(blindTransfer, blindTransfer.path("code").asText());
        }
        // Deleting the built-in blind transfer code is refused.
        assertThat(messages(call(HttpMethod.DELETE, "/feature-codes/" + blindTransfer.path("id").asLong(), null)))
                .contains("System and built-in feature codes cannot be deleted");
        assertThat(messages(post("/feature-codes", Map.of("code", "*987", "functions", "Answer()"))))
                .contains("Feature code license limit exceeded");
        // The space inside "*9 8" makes the code invalid.
        assertThat(messages(post("/feature-codes", Map.of("code", "*9 8")))).contains("Feature code is invalid");
        // Editing an unknown id answers with a not-found message.
        assertThat(messages(call(HttpMethod.PATCH, "/feature-codes", Map.of("id", UNKNOWN, "code", "*1"))))
                .contains("Feature code not found");
    }

    @Test
    void followMe() throws Exception {
        assertThat(get("/flow-me").isArray()).isTrue();
        // A follow-me edit with no sipUser is refused before any lookup.
        JsonNode noUser = call(HttpMethod.PATCH, "/flow-me", Map.of("enableAlways", true));
        assertThat(messages(noUser)).contains("SIP user is required");
        // For an id that does not exist, only the error flag is checked, not a message.
        JsonNode unknownUser = call(HttpMethod.PATCH, "/flow-me", Map.of("sipUser", Map.of("id", UNKNOWN), "enableAlways", true));
        assertThat(unknownUser.path("hasError").asBoolean()).isTrue();
    }

    @Test
    void callAccessLists() throws Exception {
        assertThat(get("/call-access-lists").isArray()).isTrue();
        // An unknown list is answered with a null id, not with an error.
        assertThat(get("/call-access-lists/" + UNKNOWN).path("id").isNull()).isTrue();
        JsonNode members = get("/call-access-list-members/" + UNKNOWN + "/1");
        assertThat(members.isArray()).isTrue();
        assertThat(members).isEmpty();
        // An empty member list for an unknown id is accepted.
        assertThat(post("/call-access-list-members/" + UNKNOWN + "/2", List.of()).path("hasError").asBoolean()).isFalse();
        // A member that points at an unknown list and an unknown user makes the save fail.
        JsonNode noList = post("/call-access-list-members/" + UNKNOWN + "/2",
                List.of(Map.of("callAccessList", Map.of("id", UNKNOWN), "sipUser", Map.of("id", UNKNOWN))));
        assertThat(noList.path("hasError").asBoolean()).isTrue();
    }

    @Test
    void callRecordSpys() throws Exception {
        assertThat(get("/callrecord-spys").isArray()).isTrue();
        // The range 987654300-987654301 expands to two numbers, and each one is reported on its
        // own as not found.
        JsonNode range = post("/callrecord-spys/all-apply", Map.of("sipUsersRange", "987654300-987654301", "chkLocalIn", true, "localIn", "Always"));
        assertThat(messages(range)).contains("SIP User 987654300 not found.", "SIP User 987654301 not found.");
        // An edit without a sipUser is refused.
        assertThat(messages(call(HttpMethod.PATCH, "/callrecord-spys", Map.of("localIn", "Always"))))
                .contains("SIP user is required");
    }

    @Test
    void callRecordSpyRangesTakeSpacesAfterTheirCommas() throws Exception {
        // "987654300, 987654301-987654302" is a single number and a two-number range, which gives
        // three not-found messages. This shows the space after the comma is accepted.
        JsonNode range = post("/callrecord-spys/all-apply", Map.of("sipUsersRange", "987654300, 987654301-987654302",
                "chkLocalIn", true, "localIn", "Always"));
        assertThat(messages(range)).contains("SIP User 987654300 not found.", "SIP User 987654301 not found.",
                "SIP User 987654302 not found.");
    }
}
