/*
 * Inbound and outbound routes with their patterns, trunks, caller ids, action and users: created,
 * read back, edited and deleted through the API, and the rules of their saves. SIP trunks have no
 * endpoint of their own, so the two the routes use are stored through their repository, as are the
 * two actions of a route whose first action is read back.
 */
package ir.melvizo.pline.callflow;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;

import ir.melvizo.pline.ApiTestSupport;
import ir.melvizo.pline.enums.PlineActions;
import ir.melvizo.pline.models.TblSipTrunk;
import ir.melvizo.pline.models.inboundRoutes.TblInboundRouteAction;
import ir.melvizo.pline.repositories.SipTrunksRepository;
import ir.melvizo.pline.repositories.inboundRoutes.InboundRouteActionRepository;
import ir.melvizo.pline.repositories.inboundRoutes.InboundRouteRepository;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;

class RoutesApiTest extends ApiTestSupport {

    /**
     * The repositories store and remove rows that the API has no endpoint for: the trunks and the
     * extra route actions.
     */
    @Autowired
    private SipTrunksRepository sipTrunksRepository;
    @Autowired
    private InboundRouteRepository inboundRouteRepository;
    @Autowired
    private InboundRouteActionRepository inboundRouteActionRepository;

    /**
     * JUnit makes a new instance for each test method, so every test gets its own suffix. Names
     * stay unique across tests and across runs.
     */
    private final String suffix = UUID.randomUUID().toString().substring(0, 8);
    private TblSipTrunk trunkA;
    private TblSipTrunk trunkB;

    /**
     * Runs before every test, giving each one two fresh trunks that have nothing set but a name.
     */
    @BeforeEach
    void storeTrunks() {
        trunkA = sipTrunksRepository.save(trunk("ta-" + suffix));
        trunkB = sipTrunksRepository.save(trunk("tb-" + suffix));
    }

    /**
     * Removes the two trunks after each test through the same repository that stored them.
     */
    @AfterEach
    void dropTrunks() {
        sipTrunksRepository.deleteAll(List.of(trunkA, trunkB));
    }

    private static TblSipTrunk trunk(String name) {
        TblSipTrunk trunk = new TblSipTrunk();
        trunk.setName(name);
        return trunk;
    }

    /**
     * The create answers are only checked for their error flag, so a new id is found by looking
     * its name up in the list.
     */
    private long idOf(String list, String name) throws Exception {
        return named(get(list), name).path("id").asLong();
    }

    /**
     * The {"id": n} form the API takes to reference another stored row.
     */
    private static Map<String, Object> ref(long id) {
        return Map.of("id", id);
    }

    @Test
    void inboundRoutes() throws Exception {
        String a = "in-a-" + suffix, b = "in-b-" + suffix;
        assertThat(post("/inbound-routes", Map.of("name", a, "sequential", 7)).path("hasError").asBoolean()).isFalse();
        assertThat(post("/inbound-routes", Map.of("name", b, "sequential", 6)).path("hasError").asBoolean()).isFalse();
        long idA = idOf("/inbound-routes", a), idB = idOf("/inbound-routes", b);

        // The same reference map is reused in every row that is posted for this route.
        Map<String, Object> route = ref(idA);
        assertThat(post("/inbound-route-patterns/" + idA, List.of(
                Map.of("inboundRoute", route, "pattern", "_021X.", "callerId", "", "sequential", 1, "enable", true),
                Map.of("inboundRoute", route, "pattern", "_09X.", "callerId", "", "sequential", 2, "enable", true)))
                .path("hasError").asBoolean()).isFalse();
        assertThat(post("/inbound-route-caller-id/" + idA, List.of(
                Map.of("inboundRoute", route, "callerId", "^0912", "sequential", 1, "enable", true),
                Map.of("inboundRoute", route, "callerId", "^0935", "sequential", 2, "enable", true)))
                .path("hasError").asBoolean()).isFalse();
        assertThat(post("/inbound-route-trunks/" + idA, List.of(
                Map.of("inboundRoute", route, "sipTrunk", ref(trunkA.getId()), "sequential", 1, "enable", true),
                Map.of("inboundRoute", route, "sipTrunk", ref(trunkB.getId()), "sequential", 2, "enable", true)))
                .path("hasError").asBoolean()).isFalse();
        assertThat(post("/inbound-route-actions", Map.of("inboundRoute", route, "action", "CallTerminate", "value", 1))
                .path("hasError").asBoolean()).isFalse();

        // The route is found by id in the full list; if it were missing, listed would stay null
        // and the next line would fail.
        JsonNode listed = null;
        for (JsonNode item : get("/inbound-routes")) if (item.path("id").asLong() == idA) listed = item;
        // Each count matches the two rows posted above for this route.
        assertThat(listed.path("patternCount").asInt()).isEqualTo(2);
        assertThat(listed.path("callerIdCount").asInt()).isEqualTo(2);
        assertThat(listed.path("trunkCount").asInt()).isEqualTo(2);
        assertThat(listed.path("actionSet").asBoolean()).isTrue();
        assertThat(get("/inbound-route-actions/" + idA).path("action").asText()).isEqualTo("CallTerminate");
        assertThat(get("/inbound-route-trunks/" + idA).get(1).path("sipTrunk").path("name").asText()).isEqualTo("tb-" + suffix);

        assertThat(call(HttpMethod.PATCH, "/inbound-routes", Map.of("id", idA, "name", a + "-x", "description", "edited"))
                .path("hasError").asBoolean()).isFalse();
        assertThat(get("/inbound-routes/" + idA).path("description").asText()).isEqualTo("edited");
        // Posting a single pattern replaces the two stored ones: the next line expects exactly
        // "_5X.".
        post("/inbound-route-patterns/" + idA, List.of(Map.of("inboundRoute", route, "pattern", "_5X.", "callerId", "", "sequential", 1)));
        assertThat(get("/inbound-route-patterns/" + idA).findValuesAsText("pattern")).containsExactly("_5X.");

        // Both routes are deleted; the next checks show that the deletion also removes the route's
        // trunks and caller ids.
        for (long id : new long[]{idA, idB})
            assertThat(call(HttpMethod.DELETE, "/inbound-routes/" + id, null).path("hasError").asBoolean()).isFalse();
        assertThat(get("/inbound-route-trunks/" + idA)).isEmpty();
        assertThat(get("/inbound-route-caller-id/" + idA)).isEmpty();
        // A second delete of the same id answers not found.
        assertThat(messages(call(HttpMethod.DELETE, "/inbound-routes/" + idA, null))).contains("This item not found");
    }

    @Test
    void inboundRouteRules() throws Exception {
        String a = "in-r-" + suffix;
        post("/inbound-routes", Map.of("name", a));
        long id = idOf("/inbound-routes", a);
        // A second create with the name already used is refused.
        assertThat(messages(post("/inbound-routes", Map.of("name", a)))).contains("The name is duplicate");
        assertThat(messages(post("/inbound-routes", Map.of("name", " ")))).contains("The name is Empty");
        // 20001 is one above the upper bound of 20000.
        assertThat(messages(post("/inbound-routes", Map.of("name", "in-s-" + suffix, "sequential", 20001))))
                .contains("Sequential must be equal or less than 20000");
        // 987654321 is assumed not to be a stored SIP user, so the action is refused.
        assertThat(messages(post("/inbound-route-actions", Map.of("inboundRoute", ref(id), "action", "SIPUser", "value", 987654321))))
                .contains("The selected SIP user does not exist.");
        // -1 is one below the lower bound of 0.
        assertThat(messages(post("/inbound-route-caller-id/" + id,
                List.of(Map.of("inboundRoute", ref(id), "callerId", "1", "sequential", -1)))))
                .contains("Sequential must be equal or greater than 0");
        // Cleanup runs here without a finally, so a failed assertion above leaves the route in the
        // database.
        call(HttpMethod.DELETE, "/inbound-routes/" + id, null);
    }

    @Test
    void inboundRouteWithTwoActionsAnswersItsFirst() throws Exception {
        String a = "in-t-" + suffix;
        post("/inbound-routes", Map.of("name", a));
        long id = idOf("/inbound-routes", a);
        List<TblInboundRouteAction> actions = new ArrayList<>();
        // CallTerminate is stored before None, so it is the first action, and it is what the
        // endpoint is expected to answer.
        for (PlineActions kind : new PlineActions[]{PlineActions.CallTerminate, PlineActions.None}) {
            TblInboundRouteAction action = new TblInboundRouteAction();
            // The route is loaded again for each action, so each row is linked to the stored
            // route.
            action.setInboundRoute(inboundRouteRepository.findById(id).get());
            action.setAction(kind);
            actions.add(inboundRouteActionRepository.save(action));
        }
        // The finally block removes the actions through the repository that stored them, then the
        // route through the API.
        try {
            assertThat(get("/inbound-route-actions/" + id).path("action").asText()).isEqualTo("CallTerminate");
        } finally {
            inboundRouteActionRepository.deleteAll(actions);
            call(HttpMethod.DELETE, "/inbound-routes/" + id, null);
        }
    }

    @Test
    void inboundRouteFailedSavesKeepTheStoredRows() throws Exception {
        String a = "in-f-" + suffix;
        post("/inbound-routes", Map.of("name", a));
        long id = idOf("/inbound-routes", a);
        Map<String, Object> route = ref(id);
        // One row of each kind is stored first, so each failing save below can be checked against
        // a known stored row.
        post("/inbound-route-patterns/" + id, List.of(Map.of("inboundRoute", route, "pattern", "_021X.", "callerId", "", "sequential", 1)));
        post("/inbound-route-caller-id/" + id, List.of(Map.of("inboundRoute", route, "callerId", "^0912", "sequential", 1)));
        post("/inbound-route-trunks/" + id, List.of(Map.of("inboundRoute", route, "sipTrunk", ref(trunkA.getId()), "sequential", 1)));
        post("/inbound-route-actions", Map.of("inboundRoute", route, "action", "CallTerminate", "value", 1));

        // The pattern row has no pattern, so the save fails, and the stored "_021X." must still be
        // there afterwards.
        assertThat(post("/inbound-route-patterns/" + id, List.of(
                Map.of("inboundRoute", route, "callerId", "", "sequential", 1))).path("hasError").asBoolean()).isTrue();
        assertThat(get("/inbound-route-patterns/" + id).findValuesAsText("pattern")).containsExactly("_021X.");
        // A caller-id row without a callerId fails, and "^0912" must stay.
        assertThat(post("/inbound-route-caller-id/" + id, List.of(Map.of("inboundRoute", route, "sequential", 1)))
                .path("hasError").asBoolean()).isTrue();
        assertThat(get("/inbound-route-caller-id/" + id).findValuesAsText("callerId")).containsExactly("^0912");
        // A trunk that does not exist fails the save, and trunk A must stay.
        assertThat(post("/inbound-route-trunks/" + id, List.of(
                Map.of("inboundRoute", route, "sipTrunk", ref(987654321), "sequential", 1))).path("hasError").asBoolean()).isTrue();
        assertThat(get("/inbound-route-trunks/" + id).get(0).path("sipTrunk").path("name").asText()).isEqualTo("ta-" + suffix);
        // A 300-character options value makes the action save fail, and the stored CallTerminate
        // must stay.
        assertThat(post("/inbound-route-actions", Map.of("inboundRoute", route, "action", "CallTerminate", "value", 1,
                "options", "x".repeat(300))).path("hasError").asBoolean()).isTrue();
        assertThat(get("/inbound-route-actions/" + id).path("action").asText()).isEqualTo("CallTerminate");

        // Posting an empty list for an unknown route is refused.
        assertThat(messages(post("/inbound-route-patterns/987654321", List.of()))).contains("Inbound route not found.");
        assertThat(messages(post("/inbound-route-trunks/987654321", List.of()))).contains("Inbound route not found.");
        call(HttpMethod.DELETE, "/inbound-routes/" + id, null);
    }

    @Test
    void outboundRoutes() throws Exception {
        String a = "out-a-" + suffix, b = "out-b-" + suffix;
        // Route a is marked private; route b keeps the default.
        assertThat(post("/outbound-routes", Map.of("name", a, "sequential", 3, "privateRoute", true)).path("hasError").asBoolean()).isFalse();
        assertThat(post("/outbound-routes", Map.of("name", b, "sequential", 4)).path("hasError").asBoolean()).isFalse();
        long idA = idOf("/outbound-routes", a), idB = idOf("/outbound-routes", b);

        // Only the first pattern sets dropNumber, and neither row has an id, so both are stored as
        // new rows.
        post("/outbound-route-patterns/" + idA, List.of(
                Map.of("pattern", "_9X.", "dropNumber", 1, "sequential", 1),
                Map.of("pattern", "_0X.", "sequential", 2)));
        JsonNode patterns = get("/outbound-route-patterns/" + idA);
        // Any order is accepted here, so the row picked on the next line is just whichever comes
        // first.
        assertThat(patterns.findValuesAsText("pattern")).containsExactlyInAnyOrder("_9X.", "_0X.");
        long kept = patterns.get(0).path("id").asLong();
        // The row carrying kept updates that stored pattern, and the row without an id is added.
        // The second earlier pattern is not sent, and the next checks show it was dropped.
        assertThat(post("/outbound-route-patterns/" + idA, List.of(
                Map.of("id", kept, "pattern", "_8X.", "prefixNum", "0", "dropNumber", 2, "sequential", 1, "enable", true),
                Map.of("pattern", "_00X.", "sequential", 3))).path("hasError").asBoolean()).isFalse();
        patterns = get("/outbound-route-patterns/" + idA);
        assertThat(patterns.findValuesAsText("pattern")).containsExactlyInAnyOrder("_8X.", "_00X.");
        // findValuesAsText gives the ids as text, so the kept id is compared as a string.
        assertThat(patterns.findValuesAsText("id")).contains(String.valueOf(kept));

        post("/outbound-route-trunks/" + idA, List.of(
                Map.of("sipTrunk", ref(trunkA.getId()), "sequential", 1), Map.of("SipTrunk", ref(trunkB.getId()), "sequential", 2)));
        // Two trunk rows are stored from this post.
        assertThat(get("/outbound-route-trunks/" + idA)).hasSize(2);
        // A single-row post replaces both rows; the duration comes back as the text "30".
        post("/outbound-route-trunks/" + idA, List.of(Map.of("sipTrunk", ref(trunkB.getId()), "duration", 30)));
        assertThat(get("/outbound-route-trunks/" + idA).findValuesAsText("duration")).containsExactly("30");
        // An empty user list is accepted.
        assertThat(post("/outbound-route-users/" + idA, List.of()).path("hasError").asBoolean()).isFalse();
        // A range made only of unknown numbers answers with no items.
        assertThat(post("/outbound-route-users/validation-users", Map.of("type", "range", "value", "987654300-987654310"))).isEmpty();

        JsonNode listed = null;
        for (JsonNode item : get("/outbound-routes")) if (item.path("id").asLong() == idA) listed = item;
        // The counts reflect the replaced sets: two patterns and one trunk.
        assertThat(listed.path("patternCount").asInt()).isEqualTo(2);
        assertThat(listed.path("trunkCount").asInt()).isEqualTo(1);

        // Keeping the route's own name on PATCH is not treated as a duplicate, which is why the
        // edited description is read back.
        call(HttpMethod.PATCH, "/outbound-routes", Map.of("id", idA, "name", a, "sequential", 9, "description", "edited"));
        assertThat(get("/outbound-routes/" + idA).path("description").asText()).isEqualTo("edited");
        for (long id : new long[]{idA, idB})
            assertThat(call(HttpMethod.DELETE, "/outbound-routes/" + id, null).path("hasError").asBoolean()).isFalse();
        assertThat(get("/outbound-route-patterns/" + idA)).isEmpty();
        assertThat(get("/outbound-route-trunks/" + idA)).isEmpty();
    }

    @Test
    void outboundRouteRules() throws Exception {
        String a = "out-r-" + suffix, b = "out-s-" + suffix;
        post("/outbound-routes", Map.of("name", a));
        post("/outbound-routes", Map.of("name", b));
        long id = idOf("/outbound-routes", a), other = idOf("/outbound-routes", b);
        assertThat(messages(post("/outbound-routes", Map.of("name", a)))).contains("The name is duplicate");
        // Renaming a route to another route's name is refused.
        assertThat(messages(call(HttpMethod.PATCH, "/outbound-routes", Map.of("id", id, "name", b))))
                .contains("The name is duplicate");
        // A pattern that carries an id with no stored row is refused as stale.
        assertThat(messages(post("/outbound-route-patterns/" + id, List.of(Map.of("id", 987654321, "pattern", "_1")))))
                .contains("A pattern is stale");
        assertThat(messages(post("/outbound-route-patterns/987654321", List.of()))).contains("Outbound route not found.");
        assertThat(messages(post("/outbound-route-patterns/" + id, List.of(Map.of("pattern", "_1", "sequential", -1)))))
                .contains("Sequential must be equal or greater than 0");
        // A trunk row must point at a stored SIP trunk.
        assertThat(messages(post("/outbound-route-trunks/" + id, List.of(Map.of("sipTrunk", ref(987654321))))))
                .contains("Each outbound route trunk must reference an existing SIP trunk.");
        // A trunk row that names another route in its outboundRoute is refused.
        assertThat(messages(post("/outbound-route-trunks/" + id,
                List.of(Map.of("sipTrunk", ref(trunkA.getId()), "outboundRoute", ref(other))))))
                .contains("Outbound route trunk belongs to a different route.");
        // A user row with no SIP user and enable false is stored, so the route has exactly one
        // user.
        post("/outbound-route-users/" + id, List.of(Map.of("outboundRoute", ref(id), "enable", false)));
        // A row pointing at an unknown SIP user fails the save, and the next line shows the stored
        // user row is still there.
        assertThat(messages(post("/outbound-route-users/" + id,
                List.of(Map.of("outboundRoute", ref(id), "sipUser", ref(987654321))))))
                .contains("These items are not valid. Error in updating.");
        assertThat(get("/outbound-route-users/" + id)).hasSize(1);
        // Cleanup runs without a finally, so a failed assertion above leaves both routes in the
        // database.
        call(HttpMethod.DELETE, "/outbound-routes/" + id, null);
        call(HttpMethod.DELETE, "/outbound-routes/" + other, null);
    }
}
