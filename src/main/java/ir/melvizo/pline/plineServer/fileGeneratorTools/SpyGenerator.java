/*
 * Generates the spy-users.conf dialplan with up to three feature-code extensions: listen, help and
 * conference. Each extension holds a chain of caller ID checks, one per allowed spy user. A
 * matching caller has the target extension stored in SPY_EXTEN and is sent to the matching entry
 * of the p-line-spy context. A caller matching no one falls through the chain to a Hangup. Feature
 * codes come from the registry with fixed defaults, and their prefix lengths decide how the dialed
 * number is split.
 */
package ir.melvizo.pline.plineServer.fileGeneratorTools;

import ir.melvizo.pline.plineServer.FeatureCodeRegistryService;
import ir.melvizo.pline.plineServer.LicenseService;
import ir.melvizo.pline.plineServer.PlineTools;
import ir.melvizo.pline.plineServer.tools.FeatureCodePattern;
import ir.melvizo.pline.plineServer.tools.dialPlan.DialPlanConfiguration;
import ir.melvizo.pline.plineServer.tools.dialPlan.DialPlanExtension;
import ir.melvizo.pline.plineServer.tools.dialPlan.DialPlanObject;
import ir.melvizo.pline.repositories.CallRecordSpysRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("singleton")

public class SpyGenerator {

    private CallRecordSpysRepository callRecordSpysRepository;
    private PlineTools plineTools;
    private LicenseService licenseService;
    private FeatureCodeRegistryService featureCodeRegistryService;

    @Autowired
    public void setFeatureCodeRegistryService(FeatureCodeRegistryService featureCodeRegistryService) {
        this.featureCodeRegistryService = featureCodeRegistryService;
    }

    @Autowired
    public void setLicenseService(LicenseService licenseService) {
        this.licenseService = licenseService;
    }

    @Autowired
    public void setPlineTools(PlineTools plineTools) {
        this.plineTools = plineTools;
    }

    @Autowired
    private void setCallRecordSpysRepository(CallRecordSpysRepository callRecordSpysRepository) {
        this.callRecordSpysRepository = callRecordSpysRepository;
    }

    public void run() {
        spy();
    }

    private void spy() {
        DialPlanConfiguration spy = new DialPlanConfiguration("spy-module");
        spy.setBanner(true);

        // The registry returns the configured pattern or the given default, e.g. "*61*." for
        // listen; the code is used directly as the extension pattern.
        String listenCode = featureCodeRegistryService.getSystemCode("sys-spy-listen", "*61*.");
        String helpCode = featureCodeRegistryService.getSystemCode("sys-spy-help", "*62*.");
        String conferenceCode = featureCodeRegistryService.getSystemCode("sys-spy-conference", "*63*.");

        // The prefix length is used in ${EXTEN:n}, which drops the first n characters of the
        // dialed number so that only the extension being spied on is left.
        int listenPrefixLength = FeatureCodePattern.matchedPrefixLength(listenCode);
        int helpPrefixLength = FeatureCodePattern.matchedPrefixLength(helpCode);
        int conferencePrefixLength = FeatureCodePattern.matchedPrefixLength(conferenceCode);

        DialPlanExtension listen = new DialPlanExtension(listenCode);
        listen.addFunction(new DialPlanObject("NoOp(${CALLERID(num)} Spy in Listen Mode extention ${EXTEN:" + listenPrefixLength + "})"));

        DialPlanExtension help = new DialPlanExtension(helpCode);
        help.addFunction(new DialPlanObject("NoOp(${CALLERID(num)} Spy in Help Mode extention ${EXTEN:" + helpPrefixLength + "})"));

        DialPlanExtension conf = new DialPlanExtension(conferenceCode);
        conf.addFunction(new DialPlanObject("NoOp(${CALLERID(num)} Spy in Conference Mode extention ${EXTEN:" + conferencePrefixLength + "})"));

        // Users with no mode enabled are filtered out before the license limit is applied, so only
        // users who add lines count against it.
        callRecordSpysRepository.findAll().stream().filter(x -> x.isHelpMode() || x.isListeningMode() || x.isConferenceMode()).limit(licenseService.generationLimit("callrecordspy")).forEach(c -> {
            if (c.isListeningMode()) {
                // Each user adds a GotoIf that compares the caller's number with the user's caller
                // ID number. It jumps to the label true<id> or false<id>, using the SIP user id to
                // keep labels distinct. The false label is a NoOp that falls through to the next
                // user's check.
                listen.addFunction(new DialPlanObject("GotoIf($[\"${CALLERID(num)}\"=\"" + c.getSipUser().getCallerIdNumber() + "\"])?true" + c.getSipUser().getId() + ":false" + c.getSipUser().getId()));

                // On a match, the dialed number minus the feature-code prefix is saved in
                // SPY_EXTEN before the Goto. The target context can then read which extension to
                // spy on.
                listen.addFunction(new DialPlanObject("true" + c.getSipUser().getId(), "Set(SPY_EXTEN=${EXTEN:" + listenPrefixLength + "})"));
                listen.addFunction(new DialPlanObject("Goto(p-line-spy,listen,1)"));

                listen.addFunction(new DialPlanObject("false" + c.getSipUser().getId(), "NoOp(Not Match Spy Caller)"));
            }

            if (c.isHelpMode()) {
                help.addFunction(new DialPlanObject("GotoIf($[\"${CALLERID(num)}\"=\"" + c.getSipUser().getCallerIdNumber() + "\"])?true" + c.getSipUser().getId() + ":false" + c.getSipUser().getId()));

                help.addFunction(new DialPlanObject("true" + c.getSipUser().getId(), "Set(SPY_EXTEN=${EXTEN:" + helpPrefixLength + "})"));
                help.addFunction(new DialPlanObject("Goto(p-line-spy,help,1)"));

                help.addFunction(new DialPlanObject("false" + c.getSipUser().getId(), "NoOp(Not Match Spy Caller)"));
            }

            if (c.isConferenceMode()) {
                conf.addFunction(new DialPlanObject("GotoIf($[\"${CALLERID(num)}\"=\"" + c.getSipUser().getCallerIdNumber() + "\"])?true" + c.getSipUser().getId() + ":false" + c.getSipUser().getId()));

                conf.addFunction(new DialPlanObject("true" + c.getSipUser().getId(), "Set(SPY_EXTEN=${EXTEN:" + conferencePrefixLength + "})"));
                conf.addFunction(new DialPlanObject("Goto(p-line-spy,conference,1)"));

                conf.addFunction(new DialPlanObject("false" + c.getSipUser().getId(), "NoOp(Not Match Spy Caller)"));
            }
        });

        // A Hangup is appended after all users, so a caller who matched no GotoIf ends here.
        listen.addFunction(new DialPlanObject("Hangup()"));
        help.addFunction(new DialPlanObject("Hangup()"));
        conf.addFunction(new DialPlanObject("Hangup()"));

        // A blank feature code leaves its extension out of the file, though its functions were
        // still built.
        if (!listenCode.isBlank())
            spy.addDialPlanObject(listen);

        if (!helpCode.isBlank())
            spy.addDialPlanObject(help);

        if (!conferenceCode.isBlank())
            spy.addDialPlanObject(conf);

        // The file is written even when no spy user qualifies; each extension then holds only its
        // NoOp and Hangup.
        plineTools.writeDialPlanFile("modules", "spy-users.conf", spy);
    }
}
