/*
 * The update server's description of the latest release: its package name, which
 * /app/online-update downloads, and its version.
 */
package ir.melvizo.pline.models.licenseInfo;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class CtiAppInfo {
    private String name;
    private String version;
}
