/*
 * System clock and power (the date and time read from this machine; reboot and shutdown with a
 * bad time refused) and the app's information and settings, with the reachability and NTP checks
 * answered for a local address.
 */
package ir.melvizo.pline.system;

import static org.assertj.core.api.Assertions.assertThat;

import ir.melvizo.pline.ApiTestSupport;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Map;

import org.apache.commons.net.ntp.NtpV3Impl;
import org.apache.commons.net.ntp.NtpV3Packet;
import org.apache.commons.net.ntp.TimeStamp;
import org.junit.jupiter.api.Test;

/**
 * System date, time and power requests, app version and settings, and the reachability and NTP
 * checks run against the loopback address.
 */
class SystemAppApiTest extends ApiTestSupport {

    @Test
    void dateTimeIsReadFromThisMachine() throws Exception {
        JsonNode now = get("/system/date-time");
        // The date comes back as year/month/day with slashes; ntpAddress is an array even when it
        // is empty.
        assertThat(now.path("date").asText()).matches("\\d{4}/\\d{2}/\\d{2}");
        assertThat(now.path("time").asText()).matches("\\d{2}:\\d{2}:\\d{2}");
        assertThat(now.path("timezone").asText()).isNotBlank();
        assertThat(now.path("ntpAddress").isArray()).isTrue();
    }

    /** Only refusals: shutdown rejects these times too. A clock change reboots the machine, so it is not run. */
    @Test
    void powerRequestsWithABadTimeAreRefused() throws Exception {
        // Times that are not integers are refused with the same minute message by both reset and
        // shutdown.
        assertThat(messages(post("/system/reset", Map.of("time", "soon"))))
                .contains("The minute must be a Integer value");
        assertThat(messages(post("/system/shutdown", Map.of("time", "later"))))
                .contains("The minute must be a Integer value");
    }

    @Test
    void appInformationIsRead() throws Exception {
        JsonNode version = get("/app/get-version");
        assertThat(version.path("name").asText()).isEqualTo("Pline");
        assertThat(version.path("version").asText()).isNotBlank();
        assertThat(version.path("serial").asText()).isNotBlank();
        JsonNode about = get("/app/about");
        assertThat(about.path("java").asText()).startsWith("Java");
        assertThat(about.path("postgresql").asText()).startsWith("PostgreSQL");
        JsonNode info = get("/app/info");
        // The licence reads invalid, yet info reports the same serial as the version call.
        assertThat(info.path("valid").asBoolean()).isFalse();
        assertThat(info.path("serial").asText()).isEqualTo(version.path("serial").asText());
    }

    @Test
    void appSettingsAreSavedAndReadBack() throws Exception {
        JsonNode original = get("/app/setting");
        // The stored dialContacts value is flipped so that the read-back must show a change.
        boolean dialContacts = !original.path("dialContacts").asBoolean();
        try {
            assertThat(post("/app/setting", Map.of("dialContacts", dialContacts, "deleteCdr", false))
                    .path("hasError").asBoolean()).isFalse();
            JsonNode saved = get("/app/setting");
            // Settings live in a single row with id 1.
            assertThat(saved.path("id").asLong()).isEqualTo(1);
            assertThat(saved.path("dialContacts").asBoolean()).isEqualTo(dialContacts);
            assertThat(saved.path("deleteCdr").asBoolean()).isFalse();
        } finally {
            // Whatever the assertions did, the original settings are converted to a map by the
            // shared JSON mapper and posted back.
            post("/app/setting", json.convertValue(original, Map.class));
        }
    }

    @Test
    void urlAndNtpChecksAnswerForALocalAddress() throws Exception {
        // Pinging the loopback address reads as high quality with 0% packet loss.
        JsonNode ping = post("/app/url-available", Map.of("url", "127.0.0.1")).path("result");
        assertThat(ping.path("status").asText()).isEqualTo("high");
        assertThat(ping.path("packetLoss").asText()).isEqualTo("0%");

        // A one-answer NTP server on the local NTP port.
        try (DatagramSocket socket = new DatagramSocket(NtpV3Packet.NTP_PORT, InetAddress.getLoopbackAddress())) {
            // The socket is bound before this thread starts and before the check is sent, so the
            // request cannot arrive before there is a listener. The thread answers one request and
            // ends.
            Thread server = new Thread(() -> {
                try {
                    // 48 bytes is the size of an NTP header without extensions.
                    DatagramPacket in = new DatagramPacket(new byte[48], 48);
                    socket.receive(in);
                    NtpV3Impl request = new NtpV3Impl();
                    request.setDatagramPacket(in);
                    NtpV3Impl reply = new NtpV3Impl();
                    reply.setMode(NtpV3Packet.MODE_SERVER);
                    reply.setVersion(NtpV3Packet.VERSION_3);
                    reply.setStratum(2);
                    // The client's transmit time is echoed as the originate time so the client can
                    // match the reply. Stratum 2 is the value the check must report.
                    reply.setOriginateTimeStamp(request.getTransmitTimeStamp());
                    reply.setReceiveTimeStamp(TimeStamp.getCurrentTime());
                    reply.setTransmitTime(TimeStamp.getCurrentTime());
                    DatagramPacket out = reply.getDatagramPacket();
                    // The reply goes back to the address and port the request came from.
                    out.setSocketAddress(in.getSocketAddress());
                    socket.send(out);
                } catch (Exception ignored) {
                    // The socket closes when the test ends.
                }
            });
            server.start();
            // If the check never reaches the thread, closing the socket at the end of the try
            // makes the blocked receive throw, and the exception is swallowed.
            JsonNode ntp = get("/app/ntp-check/127.0.0.1");
            assertThat(ntp.path("hasError").asBoolean()).isFalse();
            assertThat(ntp.path("result").path("stratum").asInt()).isEqualTo(2);
            assertThat(ntp.path("result").path("serverTime").asText()).isNotBlank();
        }
    }

    @Test
    void unreachableAddressesAreReportedSo() throws Exception {
        // A name under the reserved .invalid domain never resolves: ping reads "disconnected", and
        // the NTP check is an error with reachable false.
        assertThat(post("/app/url-available", Map.of("url", "no-such-host.invalid")).path("result")
                .path("status").asText()).isEqualTo("disconnected");
        JsonNode ntp = get("/app/ntp-check/no-such-host.invalid");
        assertThat(ntp.path("hasError").asBoolean()).isTrue();
        assertThat(ntp.path("result").path("reachable").asBoolean()).isFalse();
    }
}
