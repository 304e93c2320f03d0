/*
 * Fax: a PDF (made here by Ghostscript from PostScript) is uploaded and queued, and the queue
 * timer dials it through the Asterisk stand-in. The fax dialplan's AGI steps run only through the
 * FastAGI server, which listens only with a licence, so they are not reached here. The fax is then
 * listed, read, cancelled, resent and deleted, and the settings saved and read back.
 */
package ir.melvizo.pline.media;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;

import ir.melvizo.pline.plineServer.PlineTools;
import ir.melvizo.pline.repositories.plineUser.UserLogsRepository;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;

class FaxApiTest extends MediaTestSupport {

    @Autowired
    private PlineTools plineTools;

    @Autowired
    private UserLogsRepository userLogsRepository;

    private final String suffix = UUID.randomUUID().toString().substring(0, 8);

    private static byte[] pdf() throws Exception {
        Path ps = Files.createTempFile("fax", ".ps");
        Path pdf = Files.createTempFile("fax", ".pdf");
        Files.writeString(ps, "%!PS\n/Helvetica findfont 24 scalefont setfont 72 700 moveto (Pline fax) show showpage\n");
        Process gs = new ProcessBuilder("gs", "-q", "-dNOPAUSE", "-dBATCH", "-sDEVICE=pdfwrite",
                "-sOutputFile=" + pdf, ps.toString()).inheritIO().start();
        assertThat(gs.waitFor()).isZero();
        return Files.readAllBytes(pdf);
    }

    private JsonNode monitored(String fileName) throws Exception {
        for (JsonNode fax : get("/faxes/monitor"))
            if (fax.path("fileName").asText().equals(fileName)) return fax;
        throw new AssertionError(fileName + " is not on the fax monitor");
    }

    /** The channels the Asterisk stand-in has up to the given number. */
    private List<String> channelsTo(String destination) {
        List<String> lines = plineTools.execCoreCommand("core show channels");
        return lines == null ? List.of() : lines.stream().filter(line -> line.startsWith("PJSIP/" + destination + "-"))
                .map(line -> line.split("\\s+")[0]).toList();
    }

    @Test
    void uploadedPdfIsQueuedDialledAndManaged() throws Exception {
        JsonNode uploaded = upload("/faxes/upload", "letter.pdf", "application/pdf", pdf());
        assertThat(uploaded.path("hasError").asBoolean()).as(uploaded.toString()).isFalse();
        String fileName = "letter-" + suffix + ".pdf";
        String destination = String.valueOf(ThreadLocalRandom.current().nextInt(10_000_000, 99_999_999));
        JsonNode sent = post("/faxes/send", Map.of("file", uploaded.path("result").path("file").asText(),
                "fileName", fileName, "destination", destination, "callerIdNumber", "2001"));
        assertThat(sent.path("hasError").asBoolean()).as(sent.toString()).isFalse();
        JsonNode queued = monitored(fileName);
        assertThat(queued.path("status").asText()).isEqualTo("InQueueSend");
        String id = queued.path("id").asText();
        for (int i = 0; i < 30 && channelsTo(destination).isEmpty(); i++) Thread.sleep(1000);
        assertThat(channelsTo(destination)).as("the queue timer dials the fax").isNotEmpty();

        JsonNode fax = get("/faxes/" + id);
        assertThat(fax.path("fileName").asText()).isEqualTo(fileName);
        assertThat(userLogsRepository.findAll().stream().map(log -> log.getMessage()))
                .anyMatch(m -> m.contains("viewed the fax to " + fileName));

        assertThat(post("/faxes/cancel/" + id, null).path("hasError").asBoolean()).isFalse();
        assertThat(get("/faxes/all?status=8&fileName=" + suffix).path("content").get(0).path("id").asText()).isEqualTo(id);
        assertThat(messages(post("/faxes/cancel/" + id, null))).contains("Can't cancel fax");
        assertThat(post("/faxes/resend/" + id, null).path("hasError").asBoolean()).isFalse();
        assertThat(call(HttpMethod.DELETE, "/faxes/" + id, null).path("hasError").asBoolean()).isFalse();
        assertThat(messages(call(HttpMethod.DELETE, "/faxes/" + id, null))).contains("FAX not found");
        channelsTo(destination).forEach(channel -> plineTools.execCoreCommand("hangup request " + channel));

        JsonNode setting = get("/faxes/setting");
        int maxRate = setting.path("maxRate").asInt() == 9600 ? 14400 : 9600;
        Map<String, Object> changed = json.convertValue(setting, Map.class);
        changed.put("maxRate", maxRate);
        assertThat(post("/faxes/setting", changed).path("hasError").asBoolean()).isFalse();
        assertThat(get("/faxes/setting").path("maxRate").asInt()).isEqualTo(maxRate);
    }

    @Test
    void badUploadsSendsAndUnknownFaxesGetTheirMessages() throws Exception {
        assertThat(messages(upload("/faxes/upload", "letter.txt", "text/plain", "hello".getBytes())))
                .contains("The file format must be PDF");
        assertThat(messages(post("/faxes/send", Map.of("file", "a.pdf", "fileName", "a.pdf", "destination", ""))))
                .contains("Please enter destination fax number");
        assertThat(messages(post("/faxes/send", Map.of("file", "../../pom.xml", "fileName", "a.pdf", "destination", "3000"))))
                .contains("Invalid file name");
        for (String action : new String[]{"/faxes/cancel/", "/faxes/resend/"})
            assertThat(messages(post(action + Long.MAX_VALUE, null))).contains("FAX not found");
        assertThat(get("/faxes/" + Long.MAX_VALUE).path("id").isNull()).isTrue();
    }
}
