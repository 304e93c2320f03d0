/*
 * Base of the system API tests: the shared API test base plus a multipart file upload and a raw
 * download, both as the logged-in administrator.
 */
package ir.melvizo.pline.system;

import com.fasterxml.jackson.databind.JsonNode;

import ir.melvizo.pline.ApiTestSupport;

import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

abstract class SystemApiTestSupport extends ApiTestSupport {

    /** Posts content as the multipart part "file" under the given file name and parses the answer. */
    protected JsonNode upload(String path, String filename, String type, byte[] content) throws Exception {
        return send(MockMvcRequestBuilders.multipart(path).file(new MockMultipartFile("file", filename, type, content))
                .header("Authorization", "Bearer " + token), null);
    }

    /** GETs a path and returns the raw answer: status, headers and body bytes. */
    protected MockHttpServletResponse download(String path) throws Exception {
        return mvc.perform(MockMvcRequestBuilders.get(path).header("Authorization", "Bearer " + token))
                .andReturn().getResponse();
    }
}
