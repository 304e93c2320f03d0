/*
 * Holds one license's validity, serial, owner, granted modules, time window and app name. Lombok
 * generates accessors, equality and the empty constructor.
 */
package ir.melvizo.pline.models.licenseInfo;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class LicenseInformation {

    /**
     * Starts false, so a newly built instance reads as an invalid license until it is set.
     */
    private boolean valid = false;
    private String serial = "";
    private PersonInfo personInfo = new PersonInfo();

    private AccessModules accessModules = new AccessModules();

    private String startTime = "";
    private String expireTime = "";
    private String appName = "CTI";
    private String generatedAt = "";
}
