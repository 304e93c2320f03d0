/*
 * The licence server's answer to send-code, mobile-verify and register: an error flag with its
 * message, and the licence token once a registration succeeds.
 */
package ir.melvizo.pline.models.licenseInfo;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class ResponseLicense {
    private boolean hasError = false;
    private String message = "";
    private String token;
}
