/*
 * Starts the whole application context against the PostgreSQL database named in
 * application.properties.
 */
package ir.melvizo.pline;

import org.junit.jupiter.api.Test;

class PlineApplicationTests extends ApiTestSupport {

    @Test
    void contextLoads() {
    }
}
