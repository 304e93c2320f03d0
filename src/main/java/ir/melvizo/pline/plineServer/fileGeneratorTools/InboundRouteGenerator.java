/*
 * Generates the inbound-call dialplan from enabled inbound routes, capped by the license limit.
 * For each route it builds a caller-id check subroutine, writes a route context with one extension
 * per route pattern, and records which SIP trunks feed the route. After the loop, one context per
 * trunk tries each of its routes in turn through Gosub. The caller-id subroutines and the trunk
 * contexts are then written to two shared files. A shell script for regex matching is rewritten
 * first, because the generated subroutines call it.
 */
package ir.melvizo.pline.plineServer.fileGeneratorTools;

import ir.melvizo.pline.models.TblSipTrunk;
import ir.melvizo.pline.models.activeModels.ActionEntity;
import ir.melvizo.pline.models.inboundRoutes.TblInboundRoute;
import ir.melvizo.pline.models.inboundRoutes.TblInboundRouteAction;
import ir.melvizo.pline.models.inboundRoutes.TblInboundRouteCallerId;
import ir.melvizo.pline.plineServer.LicenseService;
import ir.melvizo.pline.plineServer.PlineTools;
import ir.melvizo.pline.plineServer.tools.ConvertActionToDialplanExtension;
import ir.melvizo.pline.plineServer.tools.GlobalTools;
import ir.melvizo.pline.plineServer.tools.dialPlan.DialPlanConfiguration;
import ir.melvizo.pline.plineServer.tools.dialPlan.DialPlanExtension;
import ir.melvizo.pline.plineServer.tools.dialPlan.DialPlanObject;
import ir.melvizo.pline.repositories.SipTrunksRepository;
import ir.melvizo.pline.repositories.inboundRoutes.InboundRouteActionRepository;
import ir.melvizo.pline.repositories.inboundRoutes.InboundRouteCallerIdsRepository;
import ir.melvizo.pline.repositories.inboundRoutes.InboundRouteRepository;
import ir.melvizo.pline.repositories.inboundRoutes.InboundRouteTrunkRepository;
import ir.melvizo.pline.repositories.inboundRoutes.InboundRoutesPatternRepository;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import lombok.Data;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
public class InboundRouteGenerator {
    private InboundRouteRepository inboundRouteRepository;
    private InboundRoutesPatternRepository inboundRoutesPatternRepository;
    private InboundRouteTrunkRepository inboundRouteTrunkRepository;
    private InboundRouteActionRepository inboundRouteActionRepository;
    private PlineTools plineTools;
    private ConvertActionToDialplanExtension convertActionToDialplanExtension;
    private SipTrunksRepository sipTrunksRepository;
    private InboundRouteCallerIdsRepository inboundRouteCallerIdsRepository;
    private LicenseService licenseService;


    @Autowired
    public void setLicenseService(LicenseService licenseService) {
        this.licenseService = licenseService;
    }



    @Autowired
    public void setSipTrunksRepository(SipTrunksRepository sipTrunksRepository) {
        this.sipTrunksRepository = sipTrunksRepository;
    }

    @Autowired
    public void setConvertActionToDialplanExtension(ConvertActionToDialplanExtension convertActionToDialplanExtension) {
        this.convertActionToDialplanExtension = convertActionToDialplanExtension;
    }

    @Autowired
    public void setInboundRouteActionRepository(InboundRouteActionRepository inboundRouteActionRepository) {
        this.inboundRouteActionRepository = inboundRouteActionRepository;
    }

    @Autowired
    public void setInboundRouteRepository(InboundRouteRepository inboundRouteRepository) {
        this.inboundRouteRepository = inboundRouteRepository;
    }

    @Autowired
    public void setInboundRoutesPatternRepository(InboundRoutesPatternRepository inboundRoutesPatternRepository) {
        this.inboundRoutesPatternRepository = inboundRoutesPatternRepository;
    }

    @Autowired
    public void setInboundRouteTrunkRepository(InboundRouteTrunkRepository inboundRouteTrunkRepository) {
        this.inboundRouteTrunkRepository = inboundRouteTrunkRepository;
    }

    @Autowired
    public void setPlineTools(PlineTools plineTools) {
        this.plineTools = plineTools;
    }

    public void run() {
        this.generatePatternAndTrunk();
    }

    @Autowired
    public void setInboundRouteCallerIdsRepository(InboundRouteCallerIdsRepository inboundRouteCallerIdsRepository) {
        this.inboundRouteCallerIdsRepository = inboundRouteCallerIdsRepository;
    }


    @Data
    class Items {
        private Long trunkId;
        private List<Long> routeIds = new ArrayList<>();
    }

    private void generatePatternAndTrunk() {
        List<TblInboundRoute> inboundRoutes = inboundRouteRepository.findAllEnableRoutes()
                .stream()
                .limit(licenseService.generationLimit("inboundCallRoutes"))
                .toList();
        List<Items> trunkRoutes = new ArrayList<>();
        List<DialPlanConfiguration> callerIds = new ArrayList<>();
        // Helper script the dialplan calls to match a caller id against a regex
        try {
            var regexCheck = new PrintWriter(GlobalTools.getBaseDir() + "/tools/regex_check.sh");
            // The script prints 1 when grep -P finds the regex in the caller id and 0 otherwise.
            // It uses echo -n so the dialplan gets exactly 1 or 0, with no newline.
            regexCheck.println("""
                    #!/bin/bash
                    CALLERID="$1"
                    REGEX="$2"
                    
                    if echo "$CALLERID" | grep -Pq "$REGEX"; then
                        echo -n "1"
                    else
                        echo -n "0"
                    fi
                    """);
            regexCheck.flush();
            regexCheck.close();
            // chmod makes the script executable for SHELL(). Any exception here or above is
            // swallowed by the empty catch, and generation goes on.
            plineTools.execLinuxCli("/usr/bin/chmod", new String[]{"+x", GlobalTools.getBaseDir() + "/tools/regex_check.sh"}, true);

        } catch (Exception ignored) {
        }

        inboundRoutes.forEach(r -> {
            // One subroutine context per route, so route 5 gets inbound_route_callerid5_func. The
            // route context enters it by Gosub, and it leaves its answer in func_result.
            DialPlanConfiguration dpc = new DialPlanConfiguration("inbound_route_callerid" + r.getId() + "_func");
            dpc.setDescription("Inbound Trunk CallerId:\t" + r.getName() + "\nDescription:\t" + r.getDescription());

            DialPlanExtension ex = new DialPlanExtension("start");
            List<TblInboundRouteCallerId> callerData =
                    inboundRouteCallerIdsRepository.findAllByInboundRouteIdOrderByCallerId(r.getId())
                            .stream()
                            .filter(TblInboundRouteCallerId::isEnable)
                            .toList();
            if (!callerData.isEmpty()) {
                // A one-element array holds the counter because the lambda cannot reassign a local
                // variable.
                Integer[] i = {0};
                callerData
                        .forEach(c -> {
                            // The patterns form a chain of labels. invalid_caller{i} starts test
                            // i; a match jumps to valid_caller{i}, and a miss jumps to
                            // invalid_caller{i+1}. With two patterns, a caller who fails both
                            // lands on invalid_caller2, which is added after the loop.
                            ex.addFunction(new DialPlanObject("invalid_caller" + i[0], "NoOp(\"" + c.getCallerId() + "\" <==> \"${CALLERID(number)})\""));
                            // The pattern goes to the shell in single quotes, so it stays one plain argument.
                            ex.addFunction(new DialPlanObject("Set(RESULT=${SHELL(" + GlobalTools.getBaseDir() + "/tools/regex_check.sh ${SHELL_QUOTE(${CALLERID(num)})} '" + c.getCallerId().replace("'", "'\\''") + "')})"));
                            ex.addFunction(new DialPlanObject("GotoIf($[\"${RESULT}\" = \"1\"]?valid_caller" + i[0] + ":invalid_caller" + (i[0] + 1) + ")"));
                            ex.addFunction(new DialPlanObject("valid_caller" + i[0], "Set(func_result=1)"));
                            ex.addFunction(new DialPlanObject("Return()"));

                            i[0]++;
                        });

                // This label is the target of the last miss and returns 0.
                ex.addFunction(new DialPlanObject("invalid_caller" + i[0], "Set(func_result=0)"));
                ex.addFunction(new DialPlanObject("Return()"));

            } else {
                // With no enabled patterns, every caller passes.
                ex.addFunction(new DialPlanObject("Set(func_result=1)"));
                ex.addFunction(new DialPlanObject("Return()"));
            }
            dpc.addDialPlanObject(ex);
            callerIds.add(dpc);

            DialPlanConfiguration routeContext = new DialPlanConfiguration("inbound-route-" + r.getId());
            routeContext.setBanner(true);
            routeContext.setDescription("Inbound Trunk:\t" + r.getName() + "\nDescription:\t" + r.getDescription());

            inboundRoutesPatternRepository.findAllByInboundRouteByIdDistinctAndEnablePatterns(r.getId()).forEach(p -> {
                DialPlanExtension dx = new DialPlanExtension(p);
                // The action is looked up once per pattern, but it depends only on the route, so
                // every pattern extension of a route gets the same action.
                Optional<TblInboundRouteAction> routeAction = inboundRouteActionRepository.findByInboundRouteId(r.getId());

                if (routeAction.isPresent()) {
                    dx.addFunction(new DialPlanObject("ResetCDR()"));
                    dx.addFunction(new DialPlanObject("Set(CDR(direction_call)=in)"));
                    dx.addFunction(new DialPlanObject("Set(cid_number=${CALLERID(number)})"));
                    dx.addFunction(new DialPlanObject("Set(cid_name=${CALLERID(name)})"));
                    // When the name equals the number, the name is cleared at label true. That
                    // line then falls through into label false, so from-inbound-route is set on
                    // both paths.
                    dx.addFunction(new DialPlanObject("GotoIf($[\"${cid_name}\" = \"${cid_number}\"]?true:false)"));
                    dx.addFunction(new DialPlanObject("true", "Set(CALLERID(name)=)"));
                    dx.addFunction(new DialPlanObject("false", "Set(from-inbound-route=" + r.getId() + ")"));
                    dx.addFunction(new DialPlanObject("Gosub(inbound_route_callerid" + r.getId() + "_func,start,1)"));
                    dx.addFunction(new DialPlanObject("NoOp(Function Result: ${func_result})"));
                    // If func_result is 1, the call continues to the action. Otherwise return()
                    // ends this Gosub and hands control back to the trunk context, which then
                    // tries its next route.
                    dx.addFunction(new DialPlanObject("GotoIf($[${func_result} = 1]?fr_true:fr_false)"));
                    dx.addFunction(new DialPlanObject("fr_false", "NoOp(Not Found CallerID)"));
                    dx.addFunction(new DialPlanObject("return()"));
                    dx.addFunction(new DialPlanObject("fr_true", "NoOp(CallerID founded)"));

                    TblInboundRouteAction action = routeAction.get();
                    ActionEntity actionEntity = new ActionEntity();
                    actionEntity.setAction(action.getAction());
                    actionEntity.setValue(action.getValue());
                    actionEntity.setOptions(action.getOptions());

                    // The action's steps are appended after fr_true, and Hangup() ends the call
                    // once they finish.
                    convertActionToDialplanExtension.convert(dx, actionEntity);
                    dx.addFunction(new DialPlanObject("Hangup()"));
                } else {
                    dx.addFunction(new DialPlanObject("NoOp(Route Action not found)"));
                    dx.addFunction(new DialPlanObject("Hangup()"));
                }

                routeContext.addDialPlanObject(dx);
            });
            // Each route goes to its own file under routings, written inside the loop.
            plineTools.writeDialPlanFile("routings", "inbound-route-" + r.getId(), routeContext);

            inboundRouteTrunkRepository.findAllByInboundRouteId(r.getId(), true).forEach(t -> {
                // A linear search for an existing group for this trunk. A trunk used by several
                // routes collects all their ids in route order, while a new trunk starts a fresh
                // group.
                Optional<Items> item = trunkRoutes.stream().filter(m -> Objects.equals(m.trunkId, t.getSipTrunk().getId())).findFirst();

                if (item.isPresent()) {
                    item.get().routeIds.add(r.getId());

                } else {
                    Items newItem = new Items();
                    newItem.trunkId = t.getSipTrunk().getId();
                    newItem.routeIds.add(r.getId());
                    trunkRoutes.add(newItem);
                }
            });

        });

        List<DialPlanConfiguration> trunkContexts = new ArrayList<>();
        trunkRoutes.forEach(x -> {
            DialPlanConfiguration trunkContext = new DialPlanConfiguration("sip-trunk-" + x.getTrunkId());

            // All trunks are loaded again for every group to find the name; a trunk id with no
            // matching row gets the name -.
            Optional<TblSipTrunk> trunk = sipTrunksRepository.findAll().stream().filter(t -> Objects.equals(t.getId(), x.getTrunkId())).findFirst();
            String trunkName = trunk.isPresent() ? trunk.get().getName(): "-";

            // _X! matches any dialed number that starts with a digit.
            DialPlanExtension dx = new DialPlanExtension("_X!");
            dx.addFunction(new DialPlanObject("ResetCDR()"));
            dx.addFunction(new DialPlanObject("NoOp(CALLERID: ${CALLERID(number)})"));
            dx.addFunction(new DialPlanObject("Set(CDR(call_on_trunk)=" + trunkName + ")"));

            // Routes are tried in the order they were collected, and each Gosub runs only if that
            // route has an extension for ${EXTEN}. If no route hangs up the call, the final
            // Hangup() ends it.
            x.routeIds.forEach(r -> dx.addFunction(new DialPlanObject("ExecIf($[\"${DIALPLAN_EXISTS(inbound-route-" + r + ",${EXTEN},1)}\" = \"1\"]?Gosub(inbound-route-" + r + ",${EXTEN},1))")));
            dx.addFunction(new DialPlanObject("Hangup()"));

            trunkContext.addDialPlanObject(dx);

            trunkContexts.add(trunkContext);
        });

        if (!callerIds.isEmpty())
            callerIds.get(0).setBanner(true);
        // Written even when the list is empty; the isEmpty guard above keeps get(0) from throwing
        // on an empty list.
        plineTools.writeDialPlanFile("routings", "inbound-route-callerids", callerIds);

        if (!trunkContexts.isEmpty())
            trunkContexts.get(0).setBanner(true);
        plineTools.writeDialPlanFile("routings", "inbound-routes", trunkContexts);
    }
}
