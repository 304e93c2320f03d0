/*
 * Panel users: login, the session user taken from the Bearer token, password change, the user
 * list, get, create (refused without a licence), edit, delete, status, customize, the user logs
 * (refused without a licence) and the permissions under /user-access. The seeded admin (id 1) is
 * the only user there can be, so each test puts its row back as seeded when it ends.
 */
package ir.melvizo.pline.users;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;

import ir.melvizo.pline.ApiTestSupport;
import ir.melvizo.pline.models.plineUser.TblPlineUser;
import ir.melvizo.pline.plineServer.tools.GlobalTools;
import ir.melvizo.pline.repositories.plineUser.PlineUsersRepository;
import ir.melvizo.pline.repositories.plineUser.UserLogsRepository;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

/**
 * Integration tests that drive the user and permission endpoints through the helpers inherited
 * from ApiTestSupport. Each test reads the hasError flag, the message list or fields of the JSON
 * answer. Two repositories let the tests check the stored rows and the user log directly. The
 * after-each hook rewrites the admin row, so a test that changes the password, name, status or
 * customization leaves nothing behind. The permission tests instead snapshot the admin's
 * permissions first and post that snapshot back in a finally block.
 */
class UsersApiTest extends ApiTestSupport {

    /**
     * Used only by the after-each hook, which loads and saves the admin row without going through
     * the API.
     */
    @Autowired
    private PlineUsersRepository users;

    /**
     * Read by logged to count user-log rows, so tests can see what an endpoint wrote to the log.
     */
    @Autowired
    private UserLogsRepository logs;

    /**
     * Runs after every test, including failed ones. It undoes what the tests change: the password
     * and fullname (changePassword, edit), enable (status) and language, darkMode and
     * dashboardSettings (customize).
     */
    @AfterEach
    void putTheAdminBack() {
        TblPlineUser admin = users.findById(1L).orElseThrow();
        // The row holds the MD5 of the password, not the plain text, so the hash is rebuilt here
        // for later logins to succeed.
        admin.setPassword(GlobalTools.md5(ADMIN_PASSWORD));
        admin.setFullname("Administrator");
        admin.setEnable(true);
        admin.setLanguage("En");
        admin.setDarkMode(false);
        admin.setDashboardSettings("");
        users.save(admin);
    }

    /**
     * Counts log rows whose message matches exactly, leading space included. Rows from earlier
     * tests stay in the table, so callers compare a count taken before the request with one taken
     * after, or expect zero for a name no other test could have logged.
     */
    private long logged(String message) {
        return logs.findAll().stream().filter(l -> message.equals(l.getMessage())).count();
    }

    /**
     * Used where a test expects the answer given to a caller with no session, as at the status,
     * password and permission endpoints.
     */
    private JsonNode anonymous(HttpMethod method, String path, Object body) throws Exception {
        return send(MockMvcRequestBuilders.request(method, path), body);
    }

    @Test
    void loginGivesATokenThatActsAsTheAdmin() throws Exception {
        assertThat(token).isNotBlank();
        String list = get("/users").toString();
        // In the list the password and token are masked as *****, while the single-user read below
        // returns a null password.
        assertThat(list).contains("\"username\":\"admin\"", "\"password\":\"*****\"", "\"token\":\"*****\"");
        JsonNode admin = get("/users/1");
        assertThat(admin.path("username").asText()).isEqualTo("admin");
        assertThat(admin.path("password").isNull()).isTrue();
        // An unknown id gives an answer whose id is null, not an error flag.
        assertThat(get("/users/999999").path("id").isNull()).isTrue();
    }

    @Test
    void wrongPasswordIsRefusedAndEndsTheSession() throws Exception {
        JsonNode answer = login(ADMIN_USERNAME, "wrong");
        assertThat(answer.path("hasError").asBoolean()).isTrue();
        assertThat(messages(answer)).contains("username or password is incorrect");
        // An unknown username gets the same message as a wrong password, so the answer does not
        // tell which part was wrong.
        assertThat(messages(login("nobody-" + UUID.randomUUID(), "x"))).contains("username or password is incorrect");
        // the failed login emptied the stored token, so the old one acts as nobody
        assertThat(messages(post("/users/status/1/1", null))).contains("You do not have access to change users status");
    }

    @Test
    void changePasswordChecksTheOldOneAndTakesEffect() throws Exception {
        Map<String, String> change = Map.of("oldPass", ADMIN_PASSWORD, "newPass", "changed-pw", "repPass", "changed-pw");
        // Without a session the change fails with the generic save message, not an access message.
        assertThat(messages(anonymous(HttpMethod.POST, "/users/change-password", change)))
                .contains("An error occurred in the data saving process. Try again");
        // Both checks are reported together: a wrong old password and a mismatched repeat ("a"
        // against "b").
        assertThat(messages(post("/users/change-password", Map.of("oldPass", "bad", "newPass", "a", "repPass", "b"))))
                .contains("The old password entered is not correct", "New passwords are not the same as repeating them");

        assertThat(post("/users/change-password", change).path("hasError").asBoolean()).isFalse();
        assertThat(login(ADMIN_USERNAME, "changed-pw").path("token").asText()).isNotBlank();
        // Once the change succeeds, the seeded password no longer works. The after-each hook
        // restores its hash.
        assertThat(login(ADMIN_USERNAME, ADMIN_PASSWORD).path("hasError").asBoolean()).isTrue();
    }

    @Test
    void createIsValidatedThenRefusedWithoutALicence() throws Exception {
        // Empty username and password each add their own message to one answer.
        assertThat(messages(post("/users", Map.of("username", "", "password", ""))))
                .contains("The username field is mandatory", "The password field is mandatory");
        // A valid request still fails, because the licence limit is checked after field
        // validation.
        JsonNode answer = post("/users", Map.of("username", "op-" + UUID.randomUUID(), "password", "secret1", "fullname", "Op"));
        assertThat(answer.path("hasError").asBoolean()).isTrue();
        assertThat(messages(answer)).contains("System users license limit exceeded");
    }

    @Test
    void editKeepsTheAdminRulesAndSaves() throws Exception {
        // The admin cannot be disabled through an edit. A blank password of one space is treated
        // as missing.
        assertThat(messages(call(HttpMethod.PATCH, "/users/1", Map.of("id", 1, "username", "admin", "enable", false))))
                .contains("The admin user cannot be disabled");
        assertThat(messages(call(HttpMethod.PATCH, "/users/1", Map.of("id", 1, "username", "admin", "password", " "))))
                .contains("Password is required.");
        // Editing an id that does not exist sets hasError.
        JsonNode missing = call(HttpMethod.PATCH, "/users/999999", Map.of("id", 999999, "username", "x"));
        assertThat(missing.path("hasError").asBoolean()).isTrue();

        String name = "Admin " + UUID.randomUUID();
        assertThat(call(HttpMethod.PATCH, "/users/1", Map.of("id", 1, "username", "admin", "fullname", name))
                .path("hasError").asBoolean()).isFalse();
        assertThat(get("/users/1").path("fullname").asText()).isEqualTo(name);
        // the password was not sent, so it is kept
        assertThat(login(ADMIN_USERNAME, ADMIN_PASSWORD).path("hasError").asBoolean()).isFalse();
    }

    @Test
    void aFailedEditIsNotLoggedAsAChange() throws Exception {
        // A random name makes the log count below zero unless this very request logged a change.
        String name = "ghost-" + UUID.randomUUID();
        assertThat(call(HttpMethod.PATCH, "/users/999999", Map.of("id", 999999, "username", name))
                .path("hasError").asBoolean()).isTrue();
        assertThat(logged(" User (" + name + ") Settings Changed")).isZero();
    }

    @Test
    void deleteRefusesTheAdminAndAnswersNotFound() throws Exception {
        JsonNode admin = call(HttpMethod.DELETE, "/users/1", null);
        assertThat(admin.path("hasError").asBoolean()).isTrue();
        // Either refusal message is accepted. The admin row is then read back to show it survived.
        assertThat(messages(admin)).containsAnyOf("The admin user cannot be deleted",
                "Due to the workflow, it is not possible to delete this user");
        assertThat(get("/users/1").path("username").asText()).isEqualTo("admin");

        JsonNode missing = call(HttpMethod.DELETE, "/users/999999", null);
        assertThat(missing.path("hasError").asBoolean()).isTrue();
        assertThat(messages(missing)).contains("User not found");
    }

    @Test
    void statusIsForTheAdminAndADisabledUserCannotLogIn() throws Exception {
        // Status changes need the admin session, and a refused call leaves enable true.
        assertThat(messages(anonymous(HttpMethod.POST, "/users/status/1/0", null)))
                .contains("You do not have access to change users status");
        assertThat(get("/users/1").path("enable").asBoolean()).isTrue();

        assertThat(post("/users/status/1/0", null).path("hasError").asBoolean()).isFalse();
        assertThat(get("/users/1").path("enable").asBoolean()).isFalse();
        // A disabled account is refused at login. The after-each hook enables it again for later
        // tests.
        assertThat(messages(login(ADMIN_USERNAME, ADMIN_PASSWORD))).contains("Your account is inactive");
    }

    @Test
    void customizeIsSavedAndReadBack() throws Exception {
        // dashboardSettings is stored and returned as a plain string, here the text {"w":1}.
        JsonNode saved = post("/users/customize/1", Map.of("language", "Fa", "darkMode", true, "dashboardSettings", "{\"w\":1}"));
        assertThat(messages(saved)).contains("Customization updated successfully");
        JsonNode read = get("/users/customize/1");
        assertThat(read.path("language").asText()).isEqualTo("Fa");
        assertThat(read.path("darkMode").asBoolean()).isTrue();
        assertThat(read.path("dashboardSettings").asText()).isEqualTo("{\"w\":1}");

        // An empty language is refused, and an unknown id answers User not found.
        assertThat(messages(post("/users/customize/1", Map.of("language", "")))).contains("The language field is mandatory");
        assertThat(messages(post("/users/customize/999999", Map.of("language", "En")))).contains("User not found");
    }

    @Test
    void userLogsAreRefusedWithoutALicence() throws Exception {
        assertRefused(get("/users/user-logs?page=0&size=5"), "systemLogs");
    }

    @Test
    void permissionsAreSetReadAndChecked() throws Exception {
        JsonNode before = get("/user-access/1");
        // A random menu id cannot clash with permissions already held, so the assertions see only
        // this test's entry.
        String menu = "menu-" + UUID.randomUUID();
        Map<String, String> read = Map.of("menuId", menu, "access", "Read");
        try {
            assertThat(post("/user-access/1", List.of(read)).path("hasError").asBoolean()).isFalse();
            assertThat(get("/user-access/1").toString()).contains(menu);
            // A granted check answers with a result carrying a mid. Asking for Delete on a menu
            // granted only Read sets hasError and leaves mid null.
            JsonNode granted = post("/user-access/check", read);
            assertThat(granted.path("hasError").asBoolean()).isFalse();
            assertThat(granted.path("result").path("mid").asText()).isNotBlank();
            JsonNode refused = post("/user-access/check", Map.of("menuId", menu, "access", "Delete"));
            assertThat(refused.path("hasError").asBoolean()).isTrue();
            assertThat(refused.path("result").path("mid").isNull()).isTrue();
        } finally {
            post("/user-access/1", before);
        }
        // Posting the snapshot leaves no trace of the new menu, so a save replaces the whole list
        // rather than adding to it.
        assertThat(get("/user-access/1").toString()).doesNotContain(menu);
    }

    @Test
    void aFailedPermissionSaveKeepsTheOldPermissions() throws Exception {
        JsonNode before = get("/user-access/1");
        String menu = "menu-" + UUID.randomUUID();
        try {
            post("/user-access/1", List.of(Map.of("menuId", menu, "access", "Read")));
            long failures = logged("Failed to Change Permissions of User (Administrator)");
            // The second entry has no menuId, which fails the save after the valid "other" entry.
            // The earlier menu is still listed afterwards, so the partial save was not kept.
            JsonNode failed = post("/user-access/1", List.of(Map.of("menuId", "other", "access", "Read"), Map.of("access", "Read")));
            assertThat(failed.path("hasError").asBoolean()).isTrue();
            assertThat(get("/user-access/1").toString()).contains(menu);
            // the failure stays in the user log, though the save is rolled back
            assertThat(logged("Failed to Change Permissions of User (Administrator)")).isEqualTo(failures + 1);
        } finally {
            post("/user-access/1", before);
        }
    }

    @Test
    void aRefusedPermissionSaveIsNotLoggedAsAChange() throws Exception {
        // User 999999 does not exist, so a change log for it would name the user as null. The
        // count must stay the same across the refused save.
        long changed = logged("Permissions of User (null) Changed");
        assertThat(post("/user-access/999999", List.of()).path("hasError").asBoolean()).isTrue();
        assertThat(logged("Permissions of User (null) Changed")).isEqualTo(changed);
    }

    @Test
    void permissionsNeedTheAdminAndAKnownUser() throws Exception {
        assertThat(messages(post("/user-access/999999", List.of()))).contains("This User not found");
        // Reading the permissions of an unknown user, or reading them without a session, gives an
        // empty array rather than an error object.
        assertThat(get("/user-access/999999").size()).isZero();
        assertThat(anonymous(HttpMethod.POST, "/user-access/1", List.of()).path("hasError").asBoolean()).isTrue();
        assertThat(anonymous(HttpMethod.GET, "/user-access/1", null).size()).isZero();
        assertThat(anonymous(HttpMethod.POST, "/user-access/check", Map.of("menuId", "m", "access", "Read"))
                .path("hasError").asBoolean()).isTrue();
    }
}
