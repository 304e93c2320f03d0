/*
 * Sounds: an uploaded WAV is converted for Asterisk, a create is refused by the licence, and a
 * stored sound is edited with that file, read back and deleted along with its folder. Without a
 * licence no sound can be created, so the sounds edited here are stored through the repository.
 */
package ir.melvizo.pline.media;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;

import ir.melvizo.pline.models.TblSound;
import ir.melvizo.pline.plineServer.PlineTools;
import ir.melvizo.pline.repositories.SoundsRepository;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;

/**
 * Exercises the sound endpoints against the running application. A tone is uploaded and a create
 * with it is expected to be refused by the licence limit, so a row is saved straight through the
 * repository instead; that row is then patched with the uploaded file, read back and deleted. The
 * random suffix keeps names apart from rows left by earlier runs. A second test walks the
 * validation messages for bad uploads, an empty name, a duplicate name, an empty or escaping path
 * list and an unknown id, removing its two rows in a finally block.
 */
class SoundsApiTest extends MediaTestSupport {

    @Autowired
    private SoundsRepository soundsRepository;

    @Autowired
    private PlineTools plineTools;

    /**
     * Eight hex characters of a random UUID, appended to every sound name so that leftovers in the
     * database don't trip the duplicate-name check.
     */
    private final String suffix = UUID.randomUUID().toString().substring(0, 8);

    /**
     * Saves a sound with only a name set, going around the licence-limited create endpoint; the
     * returned entity carries the generated id that the edits target.
     */
    private TblSound stored(String name) {
        TblSound sound = new TblSound();
        sound.setName(name);
        return soundsRepository.save(sound);
    }

    /**
     * Map.of rejects null keys and values, so the name and the path list passed here must be
     * non-null.
     */
    private JsonNode edit(long id, String name, List<String> paths) throws Exception {
        return call(HttpMethod.PATCH, "/sounds/" + id, Map.of("name", name, "description", "Welcome", "paths", paths));
    }

    @Test
    void uploadedSoundIsConvertedSavedWithASoundReadBackAndDeleted() throws Exception {
        String file = uploadTone("/sounds/upload");
        JsonNode create = post("/sounds", Map.of("name", "s-" + suffix, "paths", List.of(file)));
        assertThat(messages(create)).contains("Sound license limit exceeded");

        // Because the create was refused, the edit of this repository-stored row is what attaches
        // the uploaded file.
        long id = stored("fixture-" + suffix).getId();
        assertThat(edit(id, "welcome-" + suffix, List.of(file)).path("hasError").asBoolean()).isFalse();
        // Edited files land in a per-sound folder named sounds- plus the id under the configured
        // sounds path, next to a description.txt that holds the description.
        File folder = new File(plineTools.getSoundsPath() + "/sounds-" + id);
        assertThat(new File(folder, file)).isFile();
        assertThat(Files.readString(new File(folder, "description.txt").toPath())).contains("Description: Welcome");

        JsonNode read = get("/sounds/" + id);
        assertThat(read.path("name").asText()).isEqualTo("welcome-" + suffix);
        assertThat(read.path("paths").toString()).contains(file);
        // The edit does not consume the upload: the file is still in the temporary upload folder.
        assertThat(new File("tmp/user-tmp-1/" + file)).isFile();
        assertThat(get("/sounds").toString()).contains("welcome-" + suffix);

        assertThat(call(HttpMethod.DELETE, "/sounds/" + id, null).path("hasError").asBoolean()).isFalse();
        // A deleted id reads back as a row with a null id rather than as an error, and the file in
        // the folder is gone.
        assertThat(get("/sounds/" + id).path("id").isNull()).isTrue();
        assertThat(new File(folder, file)).doesNotExist();
    }

    @Test
    void badUploadsAndEditsGetTheirMessages() throws Exception {
        // A non-audio extension and a .wav whose bytes are not audio get different messages.
        assertThat(messages(upload("/sounds/upload", "notes.txt", "text/plain", "hello".getBytes())))
                .contains("The file format must be mp3 or wav");
        assertThat(messages(upload("/sounds/upload", "broken.wav", "audio/wav", "not audio".getBytes())))
                .contains("The uploaded audio file is not valid");
        assertThat(messages(post("/sounds", Map.of("name", "", "paths", List.of("a.wav")))))
                .contains("Name is Requirement");

        // Two rows are needed so that renaming the second to the first's name hits the duplicate
        // check; the finally block deletes both even when an assertion fails.
        TblSound first = stored("first-" + suffix);
        TblSound second = stored("second-" + suffix);
        try {
            assertThat(messages(edit(second.getId(), first.getName(), List.of("a.wav"))))
                    .contains("Sound Name is duplicated");
            assertThat(messages(edit(second.getId(), second.getName(), List.of())))
                    .contains("Select at least one audio file.");
            // A path with a parent-directory segment is rejected as a file name.
            assertThat(messages(edit(second.getId(), second.getName(), List.of("../a.wav"))))
                    .contains("Invalid audio file name.");
            assertThat(messages(edit(Long.MAX_VALUE, "none-" + suffix, List.of("a.wav"))))
                    .contains("Sound was not found.");
        } finally {
            soundsRepository.deleteAll(List.of(first, second));
        }
    }
}
