/*
 * IVRs, queues, ring groups, time conditions, announcements and hotlines: without a licence their
 * creates are refused (so their keys, members and timings have nothing to attach to), while
 * validation, the lists and the rules checked before the licence still answer.
 */
package ir.melvizo.pline.callflow;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;

import ir.melvizo.pline.ApiTestSupport;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

class GatedCallFlowApiTest extends ApiTestSupport {

    /**
     * An id assumed to be absent, so lookups reach their empty or not-found answers.
     */
    private static final long UNKNOWN = 987654321L;

    /**
     * Checks both the error flag and the expected message, so a refusal for some other reason
     * fails the test.
     */
    private void refused(JsonNode answer, String message) {
        assertThat(answer.path("hasError").asBoolean()).isTrue();
        assertThat(messages(answer)).contains(message);
    }

    @Test
    void ivrs() throws Exception {
        // A complete IVR with a name and a sound is stopped by the licence.
        refused(post("/ivrs", Map.of("name", "ivr-gated", "sound", Map.of("id", UNKNOWN))), "IVR license limit exceeded");
        // An empty name with no sound is refused by validation rather than by the licence, and
        // both missing fields are reported in the same answer.
        JsonNode empty = post("/ivrs", Map.of("name", ""));
        refused(empty, "Name is Requirement");
        assertThat(messages(empty)).contains("Sound is Requirement");
        assertThat(get("/ivrs").isArray()).isTrue();
        assertThat(get("/ivrs/" + UNKNOWN).path("id").isNull()).isTrue();
        // The keys of an unknown IVR come back as an empty list.
        assertThat(get("/ivr-keys/" + UNKNOWN)).isEmpty();
        // Two entries with key "1" in one post are refused as a duplicate, even for an IVR that
        // does not exist.
        refused(post("/ivr-keys/" + UNKNOWN, List.of(Map.of("key", "1"), Map.of("key", "1"))), "Key '1' is duplicate.");
    }

    @Test
    void queues() throws Exception {
        refused(post("/queues", Map.of("name", "queue-gated")), "Queue license limit exceeded");
        // Edits meet the licence as well as creates.
        refused(call(HttpMethod.PATCH, "/queues", Map.of("name", "queue-gated")), "Queue license limit exceeded");
        refused(post("/queues", Map.of("name", "")), "Name is Requirement");
        // A weight of 51 is one above the upper bound of 50.
        refused(post("/queues", Map.of("name", "q", "queueWeight", 51)), "Queue weight value should be between 0 and 50");
        assertThat(get("/queues").isArray()).isTrue();
        // Both the static and the dynamic member lists of an unknown queue are empty.
        assertThat(get("/queue-members/statics/" + UNKNOWN)).isEmpty();
        assertThat(get("/queue-members/dynamics/" + UNKNOWN)).isEmpty();
    }

    @Test
    void ringGroups() throws Exception {
        refused(post("/ring-groups", Map.of("name", "rg-gated")), "Ring group license limit exceeded");
        // A named ring group is refused by the licence on PATCH, while an empty name gets the name
        // message instead.
        refused(call(HttpMethod.PATCH, "/ring-groups", Map.of("name", "rg-gated")), "Ring group license limit exceeded");
        refused(call(HttpMethod.PATCH, "/ring-groups", Map.of("name", "")), "Name is Requirement");
        assertThat(get("/ring-groups").isArray()).isTrue();
        assertThat(get("/ring-group-users/" + UNKNOWN)).isEmpty();
    }

    @Test
    void timeConditions() throws Exception {
        refused(post("/time-conditions", Map.of("name", "tc-gated")), "Time condition license limit exceeded");
        assertThat(get("/time-conditions").isArray()).isTrue();
        assertThat(get("/time-conditions-timing/" + UNKNOWN)).isEmpty();
        // Only the ends of the patterns are checked: "0*{id}" for always false, "1*{id}" for
        // always true and "*{id}" for auto, where {id} is the placeholder the client fills in.
        JsonNode codes = get("/time-conditions/feature-code-patterns");
        assertThat(codes.path("alwaysFalse").asText()).endsWith("0*{id}");
        assertThat(codes.path("alwaysTrue").asText()).endsWith("1*{id}");
        assertThat(codes.path("auto").asText()).endsWith("*{id}");
    }

    @Test
    void announces() throws Exception {
        // The sound is sent as a list of two ids.
        refused(post("/announces", Map.of("name", "ann-gated", "sound", List.of(1, 2))), "Announcement license limit exceeded");
        refused(post("/announces", Map.of("name", "")), "Name is Requirement");
        assertThat(get("/announces").isArray()).isTrue();
        // An unknown announcement answers with an empty sound.
        assertThat(get("/announces/" + UNKNOWN).path("sound")).isEmpty();
    }

    @Test
    void hotlines() throws Exception {
        // A hotline with a terminate action is refused by the licence.
        refused(post("/hotlines", Map.of("number", "5999", "action", Map.of("action", "CallTerminate", "value", 1))),
                "Hot extension license limit exceeded");
        // A number made only of a space counts as empty.
        refused(post("/hotlines", Map.of("number", " ")), "Number cannot be Empty");
        assertThat(get("/hotlines").isArray()).isTrue();
    }
}
