/*
 * Backups: schedules saved and read back, a backup of the database made, listed, downloaded and
 * deleted with its file, and the rules these rest on.
 */
package ir.melvizo.pline.system;

import static org.assertj.core.api.Assertions.assertThat;

import ir.melvizo.pline.ApiTestSupport;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

/**
 * Backup schedules, backups made on request, their history, and the backup download endpoint, all
 * through the API.
 */
class BackupApiTest extends ApiTestSupport {

    @Test
    void schedulesAreSavedAndReadBack() throws Exception {
        // A random description lets the read-back tell this save from any earlier one.
        String description = "nightly-" + UUID.randomUUID();
        // The body is a list. Because exactly one schedule is read back afterwards, a save
        // replaces the whole stored set.
        assertThat(post("/backup_schedules/schedules", List.of(Map.of("minute", 30, "hour", 2, "week", "Friday",
                "description", description))).path("hasError").asBoolean()).isFalse();
        JsonNode schedules = get("/backup_schedules/schedules");
        assertThat(schedules).hasSize(1);
        assertThat(schedules.get(0).path("description").asText()).isEqualTo(description);
        assertThat(schedules.get(0).path("week").asText()).isEqualTo("Friday");

        // Minute 99 is out of range, and the schedule saved before is still listed after the
        // refusal.
        JsonNode refused = post("/backup_schedules/schedules", List.of(Map.of("minute", 99, "hour", 2, "week", "All")));
        assertThat(messages(refused)).contains("Minute must be between 1 and 59");
        assertThat(get("/backup_schedules/schedules").toString()).contains(description);
        // A save the database refuses (a description longer than its column) keeps them too.
        JsonNode failed = post("/backup_schedules/schedules", List.of(Map.of("minute", 15, "hour", 3, "week", "All",
                "description", "x".repeat(300))));
        assertThat(messages(failed)).contains("Backup schedules could not be saved");
        assertThat(get("/backup_schedules/schedules").toString()).contains(description);
    }

    @Test
    void backupIsMadeListedDownloadedAndDeletedWithItsFile() throws Exception {
        // A post with no body makes a backup. Its result.file is a link that starts with
        // "/download/".
        JsonNode made = post("/app/backup", null);
        assertThat(made.path("hasError").asBoolean()).isFalse();
        String link = made.path("result").path("file").asText();
        byte[] zip = download(link).getContentAsByteArray();
        try (ZipInputStream entries = new ZipInputStream(new ByteArrayInputStream(zip))) {
            // The archive is only read as far as its first entry, which must be the .sql dump.
            assertThat(entries.getNextEntry().getName()).endsWith(".sql");
        }
        // The same bytes come through the backup endpoint when it is given the link without its
        // "/download/" prefix: "/download/x.zip" becomes file=x.zip.
        assertThat(download("/download/backup?file=" + link.substring("/download/".length())).getContentAsByteArray())
                .isEqualTo(zip);

        JsonNode row = null;
        // The history row whose file equals the link is the one for this backup; if several match,
        // the last one is kept.
        for (JsonNode history : get("/backup_schedules/history")) {
            if (history.path("file").asText().equals(link)) row = history;
        }
        assertThat(row).isNotNull();
        // Deleting the history row also deletes the file, so both the history and the link lose
        // it.
        assertThat(call(HttpMethod.DELETE, "/backup_schedules/" + row.path("id").asLong(), null)
                .path("hasError").asBoolean()).isFalse();
        assertThat(get("/backup_schedules/history").toString()).doesNotContain(link);
        assertThat(download(link).getStatus()).isEqualTo(404);
    }

    /** A restore reboots the machine once it has loaded the dump, so only its refusal is run here. */
    @Test
    void backupRules() throws Exception {
        // A name not ending in .zip is refused before its one-byte content matters.
        assertThat(messages(upload("/app/restore", "dump.sql", "text/plain", new byte[]{1})))
                .contains("The file format must be .zip");
        // A name that climbs out of the backup folder gets 400, and a plain name with no file
        // behind it gets 404.
        assertThat(download("/download/backup?file=../pom.xml").getStatus()).isEqualTo(400);
        assertThat(download("/download/backup?file=no-such-backup.zip").getStatus()).isEqualTo(404);
    }
}
