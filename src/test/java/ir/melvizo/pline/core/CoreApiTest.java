/*
 * The core jobs: a local Asterisk command through AMI and its refusals, Asterisk events reaching
 * the Events listener on the AMI connection, queue_log lines turned into rows (the active log kept
 * in place by the startup import), the FastAGI server that listens on nothing without a licence,
 * and the /ws echo. The context runs on a real port so that a WebSocket client can reach /ws.
 */
package ir.melvizo.pline.core;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.fasterxml.jackson.databind.JsonNode;

import ir.melvizo.pline.ApiTestSupport;
import ir.melvizo.pline.coreController.PlineNetworkSocketInit;
import ir.melvizo.pline.enums.QueueEventType;
import ir.melvizo.pline.models.queues.TblQueueLog;
import ir.melvizo.pline.plineServer.PlineTools;
import ir.melvizo.pline.plineServer.queueManagments.QueueLogProcessor;
import ir.melvizo.pline.repositories.queue.QueueLogsRepository;

import java.io.FileOutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.data.domain.Example;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.handler.TextWebSocketHandler;

/**
 * OutputCaptureExtension records what the application prints to standard output, so the
 * queue-event test can take a CapturedOutput parameter and search the printed lines.
 */
@ExtendWith(OutputCaptureExtension.class)
class CoreApiTest extends ApiTestSupport {
    /**
     * The two-argument command helper sends this value in the X-Local-Asterisk-Token header.
     * Requests meant to pass use the one-argument form, which always carries it.
     */
    private static final String COMMAND_TOKEN = "pline-local-asterisk-token";

    @LocalServerPort
    private int port;
    @Autowired
    private PlineTools plineTools;
    @Autowired
    private QueueLogsRepository queueLogsRepository;
    @Autowired
    private QueueLogProcessor queueLogProcessor;
    @Autowired
    private PlineNetworkSocketInit plineNetworkSocketInit;

    /**
     * Eight characters of a random UUID are added to queue names, members, call ids and log lines.
     * This keeps what one run creates from matching rows or config that are already there.
     */
    private final String suffix = UUID.randomUUID().toString().substring(0, 8);

    private MockHttpServletRequestBuilder command(String command) throws Exception {
        return command(command, COMMAND_TOKEN);
    }

    /**
     * The request is only built, not performed. Callers can still add headers or change the mock
     * request before passing it to mvc.perform, as the refusal test does. The body is the JSON
     * object {"command": command}.
     */
    private MockHttpServletRequestBuilder command(String command, String token) throws Exception {
        return MockMvcRequestBuilders.post("/local-asterisk/command").contentType(MediaType.APPLICATION_JSON)
                .content(json.writeValueAsString(Map.of("command", command))).header("X-Local-Asterisk-Token", token);
    }

    /**
     * The command text is the assertion description, so a non-200 status names the command that
     * failed. The body is then parsed for its success, transport and output fields.
     */
    private JsonNode run(String command) throws Exception {
        MockHttpServletResponse response = mvc.perform(command(command)).andReturn().getResponse();
        assertThat(response.getStatus()).as(command).isEqualTo(200);
        return json.readTree(response.getContentAsString());
    }

    /**
     * Polls up to 100 times, 100 ms apart, so it gives up after about ten seconds and stops early
     * once the condition holds. The closing assertion checks the condition once more, so a timeout
     * fails the test instead of returning quietly.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(100);
        assertThat(condition.getAsBoolean()).isTrue();
    }

    @Test
    void localAsteriskCommandRunsThroughAmi() throws Exception {
        // The first output line is checked against the version banner, which shows the CLI text
        // came back through AMI.
        JsonNode answer = run("core show version");
        assertThat(answer.path("success").asBoolean()).isTrue();
        assertThat(answer.path("transport").asText()).isEqualTo("AMI");
        assertThat(answer.path("output").get(0).asText()).startsWith("Asterisk ");
        // With no call up, a command that prints nothing comes without an Output header and keeps
        // the connection.
        run("hangup request all");
        JsonNode empty = run("core show channels concise");
        assertThat(empty.path("success").asBoolean()).isTrue();
        assertThat(empty.path("transport").asText()).isEqualTo("AMI");
        assertThat(empty.path("output").isArray()).isTrue();
        assertThat(empty.path("output")).as(empty.toString()).isEmpty();
        // A normal command after the empty answer still reports AMI, which shows the empty reply
        // did not break the AMI path.
        assertThat(run("core show version").path("transport").asText()).isEqualTo("AMI");
    }

    @Test
    void localAsteriskCommandRefusesForeignOrUntokenedRequestsAndBadCommands() throws Exception {
        // Three refusals, one cause each. The first sends a wrong token. The other two carry the
        // right token but name a non-local address, one through X-Forwarded-For and one as the
        // request's own remote address. So in those two, only locality can be the reason for the
        // 403.
        List<MockHttpServletRequestBuilder> refused = List.of(
                command("core show version", "wrong"),
                command("core show version").header("X-Forwarded-For", "203.0.113.7"),
                command("core show version").with(request -> {
                    request.setRemoteAddr("203.0.113.7");
                    return request;
                }));
        for (MockHttpServletRequestBuilder request : refused) {
            MockHttpServletResponse response = mvc.perform(request).andReturn().getResponse();
            assertThat(response.getStatus()).isEqualTo(403);
            assertThat(response.getContentAsString()).contains("Local access denied");
        }
        // A whitespace-only command has a valid token and a local address. It gets 400 instead of
        // 403, so validation runs after the access check passes.
        MockHttpServletResponse blank = mvc.perform(command("  ")).andReturn().getResponse();
        assertThat(blank.getStatus()).isEqualTo(400);
        assertThat(blank.getContentAsString()).contains("Invalid Asterisk CLI command");
    }

    @Test
    void asteriskQueueEventsReachTheEventsListener(CapturedOutput output) throws Exception {
        // A queue in Asterisk's configuration, as an administrator would write it; its member
        // changes made through the command job come back as AMI events.
        Path queues = Path.of(plineTools.getConfigPath(), "queues.conf");
        // The old content is kept so the finally block can restore it. Null marks a file that did
        // not exist, and the finally block deletes it instead.
        String before = Files.exists(queues) ? Files.readString(queues) : null;
        String queue = "evq" + suffix;
        try {
            // Appends a new queue section with one configured member, PJSIP/ev plus the suffix.
            // The pause command below targets that configured member.
            Files.writeString(queues, (before == null ? "" : before) + "\n[" + queue + "]\nmember => PJSIP/ev" + suffix + "\n");
            run("queue reload all");
            // The Local member is added at run time, separate from the configured one. Asterisk's
            // reply text is checked for "Added interface".
            assertThat(run("queue add member Local/" + suffix + "@from-queue to " + queue).toString()).contains("Added interface");
            assertThat(run("queue pause member PJSIP/ev" + suffix + " queue " + queue).toString()).contains("paused interface");
            // Events prints one line per queue event, named after the event's own class.
            await(() -> Stream.of("QueueMemberAddedEvent: ", "QueueMemberPauseEvent: ")
                    .allMatch(line -> output.getOut().lines().anyMatch(printed -> printed.startsWith(line))));
        } finally {
            // Restoring the file alone is not enough. The reload in the next step makes Asterisk
            // drop the temporary queue.
            if (before == null) Files.deleteIfExists(queues);
            else Files.writeString(queues, before);
            run("queue reload all");
        }
    }

    @Test
    void queueLogLinesBecomeRows() throws Exception {
        // A unique call id lets the repository probes below match only this test's rows.
        String callId = "ql-" + suffix;
        Path queueLog = Path.of(plineTools.getQueueLogPath(), "queue_log");
        // Fields are pipe-separated: time, call id, queue, agent, event, then data. The first line
        // has an epoch-seconds time and empty data1. The second has a date-time text and an event
        // name that is not in QueueEventType. Appending keeps any lines already in the file.
        Files.writeString(queueLog, "1700000000|" + callId + "|q1|PJSIP/101|ENTERQUEUE||09120000000|1\n"
                        + "2026-01-02 03:04:05.678|" + callId + "|q1|PJSIP/101|NOSUCHEVENT|a|b\n",
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        // The probes are used with Example.of, which compares only non-null properties. So the
        // ENTERQUEUE row is matched on call id, event, data2 and data3, and not on its converted
        // time.
        TblQueueLog enter = new TblQueueLog();
        enter.setCallId(callId);
        enter.setEvent(QueueEventType.ENTERQUEUE);
        enter.setData2("09120000000");
        enter.setData3("1");
        TblQueueLog unknown = new TblQueueLog();
        unknown.setCallId(callId);
        unknown.setEvent(QueueEventType.UNKNOWN);
        // The text time's .678 fraction becomes 678_000_000 nanoseconds. The unknown event is
        // stored as UNKNOWN instead of being dropped.
        unknown.setTime(LocalDateTime.of(2026, 1, 2, 3, 4, 5, 678_000_000));
        // Rows appear asynchronously once the file watcher reads the lines, so the test polls
        // instead of checking once.
        await(() -> queueLogsRepository.exists(Example.of(enter)) && queueLogsRepository.exists(Example.of(unknown)));
        // The watcher empties the file once its lines are saved.
        await(() -> queueLog.toFile().length() == 0);
    }

    @Test
    void startupImportLeavesTheActiveQueueLogToTheServerWritingIt() throws Exception {
        Path queueLog = Path.of(plineTools.getQueueLogPath(), "queue_log");
        // Held open for appending, as Asterisk holds its active queue_log.
        try (FileOutputStream server = new FileOutputStream(queueLog.toFile(), true)) {
            // This line is in the file before the startup import runs, while the stream is still
            // open for appending.
            server.write(("1700000000|st-" + suffix + "|q1|PJSIP/101|ENTERQUEUE||09120000000|1\n").getBytes());
            // The import runs while the writer still holds the file open, as it would for a live
            // queue_log.
            queueLogProcessor.processExistingLogs();
            // This line goes through the same open stream after the import. It can only become a
            // row if the file that stream writes to is still the one being watched.
            server.write(("1700000001|later-" + suffix + "|q1|PJSIP/101|ENTERQUEUE||09120000000|1\n").getBytes());
        }
        // The probe sets only call id and event, so the later line is found whatever its other
        // fields became.
        TblQueueLog later = new TblQueueLog();
        later.setCallId("later-" + suffix);
        later.setEvent(QueueEventType.ENTERQUEUE);
        await(() -> queueLogsRepository.exists(Example.of(later)));
    }

    @Test
    void fastAgiServerIsBuiltButListensOnNothingWithoutALicence() {
        // agiServer is private, so it is read by reflection. Non-null means the FastAGI server
        // object was created.
        assertThat(ReflectionTestUtils.getField(plineNetworkSocketInit, "agiServer")).isNotNull();
        // Connecting to the configured AGI port on loopback is refused with ConnectException,
        // which shows nothing accepted the bind.
        assertThatThrownBy(() -> new Socket("127.0.0.1", plineTools.getAgiPlinePort()).close())
                .isInstanceOf(ConnectException.class);
    }

    @Test
    void webSocketEchoes() throws Exception {
        // Capacity one is enough for the single expected reply. offer never blocks the client's
        // callback thread.
        BlockingQueue<String> replies = new ArrayBlockingQueue<>(1);
        // execute returns a future for the handshake. get waits up to ten seconds and throws if
        // the connection does not open in time.
        WebSocketSession session = new StandardWebSocketClient().execute(new TextWebSocketHandler() {
            @Override
            protected void handleTextMessage(WebSocketSession s, TextMessage message) {
                // This runs on the client's thread and hands the payload to the test thread
                // through the queue.
                replies.offer(message.getPayload());
            }
        }, "ws://127.0.0.1:" + port + "/ws").get(10, TimeUnit.SECONDS);
        try {
            session.sendMessage(new TextMessage("ping " + suffix));
            // poll returns null if no reply arrives within ten seconds, and null fails the
            // equality check.
            assertThat(replies.poll(10, TimeUnit.SECONDS)).isEqualTo("Server response: ping " + suffix);
        } finally {
            // Closing in finally releases the session even when the assertion fails.
            session.close();
        }
    }
}
