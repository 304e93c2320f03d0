/*
 * Base of the API tests: the whole application against PostgreSQL, driven through MockMvc the
 * way a client drives it, logged in as the seeded administrator with a Bearer token. The
 * stand-ins for Asterisk and the licence server are started for the test run when their ports
 * are free, and stopped with it.
 */
package ir.melvizo.pline;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.net.Socket;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureMockMvc
public abstract class ApiTestSupport {
    public static final String ADMIN_USERNAME = "admin";
    public static final String ADMIN_PASSWORD = "pline-admin";

    @Autowired
    protected MockMvc mvc;

    protected final ObjectMapper json = new ObjectMapper();

    protected String token;

    static {
        startStandIn(5038, "python3", "stubs/asterisk/asterisk_stub.py", "--config", "runtime/base/etc/asterisk");
        startStandIn(8090, "python3", "stubs/license-server/license_server.py");
    }

    private static void startStandIn(int port, String... command) {
        try (Socket ignored = new Socket("127.0.0.1", port)) {
            return;
        } catch (Exception free) {
            // Nothing listens there yet: start it.
        }
        try {
            Process process = new ProcessBuilder(command).redirectOutput(new File("target/" + port + ".log"))
                    .redirectErrorStream(true).start();
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            for (int i = 0; i < 50; i++) {
                try (Socket ignored = new Socket("127.0.0.1", port)) {
                    return;
                } catch (Exception notYet) {
                    Thread.sleep(100);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot start " + String.join(" ", command), e);
        }
    }

    @BeforeEach
    void logIn() throws Exception {
        token = login(ADMIN_USERNAME, ADMIN_PASSWORD).path("token").asText();
    }

    protected JsonNode login(String username, String password) throws Exception {
        return send(MockMvcRequestBuilders.post("/users/login"), Map.of("username", username, "password", password));
    }

    /** Sends a request as the logged-in user, with an optional JSON body, and parses the answer. */
    protected JsonNode call(HttpMethod method, String path, Object body) throws Exception {
        return send(MockMvcRequestBuilders.request(method, path).header("Authorization", "Bearer " + token), body);
    }

    protected JsonNode get(String path) throws Exception {
        return call(HttpMethod.GET, path, null);
    }

    protected JsonNode post(String path, Object body) throws Exception {
        return call(HttpMethod.POST, path, body);
    }

    /** Posts content as the multipart part "file", as the panel uploads files. */
    protected JsonNode upload(String path, String fileName, String contentType, byte[] content) throws Exception {
        return send(MockMvcRequestBuilders.multipart(path).file(new MockMultipartFile("file", fileName, contentType, content))
                .header("Authorization", "Bearer " + token), null);
    }

    /** GETs a path and returns the raw answer: status, headers and body bytes. */
    protected MockHttpServletResponse download(String path) throws Exception {
        return mvc.perform(MockMvcRequestBuilders.get(path).header("Authorization", "Bearer " + token))
                .andReturn().getResponse();
    }

    /** The messages of an answer, as one text to search. */
    protected static String messages(JsonNode answer) {
        return answer.path("messages").toString();
    }

    /** The item of a JSON list with the given name. */
    protected static JsonNode named(JsonNode list, String name) {
        for (JsonNode item : list) if (item.path("name").asText().equals(name)) return item;
        throw new AssertionError("No " + name + " in " + list);
    }

    /** Checks the 403 answer of a licence module that is not enabled. */
    protected static void assertRefused(JsonNode answer, String module) {
        assertThat(answer.path("status").asInt()).as(answer.toString()).isEqualTo(403);
        assertThat(answer.path("detail").asText()).isEqualTo("License module is not enabled: " + module);
    }

    protected JsonNode send(MockHttpServletRequestBuilder request, Object body) throws Exception {
        if (body != null) request.contentType(MediaType.APPLICATION_JSON).content(json.writeValueAsString(body));
        String answer = mvc.perform(request).andReturn().getResponse().getContentAsString();
        return answer.isEmpty() ? json.nullNode() : json.readTree(answer);
    }
}
