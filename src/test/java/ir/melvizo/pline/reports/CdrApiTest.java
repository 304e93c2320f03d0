/*
 * CDR settings, CDR analysis and the CDR reports over rows inserted the way Asterisk's cdr_pgsql
 * inserts them (the id from the column's sequence default): the default connection reads back,
 * the cdrReport-gated saves, analyses, lists, export and delete answer their refusal, and a call
 * record file is deleted through its row.
 */
package ir.melvizo.pline.reports;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;

import ir.melvizo.pline.ApiTestSupport;
import ir.melvizo.pline.plineServer.PlineTools;

import java.io.File;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Checks the CDR endpoints, using rows written directly with JdbcTemplate in the column layout
 * that cdr_pgsql uses, so the id comes from the sequence default through RETURNING. Connection 1
 * reads back as the current database with an empty password and is left out of the list, and it
 * cannot be deleted. Saving or editing a connection is refused by the cdrReport licence, but an
 * empty server name gets its validation message. Reports and analyses answer the same refusal.
 * Deleting a call's record file reports a missing file, deletes an existing one while keeping the
 * row, and fails once the row is gone.
 */
class CdrApiTest extends ApiTestSupport {
    @Autowired
    private JdbcTemplate jdbcTemplate;
    @Autowired
    private PlineTools plineTools;

    @Test
    void cdrSettings() throws Exception {
        JsonNode connection = get("/cdr-setting/1");
        // Connection 1 points at the database the test itself is connected to, and its password
        // comes back empty.
        assertThat(connection.path("dbName").asText()).isEqualTo(jdbcTemplate.queryForObject("SELECT current_database()", String.class));
        assertThat(connection.path("tableName").asText()).isEqualTo("tbl_cdr");
        assertThat(connection.path("dbPassword").asText()).isEmpty();
        // The default connection can be read by id but is left out of the list.
        assertThat(get("/cdr-setting").findValuesAsText("id")).doesNotContain("1");

        // A mutable copy, since Map.of is immutable and serverName is blanked further down.
        Map<String, Object> setting = new HashMap<>(Map.of("serverName", "cdr-" + UUID.randomUUID(), "hostname", "127.0.0.1",
                "dbName", "pline", "tableName", "tbl_cdr2", "dbUser", "postgres", "dbPassword", "secret"));
        assertRefused(post("/cdr-setting/setting", setting), "cdrReport");
        assertRefused(call(HttpMethod.PATCH, "/cdr-setting/setting", setting), "cdrReport");
        setting.put("serverName", "");
        assertThat(messages(post("/cdr-setting/setting", setting))).contains("Server Name is Requirement");
        assertThat(messages(call(HttpMethod.DELETE, "/cdr-setting/1", null)))
                .contains("Can not delete default Connection");
    }

    @Test
    void cdrAnalysisAnswersTheCdrReportRefusal() throws Exception {
        assertRefused(get("/cdr-analysis/daily?callDirection=in"), "cdrReport");
        assertRefused(get("/cdr-analysis/daily-report?number=101&callType=ALL"), "cdrReport");
        assertRefused(get("/cdr-analysis/hourly?date=2026-01-02"), "cdrReport");
    }

    @Test
    void cdrRowsAsAsteriskWritesThem() throws Exception {
        // Asterisk-style unique id made of epoch seconds, a dot and a random tail; it is also used
        // as the linkedid and as the name of the recording file.
        String uniqueId = System.currentTimeMillis() / 1000 + "." + UUID.randomUUID().toString().substring(0, 6);
        Timestamp callDate = Timestamp.valueOf("2026-01-02 10:20:30");
        // The insert lists no id column, so RETURNING id hands back the value that the sequence
        // default assigned.
        Long id = jdbcTemplate.queryForObject("""
                INSERT INTO tbl_cdr (calldate, clid, src, dst, dcontext, channel, dstchannel, lastapp, lastdata, duration,
                  billsec, disposition, amaflags, accountcode, uniqueid, peeraccount, linkedid, sequence, userfield)
                VALUES (?, '"Ali" <101>', '101', '102', 'pline-internal', 'PJSIP/101-00000001', 'PJSIP/102-00000002',
                  'Dial', 'PJSIP/102,30', 12, 10, 'ANSWERED', 3, '', ?, '', ?, 1, '') RETURNING id""",
                Long.class, callDate, uniqueId, uniqueId);
        try {
            assertRefused(get("/reports/cdr?src=101"), "cdrReport");
            assertRefused(get("/reports/records"), "cdrReport");
            assertRefused(get("/reports/cdr-export"), "cdrReport");
            assertRefused(call(HttpMethod.DELETE, "/reports/cdr/" + id, null), "cdrReport");
            // Call tracking is gated by a different module, callTrack, so its message differs from
            // the cdrReport refusal.
            assertThat(messages(post("/reports/call-tracking", Map.of("uniqueid", uniqueId))))
                    .contains("License module is not enabled: callTrack");

            // The call record of the row is deleted; the row stays.
            File record = new File(plineTools.getCallRecordPath() + new SimpleDateFormat("yyyy/MM/dd").format(callDate),
                    uniqueId + ".wav");
            // The recording path is the call record root plus the call date as year/month/day
            // folders, with the uniqueid as the .wav name; before that file exists, the delete
            // reports it missing.
            assertThat(messages(call(HttpMethod.DELETE, "/reports/call/" + id, null)))
                    .contains("Call File Not Found");
            record.getParentFile().mkdirs();
            // 2048 zero bytes are enough, since only the presence of the file matters to the
            // delete.
            Files.write(record.toPath(), new byte[2048]);
            assertThat(call(HttpMethod.DELETE, "/reports/call/" + id, null).path("hasError").asBoolean()).isFalse();
            assertThat(record).doesNotExist();
            // Only the file goes; the count of CDR rows for the id stays at 1.
            assertThat(jdbcTemplate.queryForObject("SELECT count(*) FROM tbl_cdr WHERE id = ?", Long.class, id)).isEqualTo(1);
        } finally {
            // The row is removed in finally so that a failed assertion doesn't leave it behind.
            jdbcTemplate.update("DELETE FROM tbl_cdr WHERE id = ?", id);
        }
        // Once the row is deleted, the same request gets the generic error instead of the
        // missing-file message.
        assertThat(messages(call(HttpMethod.DELETE, "/reports/call/" + id, null))).contains("An error has occurred. try again");
    }
}
