/*
 * Starts the Spring Boot application with scheduling enabled. Before starting, it sets system
 * properties for the Hibernate JDBC time zone, the banner location and the native query parser.
 */
package ir.melvizo.pline;

import ir.melvizo.pline.plineServer.tools.GlobalTools;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableScheduling;

@EnableScheduling
@SpringBootApplication
public class PlineApplication {

    public static void main(String[] args) {
        // These properties must be set before SpringApplication.run, because Spring reads them
        // while it builds the context.
        String timeZone = GlobalTools.getTimeZone();
        System.setProperty("spring.jpa.properties.hibernate.jdbc.time_zone", timeZone);
        System.setProperty("spring.banner.location", "classpath:./bannername.txt");
        System.setProperty("spring.data.jpa.query.native.parser", "regex");
        SpringApplication.run(PlineApplication.class, args);
    }

}
