/*
 * Generates outbound routing. Each enabled route becomes a dialplan context, with one extension
 * per enabled pattern that prepares the number and hands the call to the AGI service. Per-user
 * contexts are then written for private routes, plus a shared internal-route context for public
 * ones. run must call generatorOutBoundFile first because it empties the routings folder that the
 * two later methods also write into. privateOutBoundRoutingSipUsers also refills the SIP user
 * context list held in PlineTools.
 */
package ir.melvizo.pline.plineServer.fileGeneratorTools;

import ir.melvizo.pline.models.TblHotExtensions;
import ir.melvizo.pline.models.outbounRoutes.TblOutboundRoute;
import ir.melvizo.pline.models.outbounRoutes.TblOutboundRoutePattern;
import ir.melvizo.pline.models.outbounRoutes.TblOutboundRouteUser;
import ir.melvizo.pline.plineServer.LicenseService;
import ir.melvizo.pline.plineServer.PlineTools;
import ir.melvizo.pline.plineServer.tools.dialPlan.DialPlanConfiguration;
import ir.melvizo.pline.plineServer.tools.dialPlan.DialPlanExtension;
import ir.melvizo.pline.plineServer.tools.dialPlan.DialPlanObject;
import ir.melvizo.pline.plineServer.tools.infoFile.InfoConfiguration;
import ir.melvizo.pline.repositories.HotExtensionRepository;
import ir.melvizo.pline.repositories.outboundRoutes.OutboundRoutePatternsRepository;
import ir.melvizo.pline.repositories.outboundRoutes.OutboundRouteRepository;
import ir.melvizo.pline.repositories.outboundRoutes.OutboundRouteUsersRepository;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
public class OutboundRouteGenerator {
    private final OutboundRouteRepository outboundRouteRepository;
    private final OutboundRoutePatternsRepository outboundRoutePatternsRepository;
    private final PlineTools plineTools;
    private final OutboundRouteUsersRepository outboundRouteUsersRepository;
    private final HotExtensionRepository hotExtensionRepository;
    private LicenseService licenseService;

    /**
     * Repositories and PlineTools come through the constructor, while LicenseService arrives later
     * by setter; run needs both.
     */
    public OutboundRouteGenerator(OutboundRouteUsersRepository outboundRouteUsersRepository, OutboundRouteRepository outboundRouteRepository, OutboundRoutePatternsRepository outboundRoutePatternsRepository, PlineTools plineTools, HotExtensionRepository hotExtensionRepository) {
        this.outboundRouteRepository = outboundRouteRepository;
        this.outboundRoutePatternsRepository = outboundRoutePatternsRepository;
        this.plineTools = plineTools;
        this.outboundRouteUsersRepository = outboundRouteUsersRepository;
        this.hotExtensionRepository = hotExtensionRepository;
    }

    @Autowired
    public void setLicenseService(LicenseService licenseService) {
        this.licenseService = licenseService;
    }

    public void run() {
        generatorOutBoundFile();
        privateOutBoundRoutingSipUsers();
        publicOutBoundRoutingSipUsers();
    }

    private void generatorOutBoundFile() {
        HashMap<String, List<String>> contexts = new HashMap<>();

        // Enabled routes are cut to the license's "outboundCallRoutes" limit in repository order.
        List<TblOutboundRoute> items = this.outboundRouteRepository.findAllByIsEnable().stream().limit(licenseService.generationLimit("outboundCallRoutes")).toList();
        ArrayList<DialPlanConfiguration> outbound = new ArrayList<>();

        String folder = "routings/";
        String path = this.plineTools.getConfigPath() + folder;
        // Clearing the routings folder first removes files of routes that are gone or disabled.
        if (new File(path).exists()) {
            this.plineTools.deleteAllFileInFolder(path);
        }
        items.forEach(route -> {
            // Each route becomes context "outbound-route-<id>", the name the include lines below
            // point to; a route with no enabled pattern still yields an empty context.
            DialPlanConfiguration dp = new DialPlanConfiguration("outbound-route-" + route.getId());
            dp.setDescription("OutBound Route Name: " + route.getName() + "\nDescription: " + route.getDescription());
            List<TblOutboundRoutePattern> patterns = this.outboundRoutePatternsRepository.findAllByOutboundRouteIdAndEnable(route.getId(), true);
            patterns.forEach(p -> {
                DialPlanExtension dialPlanExtension = new DialPlanExtension(p.getPattern());
                dialPlanExtension.addFunction(new DialPlanObject("Set(route=" + route.getId() + ")"));
                // realNum drops the first dropNumber digits of the dialed number, and finalNumber
                // puts prefixNum in front of the rest. With dropNumber 1, prefix 0098 and dialed
                // 09121234567 they become 9121234567 and 00989121234567.
                dialPlanExtension.addFunction(new DialPlanObject("Set(realNum=${EXTEN:" + p.getDropNumber() + "})"));
                dialPlanExtension.addFunction(new DialPlanObject("Set(finalNumber=" + p.getPrefixNum() + "${EXTEN:" + p.getDropNumber() + "})"));
                // The call is handed to the AGI service on the local host at the PlineTools port,
                // with the variables above set on the channel; Hangup ends the call once AGI
                // returns.
                dialPlanExtension.addFunction(new DialPlanObject("Agi(agi://127.0.0.1:" + this.plineTools.getAgiPlinePort() + "/external.pline)"));
                dialPlanExtension.addFunction(new DialPlanObject("Hangup()"));
                dp.addDialPlanObject(dialPlanExtension);
            });
            outbound.add(dp);
            List<TblOutboundRouteUser> routeUsers = this.outboundRouteUsersRepository.findAllByOutboundRouteIdAndEnable(route.getId(), true);
            routeUsers.forEach(x -> {

                List<String> userContexts = contexts.get(x.getSipUser().getUid());
                if (userContexts == null) {
                    ArrayList<String> newContext = new ArrayList<>();
                    newContext.add("outbound-route-" + x.getOutboundRoute().getId());
                    contexts.put(x.getSipUser().getUid(), newContext);
                } else {
                    userContexts.add("outbound-route-" + x.getOutboundRoute().getId());

                }
            });

        });
        // With no enabled route, no outbound-routes file is written after the clearing above.
        if (!outbound.isEmpty()) {
            outbound.get(0).setBanner(true);
            this.plineTools.writeDialPlanFile("routings", "outbound-routes", outbound);
        }
    }

    /**
     * Groups private route ids by SIP user uid, skipping links to public routes. It then writes
     * one context "sip-user-route-<uid>" per user that includes each private route followed by
     * internal-route, so public routes stay reachable.
     */
    private void privateOutBoundRoutingSipUsers() {
        List<InfoConfiguration> ics = new ArrayList<>();
        Map<String, List<Long>> usersContext = new HashMap<>();

        this.outboundRouteUsersRepository.findAllByEnable(true).forEach(u -> {
            if (!u.getOutboundRoute().isPrivateRoute())
                return;

            List<Long> routeIds = usersContext.get(u.getSipUser().getUid());
            if (routeIds == null) {
                ArrayList<Long> list = new ArrayList<>();
                list.add(u.getOutboundRoute().getId());
                usersContext.put(u.getSipUser().getUid(), list);
            } else {
                routeIds.add(u.getOutboundRoute().getId());
            }
        });

        // The PlineTools list is emptied before refilling, so it ends up holding exactly the
        // contexts built here, or none when no user has a private route.
        this.plineTools.getAllSipUsersContext().clear();
        usersContext.forEach((uid, routeIds) -> {
            if (!routeIds.isEmpty()) {
                String context = "sip-user-route-" + uid;
                this.plineTools.getAllSipUsersContext().add(context);
                InfoConfiguration ic = new InfoConfiguration(context);
                routeIds.forEach(x -> ic.addElement("include", "outbound-route-" + x));
                ic.addElement("include", "internal-route");
                // Sections come out in HashMap order, so which user's section gets the banner is
                // not fixed; the file is skipped when no section exists.
                if (ics.isEmpty())
                    ic.setBanner(true);
                ics.add(ic);
            }
        });

        if (!ics.isEmpty())
            this.plineTools.writeInfoFile("routings", "specific-sip-user-trunk-routes", ics);
    }

    /**
     * Builds the single internal-route context that every user context falls back to. It lists all
     * public routes, hot-extensions only while at least one hot extension is enabled, then
     * feature-code and local-dial, always in this order. It is written even when there is no
     * public route.
     */
    private void publicOutBoundRoutingSipUsers() {
        List<InfoConfiguration> ics = new ArrayList<>();
        List<TblOutboundRoute> publicRoutes = this.outboundRouteRepository.findAllByIsPublic();

        InfoConfiguration ic = new InfoConfiguration("internal-route");
        ic.setBanner(true);

        publicRoutes.forEach(r -> ic.addElement("include", "outbound-route-" + r.getId()));
        if (this.hotExtensionRepository.findAll().stream().anyMatch(TblHotExtensions::isEnable))
            ic.addElement("include", "hot-extensions");

        ic.addElement("include", "feature-code");
        ic.addElement("include", "local-dial");
        ics.add(ic);
        this.plineTools.writeInfoFile("routings", "globals-sip-user-trunk-routes", ics);
    }
}
