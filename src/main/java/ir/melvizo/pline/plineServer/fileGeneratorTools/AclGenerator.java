/*
 * Writes acl.conf: one named ACL per enabled SIP user (within the licence's sip_users limit) whose
 * acl field lists addresses. Each ACL denies everything and permits the listed addresses or
 * networks; SipFileGenerator points the user's endpoint at it by the same name.
 */
package ir.melvizo.pline.plineServer.fileGeneratorTools;

import ir.melvizo.pline.models.sipUsers.TblSipUser;
import ir.melvizo.pline.plineServer.LicenseService;
import ir.melvizo.pline.plineServer.PlineTools;
import ir.melvizo.pline.plineServer.tools.infoFile.InfoConfiguration;
import ir.melvizo.pline.repositories.SipUsersRepository;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
public class AclGenerator {

    private PlineTools plineTools;
    private LicenseService licenseService;
    private SipUsersRepository sipUsersRepository;

    @Autowired
    public void setPlineTools(PlineTools plineTools) {
        this.plineTools = plineTools;
    }

    @Autowired
    public void setLicenseService(LicenseService licenseService) {
        this.licenseService = licenseService;
    }

    @Autowired
    public void setSipUsersRepository(SipUsersRepository sipUsersRepository) {
        this.sipUsersRepository = sipUsersRepository;
    }

    /**
     * The ACL of a user, or null when its acl field is empty.
     */
    static String aclName(TblSipUser u) {
        return u.getAcl() == null || u.getAcl().isBlank() ? null : "acl-" + u.getUid();
    }

    public void run() {
        List<InfoConfiguration> ics = new ArrayList<>();
        // The same users, in the same order and limit, as SipFileGenerator writes.
        sipUsersRepository.findAllEnable(true).stream()
                .limit(licenseService.generationLimit("sip_users"))
                .filter(u -> aclName(u) != null)
                .forEach(u -> {
                    InfoConfiguration ic = new InfoConfiguration(aclName(u));
                    ic.setDescription("SIP User: " + u.getUid());
                    ic.addElement("deny", "0.0.0.0/0.0.0.0");
                    // "192.168.1.0/24, 10.0.0.5" gives one permit line per entry.
                    for (String address : u.getAcl().split("[,;\\s]+"))
                        if (!address.isEmpty())
                            ic.addElement("permit", address);
                    ics.add(ic);
                });
        if (!ics.isEmpty())
            ics.get(0).setBanner(true);
        plineTools.writeInfoFile("", "acl.conf", ics);
    }
}
