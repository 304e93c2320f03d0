/*
 * Builds the IVR dialplan file. Each enabled IVR, up to the license's "IVR" generation limit,
 * becomes one context "ivr-<id>". That context holds a main "ivr" extension that answers, sets
 * channel variables and plays the menu, optional direct-dial extensions, one extension per enabled
 * key, and a fallback timeout extension. All contexts are gathered in a list and written in one
 * call to modules/ivrs.conf, with the banner on the first only. Every setter-injected collaborator
 * must be set before run is called.
 */
package ir.melvizo.pline.plineServer.fileGeneratorTools;

import ir.melvizo.pline.models.ivr.TblIvrKey;
import ir.melvizo.pline.plineServer.LicenseService;
import ir.melvizo.pline.plineServer.PlineTools;
import ir.melvizo.pline.plineServer.tools.ConvertActionToDialplanExtension;
import ir.melvizo.pline.plineServer.tools.dialPlan.DialPlanConfiguration;
import ir.melvizo.pline.plineServer.tools.dialPlan.DialPlanExtension;
import ir.melvizo.pline.plineServer.tools.dialPlan.DialPlanObject;
import ir.melvizo.pline.repositories.ivrs.IvrKeyRepository;
import ir.melvizo.pline.repositories.ivrs.IvrRepository;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
public class IvrGenerator {

    private IvrRepository ivrRepository;
    private IvrKeyRepository ivrKeyRepository;
    private PlineTools plineTools;
    private ConvertActionToDialplanExtension convertActionToDialplanExtension;
    private LicenseService licenseService;

    @Autowired
    public void setLicenseService(LicenseService licenseService) {
        this.licenseService = licenseService;
    }

    @Autowired
    public void setConvertActionToDialplanExtension(ConvertActionToDialplanExtension convertActionToDialplanExtension) {

        this.convertActionToDialplanExtension = convertActionToDialplanExtension;
    }

    @Autowired
    public void setPlineTools(PlineTools plineTools) {

        this.plineTools = plineTools;
    }

    @Autowired
    public void setIvrRepository(IvrRepository ivrRepository) {

        this.ivrRepository = ivrRepository;
    }

    @Autowired
    public void setIvrKeyRepository(IvrKeyRepository ivrKeyRepository) {

        this.ivrKeyRepository = ivrKeyRepository;
    }

    /**
     * Reads all enabled IVRs and rebuilds the whole file on every call; when no IVR qualifies, no
     * write happens at all.
     */
    public void run() {
        List<DialPlanConfiguration> list = new ArrayList<>();
        ivrRepository.findAllByEnable(true).stream().limit(licenseService.generationLimit("IVR")).forEach(ivr -> {
            DialPlanConfiguration dpIvr = new DialPlanConfiguration("ivr-" + ivr.getId());
            dpIvr.setDescription(ivr.getName() + "\n" + ivr.getDescription());
            DialPlanExtension deIvr = new DialPlanExtension("ivr");
            deIvr.addFunction(new DialPlanObject("NoOp(Ivr: " + ivr.getName() + ")"));
            deIvr.addFunction(new DialPlanObject("Answer()"));
            deIvr.addFunction(new DialPlanObject("Wait(1)"));
            deIvr.addFunction(new DialPlanObject("Set(__IVR_ID=" + ivr.getId() + ")"));
            deIvr.addFunction(new DialPlanObject("Set(__IVR_NAME=" + ivr.getName() + ")"));
            // LOOPIVR counts how often the timeout extension may replay the menu: with repeat 2
            // the prompt plays on entry, again at LOOPIVR 1 and 0, and the caller is hung up when
            // it drops to -1.
            deIvr.addFunction(new DialPlanObject("Set(LOOPIVR=" + ivr.getRepeat() + ")"));
            deIvr.addFunction(new DialPlanObject("Set(TIMEOUT(digit)=" + ivr.getTimeOut() + ")"));
            deIvr.addFunction(new DialPlanObject("Set(TIMEOUT(response)=10)"));
            StringBuilder sounds = new StringBuilder();
            // Each path loses its last four characters (hello.wav becomes hello), gets the sounds
            // folder and "sounds-<soundId>" in front, and ends with "&"; folder /snd, id 7 and
            // files a.wav, b.wav give /snd/sounds-7/a&/snd/sounds-7/b.
            for (String sound : ivr.getSound().getPaths()) {
                sounds.append(this.plineTools.getSoundsPath()).append("/sounds-").append(ivr.getSound().getId()).append("/").append(sound, 0, sound.length() - 4).append("&");
            }
            // Removes the trailing "&" left by the loop; with no sound paths the builder stays
            // empty and Background gets no file.
            if (!sounds.isEmpty())
                sounds = new StringBuilder(sounds.substring(0, sounds.length() - 1));

            // The "replay" label is the jump target of the timeout extension below, so it must
            // stay on this Background step.
            deIvr.addFunction(new DialPlanObject("replay", "Background(" + sounds + ")"));
            deIvr.addFunction(new DialPlanObject("WaitExten(" + ivr.getTimeOut() + ")"));
            dpIvr.addDialPlanObject(deIvr);

            if (ivr.isDirectDial()) {
                // A null blacklist becomes empty, so split yields one blank item, which the trim
                // check then skips.
                if (ivr.getIvrBlackList() == null)
                    ivr.setIvrBlackList("");
                String[] blackList = ivr.getIvrBlackList().split(",");
                // For every internal dial pattern, blacklisted numbers are hung up first and any
                // other number goes to local-dial with pline_uid set to it.
                this.plineTools.getInternalDialPattern().forEach(p -> {
                    DialPlanExtension directDial = new DialPlanExtension(p);
                    for (String item : blackList) {
                        if (!item.trim().isEmpty())
                            directDial.addFunction(new DialPlanObject("ExecIf($[\"${EXTEN}\" = \"" + item.trim() + "\"]?Hangup())"));
                    }
                    directDial.addFunction(new DialPlanObject("Set(pline_uid=${EXTEN})"));
                    directDial.addFunction(new DialPlanObject("Goto(local-dial,${EXTEN},1)"));
                    dpIvr.addDialPlanObject(directDial);
                });
            }
            List<TblIvrKey> ivrKeys = ivrKeyRepository.getAllByIvrId(ivr.getId());
            ivrKeys.forEach(k -> {
                // Every "f" in the key becomes "fax" in the extension name; disabled keys build an
                // extension that is never added.
                DialPlanExtension deIvrKey = new DialPlanExtension(k.getKey().replace("f", "fax"));
                if (k.isEnable()) {
                    this.convertActionToDialplanExtension.convert(deIvrKey, k.getAction());
                    dpIvr.addDialPlanObject(deIvrKey);
                }
            });
            // The check covers all keys, enabled or not, so any "t" key keeps the built-in timeout
            // handler out.
            if (ivrKeys.stream().noneMatch(m -> m.getKey().equals("t"))) {
                DialPlanExtension timeout = new DialPlanExtension("t");
                timeout.addFunction(new DialPlanObject("Set(LOOPIVR=$[${LOOPIVR}-1])"));
                timeout.addFunction(new DialPlanObject("Execif($[${LOOPIVR}>=0]?Goto(ivr-" + ivr.getId() + ",ivr,replay))"));
                timeout.addFunction(new DialPlanObject("Hangup()"));
                dpIvr.addDialPlanObject(timeout);
            }
            list.add(dpIvr);
        });
        if (!list.isEmpty()) {
            list.get(0).setBanner(true);
            plineTools.writeDialPlanFile("modules", "ivrs.conf", list);
        }
    }
}
