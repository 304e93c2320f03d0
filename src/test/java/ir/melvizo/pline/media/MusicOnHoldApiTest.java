/*
 * Music on hold and ringing music on hold. An uploaded WAV is converted, a class create is refused
 * by the licence, and a stored class is edited with the file, read back and deleted. A SIP user's
 * ringing music is refused by the licence where the user has none yet, and set through all-apply
 * and edit where it has. Without a licence neither classes, SIP users nor ringing rows can be
 * created, so those the jobs edit are stored through their repositories.
 */
package ir.melvizo.pline.media;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;

import ir.melvizo.pline.models.TblMusicOnHold;
import ir.melvizo.pline.models.TblSipProfile;
import ir.melvizo.pline.models.TblSipUserGroup;
import ir.melvizo.pline.models.ringingMusicOnHold.TblRingingMusicOnHold;
import ir.melvizo.pline.models.sipUsers.TblSipUser;
import ir.melvizo.pline.plineServer.PlineTools;
import ir.melvizo.pline.repositories.MusicOnHoldsRepository;
import ir.melvizo.pline.repositories.RingingMusicOnHoldsRepository;
import ir.melvizo.pline.repositories.SipProfilesRepository;
import ir.melvizo.pline.repositories.SipUserGroupsRepository;
import ir.melvizo.pline.repositories.SipUsersRepository;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;

class MusicOnHoldApiTest extends MediaTestSupport {

    @Autowired
    private MusicOnHoldsRepository musicOnHoldsRepository;

    @Autowired
    private RingingMusicOnHoldsRepository ringingRepository;

    @Autowired
    private SipUsersRepository sipUsersRepository;

    @Autowired
    private SipProfilesRepository sipProfilesRepository;

    @Autowired
    private SipUserGroupsRepository sipUserGroupsRepository;

    @Autowired
    private PlineTools plineTools;

    /**
     * The suffix keeps class names, profile and group names unique per run. The final cleanup
     * finds this run's classes by it.
     */
    private final String suffix = UUID.randomUUID().toString().substring(0, 8);

    /** Stores two classes; the second never has id 1, the default class the rules protect. */
    private List<TblMusicOnHold> storedClasses() {
        // Only names are set, so the other fields keep their defaults. saveAll returns the saved
        // entities in the given order, now with ids.
        TblMusicOnHold first = new TblMusicOnHold();
        first.setName("first-" + suffix);
        TblMusicOnHold second = new TblMusicOnHold();
        second.setName("second-" + suffix);
        return musicOnHoldsRepository.saveAll(List.of(first, second));
    }

    /**
     * Every edit sends the same key, sort and enable values. The tests vary only the name and
     * paths, so a refusal comes from those two.
     */
    private JsonNode edit(long id, String name, List<String> paths) throws Exception {
        return call(HttpMethod.PATCH, "/music-on-hold/" + id,
                Map.of("name", name, "key", "5", "sort", "Alphabetical", "enable", true, "paths", paths));
    }

    @Test
    void uploadedMusicIsConvertedSavedWithAClassReadBackAndDeleted() throws Exception {
        // The returned name is a converted file in the user's temporary folder. The edit below
        // copies it from there.
        String file = uploadTone("/music-on-hold/upload");
        JsonNode create = post("/music-on-hold", Map.of("name", "m-" + suffix, "paths", List.of(file)));
        assertThat(messages(create)).contains("Music on hold license limit exceeded");

        List<TblMusicOnHold> classes = storedClasses();
        long id = classes.get(1).getId();
        // Saving the class with the file puts a copy in a folder named class-music-<id> under the
        // music-on-hold path.
        assertThat(edit(id, "jazz-" + suffix, List.of(file)).path("hasError").asBoolean()).isFalse();
        File folder = new File(plineTools.getMusicOnHoldPath() + "/class-music-" + id);
        assertThat(new File(folder, file)).isFile();

        JsonNode read = get("/music-on-hold/" + id);
        assertThat(read.path("name").asText()).isEqualTo("jazz-" + suffix);
        assertThat(read.path("sort").asText()).isEqualTo("Alphabetical");
        assertThat(read.path("key").asText()).isEqualTo("5");
        assertThat(read.path("paths").toString()).contains(file);
        // The upload is still in the temporary folder after the edit, so the file was copied, not
        // moved.
        assertThat(new File("tmp/user-tmp-1/" + file)).isFile();
        assertThat(get("/music-on-hold").toString()).contains("jazz-" + suffix);

        assertThat(call(HttpMethod.DELETE, "/music-on-hold/" + id, null).path("hasError").asBoolean()).isFalse();
        assertThat(get("/music-on-hold/" + id).path("id").isNull()).isTrue();
        // Deleting the class removes its folder too.
        assertThat(folder).doesNotExist();
        // The first class is removed through the repository, because only the second went through
        // the delete endpoint.
        musicOnHoldsRepository.delete(classes.get(0));
    }

    @Test
    void badUploadsAndEditsGetTheirMessages() throws Exception {
        assertThat(messages(upload("/music-on-hold/upload", "notes.txt", "text/plain", "hello".getBytes())))
                .contains("The file format must be mp3 or wav");
        // The extension is accepted, so this message comes from checking the content.
        assertThat(messages(upload("/music-on-hold/upload", "broken.wav", "audio/wav", "not audio".getBytes())))
                .contains("The uploaded audio file is not valid");
        assertThat(messages(post("/music-on-hold", Map.of("name", "", "paths", List.of("a.wav")))))
                .contains("Name is Requirement");
        // Class 1 is refused when disabled, even though its name and path are valid.
        assertThat(messages(call(HttpMethod.PATCH, "/music-on-hold/1",
                Map.of("name", "default", "enable", false, "paths", List.of("a.wav")))))
                .contains("Cannot disable default music on hold");

        List<TblMusicOnHold> classes = storedClasses();
        long id = classes.get(1).getId();
        try {
            // Renaming the second class to the first class's stored name is refused as a
            // duplicate.
            assertThat(messages(edit(id, classes.get(0).getName(), List.of("a.wav"))))
                    .contains("Music class Name is duplicated");
            // With an empty path list, the class keeps its own name, so the only fault is the
            // missing music.
            assertThat(messages(edit(id, classes.get(1).getName(), List.of())))
                    .contains("Music class must include at least one piece of music");
            // An id no stored class is expected to have is reported as not found.
            assertThat(messages(edit(Long.MAX_VALUE, "none-" + suffix, List.of("a.wav"))))
                    .contains("Music class was not found.");
        } finally {
            musicOnHoldsRepository.deleteAll(classes);
        }
    }

    @Test
    void ringingMusicIsRefusedForANewUserAndSetForOneThatHasIt() throws Exception {
        // The profile and group are saved first, because the user refers to both. The uid's upper
        // bound leaves room for uid+1, used below as a user that does not exist.
        TblSipProfile profile = new TblSipProfile();
        profile.setName("p-" + suffix);
        TblSipUserGroup group = new TblSipUserGroup();
        group.setName("g-" + suffix);
        TblSipUser user = new TblSipUser();
        String uid = String.valueOf(ThreadLocalRandom.current().nextInt(8_000_000, 8_999_990));
        user.setUid(uid);
        user.setSipProfile(sipProfilesRepository.save(profile));
        user.setSipUserGroup(sipUserGroupsRepository.save(group));
        user = sipUsersRepository.save(user);
        TblMusicOnHold music = storedClasses().get(1);
        // The API takes references as objects holding just an id.
        Map<String, Object> musicRef = Map.of("id", music.getId());
        Map<String, Object> userRef = Map.of("id", user.getId());
        // This stays null until a row is stored, so the finally block deletes one only if it
        // exists.
        TblRingingMusicOnHold ringing = null;
        try {
            // For a user without a ringing row, the read still fills in the SIP user and leaves
            // the row id null.
            JsonNode fresh = get("/ringing-music-on-holds/" + user.getId());
            assertThat(fresh.path("sipUser").path("uid").asText()).isEqualTo(uid);
            assertThat(fresh.path("id").isNull()).isTrue();

            // For example, uid 8123456 gives the range "8123456-8123457". The first user is
            // refused by the licence because it has no row, and the second is reported as not
            // found.
            String missing = String.valueOf(Long.parseLong(uid) + 1);
            JsonNode refused = post("/ringing-music-on-holds/all-apply", Map.of("sipUsersRange", uid + "-" + missing,
                    "chkInternalMusic", true, "internalMusic", musicRef));
            assertThat(messages(refused))
                    .contains("Ringing music license limit exceeded").contains("SIP User " + missing + " not found.");
            // Editing a user that has no ringing row gives only the generic error.
            assertThat(messages(call(HttpMethod.PATCH, "/ringing-music-on-holds", Map.of("sipUser", userRef))))
                    .contains("An error has occurred. try again");
            assertThat(messages(call(HttpMethod.PATCH, "/ringing-music-on-holds", Map.of("internalMusic", musicRef))))
                    .contains("SIP user is required");

            // With a row stored directly, apply and edit update it instead of creating one.
            ringing = new TblRingingMusicOnHold();
            ringing.setSipUser(user);
            ringing = ringingRepository.save(ringing);
            JsonNode applied = post("/ringing-music-on-holds/all-apply", Map.of("sipUsersRange", uid,
                    "chkInternalMusic", true, "internalMusic", musicRef));
            assertThat(applied.path("hasError").asBoolean()).as(applied.toString()).isFalse();
            assertThat(get("/ringing-music-on-holds/" + user.getId()).path("internalMusic").path("id").asLong()).isEqualTo(music.getId());

            // Only the external music is sent. The next read shows internal music as null, so an
            // edit sets both fields from the body.
            JsonNode edited = call(HttpMethod.PATCH, "/ringing-music-on-holds", Map.of("sipUser", userRef, "externalMusic", musicRef));
            assertThat(edited.path("hasError").asBoolean()).as(edited.toString()).isFalse();
            JsonNode read = get("/ringing-music-on-holds/" + user.getId());
            assertThat(read.path("externalMusic").path("id").asLong()).isEqualTo(music.getId());
            assertThat(read.path("internalMusic").isNull()).isTrue();
            assertThat(get("/ringing-music-on-holds").toString()).contains("\"uid\":\"" + uid + "\"");
        } finally {
            // Rows are deleted in reverse order of reference: the ringing row first, then the
            // user, then the profile and group it points to.
            if (ringing != null) ringingRepository.deleteById(ringing.getId());
            sipUsersRepository.delete(user);
            sipProfilesRepository.delete(user.getSipProfile());
            sipUserGroupsRepository.delete(user.getSipUserGroup());
            // This removes both classes that storedClasses made for this run, found by the suffix
            // on their names.
            musicOnHoldsRepository.deleteAll(musicOnHoldsRepository.findAll().stream()
                    .filter(m -> m.getName().endsWith(suffix)).toList());
        }
    }
}
