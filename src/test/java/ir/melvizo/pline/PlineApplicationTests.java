/*
 * Starts the whole application context against the PostgreSQL database named in
 * application.properties.
 */
package ir.melvizo.pline;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest
class PlineApplicationTests {

    @Test
    void contextLoads() {
    }
}
