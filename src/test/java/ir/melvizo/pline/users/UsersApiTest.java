/*
 * Panel users: login, the session user taken from the Bearer token, password change, the user
 * list and the licence refusal of a create.
 */
package ir.melvizo.pline.users;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;

import ir.melvizo.pline.ApiTestSupport;

import java.util.Map;

import org.junit.jupiter.api.Test;

class UsersApiTest extends ApiTestSupport {

    @Test
    void loginGivesATokenThatActsAsTheAdmin() throws Exception {
        assertThat(token).isNotBlank();
        JsonNode users = get("/users");
        assertThat(users.toString()).contains("\"username\":\"admin\"");
    }

    @Test
    void wrongPasswordIsRefused() throws Exception {
        JsonNode answer = login(ADMIN_USERNAME, "wrong");
        assertThat(answer.path("hasError").asBoolean()).isTrue();
        assertThat(answer.path("messages").toString()).contains("username or password is incorrect");
    }

    @Test
    void createIsRefusedWithoutALicence() throws Exception {
        JsonNode answer = post("/users", Map.of("username", "operator1", "password", "secret1", "fullname", "Operator"));
        assertThat(answer.toString()).containsIgnoringCase("licen");
    }
}
