/*
 * RestTemplate error handler for the licence and update servers. They answer refusals with an
 * error status and a JSON body (hasError, message), so an error status is noted but not thrown:
 * the caller reads that body like any other answer.
 */
package ir.melvizo.pline.plineServer.apiResult;

import java.io.IOException;
import java.net.URI;

import org.springframework.http.HttpMethod;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.web.client.ResponseErrorHandler;

public class ApiRequestErrorHandler implements ResponseErrorHandler {

    @Override
    public boolean hasError(ClientHttpResponse response) throws IOException {
        return response.getStatusCode().isError();
    }

    @Override
    public void handleError(URI url, HttpMethod method, ClientHttpResponse response) {
        // Nothing to throw: the body is left for the caller's message converter.
    }
}
