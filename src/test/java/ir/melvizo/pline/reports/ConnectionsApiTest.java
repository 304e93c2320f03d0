/*
 * AMI users, ARI users, API interfaces and call centers: each create is refused without a licence,
 * and a row stored earlier is edited, read back and deleted, with the rules these controllers keep
 * (the reserved name, the kept ARI password, validation messages, an unknown id).
 */
package ir.melvizo.pline.reports;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import ir.melvizo.pline.ApiTestSupport;
import ir.melvizo.pline.enums.AriPasswordType;
import ir.melvizo.pline.models.TblAri;
import ir.melvizo.pline.models.TblCallCenter;
import ir.melvizo.pline.models.TblPlineInterface;
import ir.melvizo.pline.models.ami.TblAmi;
import ir.melvizo.pline.repositories.AmisRepository;
import ir.melvizo.pline.repositories.ArisRepository;
import ir.melvizo.pline.repositories.CallCentersRepository;
import ir.melvizo.pline.repositories.PlineInterfacesRepository;

import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;

/**
 * Covers four admin resources that follow one pattern. A create through the API is refused by its
 * licence limit, so a row is saved through the repository and then read, patched, read back and
 * deleted via editReadBackAndDelete. Each test adds the rules its resource keeps: PLINE is
 * rejected as a duplicate AMI username, and an ARI row with a SHA512 password returns no password
 * and keeps its hash when patched with the blank value it read. Interfaces and ARI users report
 * empty fields, and a second delete of a call center says it does not exist.
 */
class ConnectionsApiTest extends ApiTestSupport {
    /**
     * A t plus eight hex characters, used as the username or name in all four tests so that it
     * stays off names left by earlier runs.
     */
    private final String name = "t" + UUID.randomUUID().toString().substring(0, 8);

    @Autowired
    private AmisRepository amisRepository;
    @Autowired
    private ArisRepository arisRepository;
    @Autowired
    private PlineInterfacesRepository plineInterfacesRepository;
    @Autowired
    private CallCentersRepository callCentersRepository;

    @Test
    void amiUsers() throws Exception {
        assertThat(messages(post("/amis", Map.of("username", name, "secret", "s3cret"))))
                .contains("AMI interface license limit exceeded");
        TblAmi ami = new TblAmi();
        ami.setUsername(name);
        ami.setSecret("s3cret");
        long id = amisRepository.save(ami).getId();
        assertThat(get("/amis").toString()).contains("\"username\":\"" + name + "\"");
        // The PATCH path carries no id, so the id travels in the body read here.
        ObjectNode row = (ObjectNode) get("/amis/" + id);
        // ObjectNode.put returns the same node, so this changes row itself; the next call puts the
        // username back before the real edit.
        assertThat(messages(call(HttpMethod.PATCH, "/amis", row.put("username", "PLINE"))))
                .contains("The entered username is duplicate");
        editReadBackAndDelete("/amis", id, row.put("username", name), "description");
    }

    @Test
    void ariUsers() throws Exception {
        assertThat(messages(post("/aris", Map.of("username", name, "password", "x"))))
                .contains("ARI interface license limit exceeded");
        assertThat(messages(post("/aris", Map.of("username", "", "password", "x"))))
                .contains("Username can not be Empty");
        TblAri ari = new TblAri();
        ari.setUsername(name);
        // A stored SHA512 hash that must survive an update sending a blank password.
        ari.setPassword("$6$stored-hash");
        ari.setPasswordFormat(AriPasswordType.SHA512);
        long id = arisRepository.save(ari).getId();
        // A SHA512 password is never sent out, and a blank one on update keeps the stored hash.
        ObjectNode row = (ObjectNode) get("/aris/" + id);
        assertThat(row.path("password").asText()).isEmpty();
        // row still holds the empty password from the GET, and sending it back is the case that
        // must leave the hash untouched.
        assertThat(call(HttpMethod.PATCH, "/aris", row.put("readOnly", true)).path("hasError").asBoolean()).isFalse();
        TblAri saved = arisRepository.findById(id).orElseThrow();
        assertThat(saved.isReadOnly()).isTrue();
        assertThat(saved.getPassword()).isEqualTo("$6$stored-hash");
        editReadBackAndDelete("/aris", id, row, "descString");
    }

    @Test
    void apiInterfaces() throws Exception {
        assertThat(messages(post("/interfaces", Map.of("name", name, "host", "127.0.0.1"))))
                .contains("API interface license limit exceeded");
        assertThat(messages(post("/interfaces", Map.of("name", "", "host", ""))))
                .contains("Name is Requirement", "Host is Requirement");
        TblPlineInterface face = new TblPlineInterface();
        face.setName(name);
        face.setHost("127.0.0.1");
        long id = plineInterfacesRepository.save(face).getId();
        editReadBackAndDelete("/interfaces", id, (ObjectNode) get("/interfaces/" + id), "description");
    }

    @Test
    void callCenters() throws Exception {
        assertThat(messages(post("/call-centers", Map.of("name", name, "token", "t0ken"))))
                .contains("Call center license limit exceeded");
        TblCallCenter center = new TblCallCenter();
        center.setName(name);
        long id = callCentersRepository.save(center).getId();
        assertThat(get("/call-centers").toString()).contains("\"name\":\"" + name + "\"");
        editReadBackAndDelete("/call-centers", id, (ObjectNode) get("/call-centers/" + id), "token");
        // A second delete of the same id gets the not-exist message instead of success.
        assertThat(messages(call(HttpMethod.DELETE, "/call-centers/" + id, null)))
                .contains("Call center Name does not exist");
    }

    /** Sets one field through PATCH, reads it back, then deletes the row; an unknown id reads as an empty row. */
    private void editReadBackAndDelete(String path, long id, ObjectNode row, String field) throws Exception {
        // The value is tied to this run's name so that the read-back cannot match a value stored
        // earlier; put also changes the caller's node.
        JsonNode edited = call(HttpMethod.PATCH, path, row.put(field, "edited-" + name));
        // as(...) attaches the whole response to a failure, which shows the validation message
        // that broke the edit.
        assertThat(edited.path("hasError").asBoolean()).as(edited.toString()).isFalse();
        assertThat(get(path + "/" + id).path(field).asText()).isEqualTo("edited-" + name);
        assertThat(call(HttpMethod.DELETE, path + "/" + id, null).path("hasError").asBoolean()).isFalse();
        assertThat(get(path + "/" + id).path("id").isNull()).isTrue();
    }
}
