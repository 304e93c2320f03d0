/*
 * Fax: a PDF (made here by Ghostscript from PostScript) is uploaded and queued, and the queue
 * timer dials it through the Asterisk stand-in. The fax dialplan's AGI steps run only through the
 * FastAGI server, which listens only with a licence, so they are not reached here. The fax is then
 * listed, read, cancelled, resent and deleted, and the settings saved and read back. A queued fax
 * is dialled once, a fax whose trunks are gone fails without holding up the next, and the list's
 * page links keep their filter and sort orders.
 */
package ir.melvizo.pline.media;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;

import ir.melvizo.pline.enums.fax.FaxStatus;
import ir.melvizo.pline.enums.fax.FaxType;
import ir.melvizo.pline.models.TblSipTrunk;
import ir.melvizo.pline.models.fax.TblFax;
import ir.melvizo.pline.plineServer.PlineTools;
import ir.melvizo.pline.repositories.SipTrunksRepository;
import ir.melvizo.pline.repositories.fax.FaxesRepository;
import ir.melvizo.pline.repositories.plineUser.UserLogsRepository;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

/**
 * The upload, get, post, call, send and messages helpers and the bearer token come from the
 * support classes. Each test adds the suffix to its file names so the list filters find only its
 * own faxes.
 */
class FaxApiTest extends MediaTestSupport {

    @Autowired
    private PlineTools plineTools;

    @Autowired
    private UserLogsRepository userLogsRepository;

    @Autowired
    private FaxesRepository faxesRepository;

    @Autowired
    private SipTrunksRepository sipTrunksRepository;

    private final String suffix = UUID.randomUUID().toString().substring(0, 8);

    /**
     * Writes a one-page PostScript program and runs gs with the pdfwrite device to turn it into a
     * PDF. inheritIO passes Ghostscript's messages to the test log. A non-zero exit fails the test
     * before any bytes are read.
     */
    private static byte[] pdf() throws Exception {
        Path ps = Files.createTempFile("fax", ".ps");
        Path pdf = Files.createTempFile("fax", ".pdf");
        Files.writeString(ps, "%!PS\n/Helvetica findfont 24 scalefont setfont 72 700 moveto (Pline fax) show showpage\n");
        Process gs = new ProcessBuilder("gs", "-q", "-dNOPAUSE", "-dBATCH", "-sDEVICE=pdfwrite",
                "-sOutputFile=" + pdf, ps.toString()).inheritIO().start();
        assertThat(gs.waitFor()).isZero();
        return Files.readAllBytes(pdf);
    }

    /**
     * Returns the first monitor entry whose fileName equals the argument exactly. An
     * AssertionError is raised if none does, so later id lookups never see a missing node.
     */
    private JsonNode monitored(String fileName) throws Exception {
        for (JsonNode fax : get("/faxes/monitor"))
            if (fax.path("fileName").asText().equals(fileName)) return fax;
        throw new AssertionError(fileName + " is not on the fax monitor");
    }

    /** The channels the Asterisk stand-in has up to the given number. */
    private List<String> channelsTo(String destination) {
        // A null command result counts as no channels. Lines are kept when they start with
        // "PJSIP/<destination>-", and the first whitespace-separated token is the channel name.
        // For example, "PJSIP/12345678-0000002a Up" gives "PJSIP/12345678-0000002a".
        List<String> lines = plineTools.execCoreCommand("core show channels");
        return lines == null ? List.of() : lines.stream().filter(line -> line.startsWith("PJSIP/" + destination + "-"))
                .map(line -> line.split("\\s+")[0]).toList();
    }

    @Test
    void uploadedPdfIsQueuedDialledAndManaged() throws Exception {
        // The stored name comes back as result.file, which the send request refers to. The given
        // file name is only the name being uploaded.
        JsonNode uploaded = upload("/faxes/upload", "letter.pdf", "application/pdf", pdf());
        assertThat(uploaded.path("hasError").asBoolean()).as(uploaded.toString()).isFalse();
        String fileName = "letter-" + suffix + ".pdf";
        // nextInt's upper bound is exclusive, so this is an eight-digit number from 10,000,000 to
        // 99,999,998. A fresh number keeps channels from other faxes out of channelsTo.
        String destination = String.valueOf(ThreadLocalRandom.current().nextInt(10_000_000, 99_999_999));
        JsonNode sent = post("/faxes/send", Map.of("file", uploaded.path("result").path("file").asText(),
                "fileName", fileName, "destination", destination, "callerIdNumber", "2001"));
        assertThat(sent.path("hasError").asBoolean()).as(sent.toString()).isFalse();
        // Read straight after sending, before the queue timer has run, the fax still shows as
        // queued.
        JsonNode queued = monitored(fileName);
        assertThat(queued.path("status").asText()).isEqualTo("InQueueSend");
        String id = queued.path("id").asText();
        // Waits up to thirty one-second polls for the timer to dial. The assertion that follows
        // reports why it waits.
        for (int i = 0; i < 30 && channelsTo(destination).isEmpty(); i++) Thread.sleep(1000);
        assertThat(channelsTo(destination)).as("the queue timer dials the fax").isNotEmpty();

        JsonNode fax = get("/faxes/" + id);
        assertThat(fax.path("fileName").asText()).isEqualTo(fileName);
        // Reading a single fax leaves a user log entry that names the file.
        assertThat(userLogsRepository.findAll().stream().map(log -> log.getMessage()))
                .anyMatch(m -> m.contains("viewed the fax to " + fileName));

        assertThat(post("/faxes/cancel/" + id, null).path("hasError").asBoolean()).isFalse();
        // The fileName filter here is only the suffix, yet it finds "letter-<suffix>.pdf". So this
        // filter matches part of the name.
        assertThat(get("/faxes/all?status=8&fileName=" + suffix).path("content").get(0).path("id").asText()).isEqualTo(id);
        // The fax was already cancelled once, so a second cancel is refused.
        assertThat(messages(post("/faxes/cancel/" + id, null))).contains("Can't cancel fax");
        // Resending is allowed after a cancel.
        assertThat(post("/faxes/resend/" + id, null).path("hasError").asBoolean()).isFalse();
        assertThat(call(HttpMethod.DELETE, "/faxes/" + id, null).path("hasError").asBoolean()).isFalse();
        // The second delete finds nothing, which confirms the first removed the row.
        assertThat(messages(call(HttpMethod.DELETE, "/faxes/" + id, null))).contains("FAX not found");
        // The dial started by the timer stays up unless it is hung up. Each matching channel is
        // ended here.
        channelsTo(destination).forEach(channel -> plineTools.execCoreCommand("hangup request " + channel));

        JsonNode setting = get("/faxes/setting");
        // Picks a rate different from the stored one so the save can be seen. A stored 9600
        // becomes 14400, and any other value becomes 9600.
        int maxRate = setting.path("maxRate").asInt() == 9600 ? 14400 : 9600;
        // The whole settings object is posted back with one field changed, so the other settings
        // keep their values.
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
        // A path that climbs out of the upload folder is refused as an invalid file name.
        assertThat(messages(post("/faxes/send", Map.of("file", "../../pom.xml", "fileName", "a.pdf", "destination", "3000"))))
                .contains("Invalid file name");
        // Long.MAX_VALUE is used as an id no stored fax is expected to have.
        for (String action : new String[]{"/faxes/cancel/", "/faxes/resend/"})
            assertThat(messages(post(action + Long.MAX_VALUE, null))).contains("FAX not found");
        // An unknown id in a plain read gives a body with a null id, not an error message.
        assertThat(get("/faxes/" + Long.MAX_VALUE).path("id").isNull()).isTrue();
    }

    /** Sends the uploaded PDF to a fresh number through the given trunks and gives the number. */
    private String sendTo(String file, String fileName, List<Long> trunks) throws Exception {
        String destination = String.valueOf(ThreadLocalRandom.current().nextInt(10_000_000, 99_999_999));
        // An empty trunk list sends without naming trunks, while a listed id ties the fax to that
        // trunk.
        JsonNode sent = post("/faxes/send", Map.of("file", file, "fileName", fileName, "destination", destination,
                "callerIdNumber", "2001", "trunks", trunks));
        assertThat(sent.path("hasError").asBoolean()).as(sent.toString()).isFalse();
        return destination;
    }

    @Test
    void aQueuedFaxIsDialledOnce() throws Exception {
        String file = upload("/faxes/upload", "once.pdf", "application/pdf", pdf()).path("result").path("file").asText();
        String fileName = "once-" + suffix + ".pdf";
        String destination = sendTo(file, fileName, List.of());
        String id = monitored(fileName).path("id").asText();
        try {
            // This only waits for the first dial. It does not assert it, because the size check
            // below covers that.
            for (int i = 0; i < 30 && channelsTo(destination).isEmpty(); i++) Thread.sleep(1000);
            // Two more passes of the ten-second queue timer dial nothing new.
            Thread.sleep(25_000);
            // Exactly one channel means later timer passes did not dial again. The status stays
            // Sending meanwhile.
            assertThat(channelsTo(destination)).hasSize(1);
            assertThat(get("/faxes/" + id).path("status").asText()).isEqualTo("Sending");
        } finally {
            // Cleanup runs even when an assertion fails. Deleting the row comes before the
            // hang-up.
            call(HttpMethod.DELETE, "/faxes/" + id, null);
            channelsTo(destination).forEach(channel -> plineTools.execCoreCommand("hangup request " + channel));
        }
    }

    private Long idOf(String fileName) {
        // Reads the repository directly and takes the first fax with that exact name. orElseThrow
        // fails if none was stored.
        return faxesRepository.findAll().stream().filter(fax -> fax.getFileName().equals(fileName)).findFirst().orElseThrow().getId();
    }

    @Test
    void aFaxWhoseTrunksAreGoneFailsAndTheNextFaxIsDialled() throws Exception {
        String file = upload("/faxes/upload", "gone.pdf", "application/pdf", pdf()).path("result").path("file").asText();
        // The trunk only needs a saved id to be referenced. It is deleted after the fax is queued,
        // so the trunk is gone by the time the timer reaches that fax.
        TblSipTrunk trunk = new TblSipTrunk();
        trunk.setName("fax-" + suffix);
        trunk = sipTrunksRepository.save(trunk);
        String gone = "gone-" + suffix + ".pdf";
        String next = "next-" + suffix + ".pdf";
        sendTo(file, gone, List.of(trunk.getId()));
        sipTrunksRepository.delete(trunk);
        // This fax is queued after the one with the missing trunk and uses no trunks.
        String destination = sendTo(file, next, List.of());
        Long goneId = idOf(gone);
        Long nextId = idOf(next);
        try {
            for (int i = 0; i < 30 && channelsTo(destination).isEmpty(); i++) Thread.sleep(1000);
            // The later fax gets dialled, which shows the failed one did not stop the queue.
            assertThat(channelsTo(destination)).as("the fax after it is dialled").isNotEmpty();
            assertThat(get("/faxes/" + goneId).path("status").asText()).isEqualTo("FailSend");
        } finally {
            call(HttpMethod.DELETE, "/faxes/" + goneId, null);
            call(HttpMethod.DELETE, "/faxes/" + nextId, null);
            channelsTo(destination).forEach(channel -> plineTools.execCoreCommand("hangup request " + channel));
        }
    }

    /** Stores a received fax with the given file name and number, which the queue timer leaves alone. */
    private TblFax received(String fileName, String dest) {
        // Only the fields the list and the filters use are set. The file content is a single byte,
        // and the caller name is empty.
        TblFax fax = new TblFax();
        fax.setType(FaxType.Receive);
        fax.setStatus(FaxStatus.Receive);
        fax.setCallerIdName("");
        fax.setCallerIdNumber("2001");
        fax.setDest(dest);
        fax.setFileName(fileName);
        fax.setFiles(new byte[]{1});
        return faxesRepository.save(fax);
    }

    /** Follows a page link of an answer as the panel does, taking it as an already encoded address. */
    private JsonNode follow(String link) throws Exception {
        // The page link itself carries no credentials, so the test's bearer token is added the way
        // the panel would add it.
        return send(MockMvcRequestBuilders.get(URI.create(link)).header("Authorization", "Bearer " + token), null);
    }

    @Test
    void pageLinksCarryAFilterWithSpacesAmpersandsAndHashes() throws Exception {
        // Each character tests the link encoding. "&" would split the parameter and "#" would
        // start a fragment if left unencoded. A raw space would make URI.create throw, and ü must
        // survive percent-encoding.
        String fileName = "a b&c#\u00fc-" + suffix;
        List<TblFax> faxes = List.of(received(fileName + "-1.pdf", "1"), received(fileName + "-2.pdf", "2"));
        try {
            // param passes the raw value and lets the builder encode it. Size 1 puts the two faxes
            // on two pages, so a next link exists.
            JsonNode first = send(MockMvcRequestBuilders.get("/faxes/all").param("fileName", fileName).param("size", "1")
                    .header("Authorization", "Bearer " + token), null);
            // Both pages report two matches, so the filter survived the link. Page 1 is the second
            // page, counted from zero.
            assertThat(first.path("totalElements").asInt()).isEqualTo(2);
            JsonNode second = follow(first.path("next").asText());
            assertThat(second.path("totalElements").asInt()).isEqualTo(2);
            assertThat(second.path("page").asInt()).isEqualTo(1);
        } finally {
            faxesRepository.deleteAll(faxes);
        }
    }

    @Test
    void pageLinksKeepEverySortOrder() throws Exception {
        String fileName = "sorted-" + suffix;
        List<TblFax> faxes = List.of(received(fileName + "-1.pdf", "1"), received(fileName + "-2.pdf", "2"));
        try {
            // dest ascending is the first sort order, so page 0 holds dest "1" and page 1 holds
            // dest "2". If the link kept only id,DESC, the order would follow ids instead of dest.
            JsonNode first = get("/faxes/all?fileName=" + fileName + "&size=1&sort=dest,ASC&sort=id,DESC");
            assertThat(first.path("content").get(0).path("dest").asText()).isEqualTo("1");
            JsonNode second = follow(first.path("next").asText());
            assertThat(second.path("content").get(0).path("dest").asText()).isEqualTo("2");
        } finally {
            // Both received faxes are removed even if an assertion fails.
            faxesRepository.deleteAll(faxes);
        }
    }
}
