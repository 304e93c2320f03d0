/*
 * Data holder for one NTP server's reported time, availability and error.
 */
package ir.melvizo.pline.models.ntp;

import lombok.Data;

@Data
public class NtpResponse {
    private String identifier;
    private String ntpServer;
    private String currentTime;
    private boolean available;
    private String error;
}
