package ir.melvizo.pline.plineServer.fileGeneratorTools;

import ir.melvizo.pline.plineServer.LicenseService;
import ir.melvizo.pline.plineServer.PlineTools;
import ir.melvizo.pline.plineServer.tools.ConvertActionToDialplanExtension;
import ir.melvizo.pline.plineServer.tools.GlobalTools;
import ir.melvizo.pline.plineServer.tools.dialPlan.DialPlanConfiguration;
import ir.melvizo.pline.plineServer.tools.dialPlan.DialPlanExtension;
import ir.melvizo.pline.plineServer.tools.dialPlan.DialPlanObject;
import ir.melvizo.pline.plineServer.tools.infoFile.InfoConfiguration;
import ir.melvizo.pline.repositories.HotExtensionRepository;
import ir.melvizo.pline.repositories.SipUsersRepository;

import jakarta.persistence.EntityManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.Setter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(value = ConfigurableBeanFactory.SCOPE_SINGLETON)
public class ExtensionsGenerator {

    @Setter(onMethod_ = @Autowired)
    private PlineTools plineTools;

    @Setter(onMethod_ = @Autowired)
    private SipUsersRepository sipUsersRepository;

    @Setter(onMethod_ = @Autowired)
    private HotExtensionRepository hotExtensionRepository;
    @Setter(onMethod_ = @Autowired)
    private ConvertActionToDialplanExtension convertActionToDialplanExtension;

    @Setter(onMethod_ = @Autowired)
    private LicenseService licenseService;

    @Setter(onMethod_ = @Autowired)
    private EntityManager entityManager;



    /**
     * The includes are added only after the main file and the context files have been generated.
     */
    public void run() {
        ArrayList<InfoConfiguration> ics = new ArrayList<>();
        //generate GENERAL AND GLOBALS
        InfoConfiguration icGeneral = new InfoConfiguration("general");
        icGeneral.setBanner(true);
        icGeneral.addElement("static", "yes");
        icGeneral.addElement("writeprotect", "no");
        icGeneral.addElement("autofallthrough", "no");
        icGeneral.addElement("extenpatternmatchnew", "no");
        icGeneral.addElement("clearglobalvars", "no");
        icGeneral.addElement("userscontext", "default");
        ics.add(icGeneral);
        InfoConfiguration icGlobals = new InfoConfiguration("globals");
        ics.add(icGlobals);
        plineTools.writeInfoFile("", "extensions.conf", ics);

        //generate Default Context
        generateDefaultContext();

        //generate hot-extensions
        generateHotExtensions();

        //generate Internal-Dial Route
        generateInternalDialContext();

        // Include
        plineTools.includeConfigFile("", "extensions.conf", "routings/*.conf");
        plineTools.includeConfigFile("", "extensions.conf", "modules/*.conf");
    }

    /**
     * Writes a context where the catch-all pattern X. and the start extension s both hang up at
     * once, so a call that lands here is never routed anywhere.
     */
    private void generateDefaultContext() {
        DialPlanConfiguration configuration = new DialPlanConfiguration("default");

        configuration.setBanner(true);
        configuration.setDescription("Security alarm. Please do not modify this file.");

        Arrays.asList("X.", "s").forEach(item -> {
            DialPlanExtension ex = new DialPlanExtension(item);
            ex.addFunction(new DialPlanObject("Hangup()"));
            configuration.addDialPlanObject(ex);
        });

        plineTools.writeDialPlanFile("/routings", "default.conf", configuration);
    }

    private void generateHotExtensions() {
        DialPlanConfiguration hotExtensions = new DialPlanConfiguration("hot-extensions");
        hotExtensions.setBanner(true);
        // The license limit is applied before the enabled check, so disabled rows count toward it.
        // For example, with a limit of 2 where the first two rows are disabled, no hot extension
        // is written at all.
        hotExtensionRepository.findAll().stream().limit(licenseService.generationLimit("hotExtension")).forEach(h -> {
            if (h.isEnable()) {
                DialPlanExtension dialPlanExtension = new DialPlanExtension(h.getNumber());
                convertActionToDialplanExtension.convert(dialPlanExtension, h.getAction());
                // Hangup is added after the steps the action produced, so the call ends once they
                // finish.
                dialPlanExtension.addFunction(new DialPlanObject("Hangup()"));
                hotExtensions.addDialPlanObject(dialPlanExtension);
            }
        });
        plineTools.writeDialPlanFile("/routings", "hot-extensions.conf", hotExtensions);
    }

    /**
     * Writes three contexts into internal-route.conf. local-dial routes calls to the AGI server
     * and ends with fallbacks, pline-subscribe holds PJSIP hints, and pline-message forwards SIP
     * messages.
     */
    private void generateInternalDialContext() {
        List<DialPlanConfiguration> contexts = new ArrayList<>();

        DialPlanConfiguration configuration = new DialPlanConfiguration("local-dial");
        DialPlanConfiguration subscribeContext = new DialPlanConfiguration("pline-subscribe");
        DialPlanConfiguration messageContext = new DialPlanConfiguration("pline-message");
        configuration.setBanner(true);
        configuration.setDescription("Internal Call Routes");

        //Group By Length Of User Name In Sip Users Table
        String sqlQuery = "SELECT LENGTH(uid) AS length, COUNT(*) AS count FROM tbl_sip_users GROUP BY LENGTH(uid) ORDER BY LENGTH(uid)";
        @SuppressWarnings("unchecked")
        List<Object[]> uidLengths = entityManager.createNativeQuery(sqlQuery).getResultList();
        // The shared list is emptied so that the patterns from an earlier run are not kept next to
        // the new ones.
        plineTools.getInternalDialPattern().clear();
        for (Object[] row : uidLengths){
            List<String> pattern = new ArrayList<>();
            //CREATE Pattern for each same digit length number
            sipUsersRepository.findAll().stream().filter(x -> x.getUid().length() == (int) row[0]).toList().forEach(u ->{
                for (int i = 0; i < u.getUid().length(); i++){
                    String c = String.valueOf(u.getUid().charAt(i));
                    if (pattern.size() > i){
                        String digits = pattern.get(i);
                        if(!digits.contains(c)) {
                            digits = digits + c;
                            pattern.set(i, digits);
                        }
                    }else
                        pattern.add(c);
                }
            });
            //Generate Pattern For Nth Digits Numbers

            StringBuilder patternStr = new StringBuilder();
            // A position with one character is written as a literal, and a position with several
            // is written as a bracket set. For example, users 101, 202 and 205 give [12]0[125],
            // which also matches numbers such as 105 that no user has.
            pattern.forEach(p -> {
                if(p.length() == 1) patternStr.append(p);
                else{
                    patternStr.append("[").append(p).append("]");
                }
            });
            plineTools.getInternalDialPattern().add(patternStr.toString());

            DialPlanExtension ex = new DialPlanExtension(patternStr.toString());
            // The first line only logs how many SIP users have this length.
            ex.setFirstLine(new DialPlanObject("NoOp(Count of SIP Users: " + row[1] + ")"));
            // The call is handed to the AGI server on the local host at the configured port, and
            // is hung up when the AGI returns.
            ex.addFunction(new DialPlanObject("Agi(agi://127.0.0.1:" + plineTools.getAgiPlinePort() + "/internal.pline)"));
            ex.addFunction(new DialPlanObject("Hangup()"));
            configuration.addDialPlanObject(ex);

            // A hint maps every number that matches the pattern to the PJSIP device of the same
            // name, which lets clients subscribe to its state.
            DialPlanExtension hint = new DialPlanExtension(patternStr.toString(), new DialPlanObject("hint", "PJSIP/${EXTEN}", true));
            subscribeContext.addDialPlanObject(hint);

            // A text message sent to a matching number is logged and then forwarded to the PJSIP
            // endpoint named by the dialed extension, keeping the original sender.
            DialPlanExtension message = new DialPlanExtension(patternStr.toString(), new DialPlanObject("NoOp(Message from ${MESSAGE(from)} to ${MESSAGE(to)})"));
            message.addFunction(new DialPlanObject("NoOp(Message-> ${MESSAGE(body)})"));
            message.addFunction(new DialPlanObject("MessageSend(pjsip:${EXTEN},${MESSAGE(from)})"));
            message.addFunction(new DialPlanObject("Hangup()"));
            messageContext.addDialPlanObject(message);
        }

        // Numbers that none of the length patterns match land here and hear a prompt asking the
        // caller to check the number and dial again.
        DialPlanExtension exNotFound = new DialPlanExtension("X.");
        exNotFound.addFunction(new DialPlanObject("Answer()"));
        exNotFound.addFunction(new DialPlanObject("Playback(" + GlobalTools.getBaseDir() + "/resource/check-number-dial-again)"));
        exNotFound.addFunction(new DialPlanObject("Hangup()"));
        configuration.addDialPlanObject(exNotFound);

        // The e extension handles exceptions in the context. It answers and plays congestion for
        // 45 seconds before hanging up.
        DialPlanExtension ex = new DialPlanExtension("e");
        ex.addFunction(new DialPlanObject("Answer()"));
        ex.addFunction(new DialPlanObject("Congestion(45)"));
        ex.addFunction(new DialPlanObject("Hangup()"));
        configuration.addDialPlanObject(ex);

        // Only the first context, local-dial, has the banner and description set.
        contexts.add(configuration);
        contexts.add(messageContext);
        contexts.add(subscribeContext);
        plineTools.writeDialPlanFile("/routings", "internal-route.conf", contexts);
    }

}
