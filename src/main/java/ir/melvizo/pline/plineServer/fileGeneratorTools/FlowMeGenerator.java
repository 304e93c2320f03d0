/*
 * Builds the follow-me dialplan. Each stored follow-me row, up to the licensed count, becomes one
 * context with one extension per enabled condition. Each condition's stored action is turned into
 * dialplan steps by ConvertActionToDialplanExtension. All the contexts are written together to
 * flow-mes.conf under modules. The four collaborators come in through setters and are all read by
 * run().
 */
package ir.melvizo.pline.plineServer.fileGeneratorTools;

import ir.melvizo.pline.plineServer.LicenseService;
import ir.melvizo.pline.plineServer.PlineTools;
import ir.melvizo.pline.plineServer.tools.ConvertActionToDialplanExtension;
import ir.melvizo.pline.plineServer.tools.dialPlan.DialPlanConfiguration;
import ir.melvizo.pline.plineServer.tools.dialPlan.DialPlanExtension;
import ir.melvizo.pline.plineServer.tools.dialPlan.DialPlanObject;
import ir.melvizo.pline.repositories.FlowMesRepository;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
public class FlowMeGenerator {
    private FlowMesRepository flowMesRepository;
    private ConvertActionToDialplanExtension convertActionToDialplanExtension;
    private PlineTools plineTools;
    private LicenseService licenseService;


    @Autowired
    public void setLicenseService(LicenseService licenseService) {
        this.licenseService = licenseService;
    }

    @Autowired
    public void setPlineTools(PlineTools plineTools) {
        this.plineTools = plineTools;
    }

    @Autowired
    public void setConvertActionToDialplanExtension(ConvertActionToDialplanExtension convertActionToDialplanExtension) {
        this.convertActionToDialplanExtension = convertActionToDialplanExtension;
    }

    @Autowired
    public void setFlowMesRepository(FlowMesRepository flowMesRepository) {
        this.flowMesRepository = flowMesRepository;
    }


    /**
     * Rebuilds the whole file from the repository on each call, collecting contexts in a local
     * list before one write at the end.
     */
    public void run() {
        List<DialPlanConfiguration> list = new ArrayList<>();

        // Rows past the license's generation limit are dropped in the order findAll returns them;
        // with a limit of 2 and five rows, only the first two get contexts. Stream.limit throws
        // IllegalArgumentException if the limit is negative.
        flowMesRepository.findAll().stream()
                .limit(licenseService.generationLimit("followme"))
                .forEach(f -> {
                    // Context names carry the row id, so a row with id 7 yields context flowme-7.
                    DialPlanConfiguration dp = new DialPlanConfiguration("flowme-" + f.getId());
                    dp.setDescription("Flow Me: User " + f.getSipUser().getCallerIdNumber());

                    // Each enabled flag adds one extension named after its condition; a flag that
                    // is off leaves that extension out entirely.
                    if (f.isEnableAlways()) {
                        DialPlanExtension ext = new DialPlanExtension("always");
                        ext.setForceExten(true);
                        // convert appends the action's steps to ext, so it has to run before
                        // Hangup() is added; otherwise the hangup would come first and the action
                        // would never be reached.
                        convertActionToDialplanExtension.convert(ext, f.getAlwaysAction());
                        ext.addFunction(new DialPlanObject("Hangup()"));
                        dp.addDialPlanObject(ext);
                    }

                    if (f.isEnableOnBusy()) {
                        DialPlanExtension ext = new DialPlanExtension("busy");
                        ext.setForceExten(true);
                        convertActionToDialplanExtension.convert(ext, f.getBusyAction());
                        ext.addFunction(new DialPlanObject("Hangup()"));
                        dp.addDialPlanObject(ext);
                    }

                    if (f.isEnableOnNoAnswer()) {
                        DialPlanExtension ext = new DialPlanExtension("noanswer");
                        ext.setForceExten(true);
                        convertActionToDialplanExtension.convert(ext, f.getNoanswerAction());
                        ext.addFunction(new DialPlanObject("Hangup()"));
                        dp.addDialPlanObject(ext);
                    }

                    if (f.isEnableOnUnAvailable()) {
                        DialPlanExtension ext = new DialPlanExtension("unavailable");
                        ext.setForceExten(true);
                        convertActionToDialplanExtension.convert(ext, f.getUnavailableAction());
                        ext.addFunction(new DialPlanObject("Hangup()"));
                        dp.addDialPlanObject(ext);
                    }

                    if (f.isEnableOnBefore()) {
                        DialPlanExtension ext = new DialPlanExtension("before");
                        ext.setForceExten(true);
                        // Unlike the other five conditions, the before extension gets no Hangup()
                        // after its action.
                        convertActionToDialplanExtension.convert(ext, f.getBeforeAction());
                        dp.addDialPlanObject(ext);
                    }

                    if (f.isEnableOnAfter()) {
                        DialPlanExtension ext = new DialPlanExtension("after");
                        ext.setForceExten(true);
                        convertActionToDialplanExtension.convert(ext, f.getAfterAction());
                        ext.addFunction(new DialPlanObject("Hangup()"));
                        dp.addDialPlanObject(ext);
                    }

                    // The context is added even when no flag is enabled, which gives a context
                    // with no extensions.
                    list.add(dp);
                });

        // Written even when empty, so deleted follow-me entries leave no contexts behind.
        if (!list.isEmpty())
            list.get(0).setBanner(true);
        plineTools.writeDialPlanFile("modules", "flow-mes.conf", list);
    }
}
