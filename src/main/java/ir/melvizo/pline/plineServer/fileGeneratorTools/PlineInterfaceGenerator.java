/*
 * Builds one dialplan context for each enabled API interface record and writes them together into
 * pline-interfaces.conf under the modules folder. Each context is named after the record id and
 * runs a NoOp marker, an AGI call to the record's host and port, and a Hangup. Only the first
 * context gets the banner, and nothing is written when no context was built.
 */
package ir.melvizo.pline.plineServer.fileGeneratorTools;

import ir.melvizo.pline.plineServer.LicenseService;
import ir.melvizo.pline.plineServer.PlineTools;
import ir.melvizo.pline.plineServer.tools.dialPlan.DialPlanConfiguration;
import ir.melvizo.pline.plineServer.tools.dialPlan.DialPlanExtension;
import ir.melvizo.pline.plineServer.tools.dialPlan.DialPlanObject;
import ir.melvizo.pline.repositories.PlineInterfacesRepository;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")

public class PlineInterfaceGenerator {

    private PlineInterfacesRepository plineInterfacesRepository;
    private PlineTools plineTools;
    private LicenseService licenseService;

    @Autowired
    public void setLicenseService(LicenseService licenseService) {
        this.licenseService = licenseService;
    }

    @Autowired
    public void setPlineInterfacesRepository(PlineInterfacesRepository plineInterfacesRepository) {
        this.plineInterfacesRepository = plineInterfacesRepository;
    }

    @Autowired
    public void setPlineTools(PlineTools plineTools) {
        this.plineTools = plineTools;
    }

    public void run() {
        List<DialPlanConfiguration> list = new ArrayList<>();

        // The license limit is applied before the enable check, so disabled records still take up
        // slots; with a limit of 3 and the first record disabled, at most two contexts are
        // produced.
        plineInterfacesRepository.findAll().stream().limit(licenseService.generationLimit("APIInterface")).forEach(r -> {
            if (!r.isEnable())
                return;

            DialPlanConfiguration dp = new DialPlanConfiguration("pline-interface-" + r.getId());
            dp.setDescription(r.getName() + "\n" + r.getDescription());

            DialPlanExtension extension = new DialPlanExtension("s", new DialPlanObject("NoOp(Start pline-interface:" + r.getName() + ")"));

            if (r.getParameters().trim().isEmpty()) {
                extension.addFunction(new DialPlanObject("Agi(agi://" + r.getHost() + ":" + r.getPort() + ")"));
            } else {
                extension.addFunction(new DialPlanObject("Agi(agi://" + r.getHost() + ":" + r.getPort() + "/api.pline?" + r.getParameters() + ")"));
            }

            extension.addFunction(new DialPlanObject("Hangup()"));

            dp.addDialPlanObject(extension);
            list.add(dp);
        });

        if (!list.isEmpty()) {
            list.get(0).setBanner(true);
            plineTools.writeDialPlanFile("modules", "pline-interfaces.conf", list);
        }
    }

}
