/*
 * Rebuilds ring-groups.conf, after first clearing the modules folder. Each enabled ring group, up
 * to the license limit, becomes one context with an answer step and inherited ring group
 * variables. It can also play sounds, start recording and prefix the caller ID. It then dials its
 * members, either one after another or all at once, and hangs up. Music-on-hold lookup and member
 * lists come from their own repositories for each group.
 */
package ir.melvizo.pline.plineServer.fileGeneratorTools;

import ir.melvizo.pline.enums.RingGroupStrategy;
import ir.melvizo.pline.models.TblMusicOnHold;
import ir.melvizo.pline.models.ringGroups.TblRingGroupUsers;
import ir.melvizo.pline.plineServer.AppSettingsService;
import ir.melvizo.pline.plineServer.LicenseService;
import ir.melvizo.pline.plineServer.PlineTools;
import ir.melvizo.pline.plineServer.tools.dialPlan.DialPlanConfiguration;
import ir.melvizo.pline.plineServer.tools.dialPlan.DialPlanExtension;
import ir.melvizo.pline.plineServer.tools.dialPlan.DialPlanObject;
import ir.melvizo.pline.repositories.MusicOnHoldsRepository;
import ir.melvizo.pline.repositories.ringGroups.RingGroupRepository;
import ir.melvizo.pline.repositories.ringGroups.RingGroupUsersRepository;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")

public class RingGroupsGenerator {
    private AppSettingsService appSettingsService;
    private RingGroupRepository ringGroupRepository;
    private RingGroupUsersRepository groupUsersRepository;
    private PlineTools plineTools;
    private MusicOnHoldsRepository musicOnHoldsRepository;
    private LicenseService licenseService;

    @Autowired
    public void setLicenseService(LicenseService licenseService) {
        this.licenseService = licenseService;
    }

    @Autowired
    public void setAppSettingsService(AppSettingsService appSettingsService) {
        this.appSettingsService = appSettingsService;
    }

    @Autowired
    public void setMusicOnHoldsRepository(MusicOnHoldsRepository musicOnHoldsRepository) {
        this.musicOnHoldsRepository = musicOnHoldsRepository;
    }

    @Autowired
    public void setPlineTools(PlineTools plineTools) {
        this.plineTools = plineTools;
    }

    @Autowired
    public void setGroupUsersRepository(RingGroupUsersRepository groupUsersRepository) {
        this.groupUsersRepository = groupUsersRepository;
    }

    @Autowired
    public void setRingGroupRepository(RingGroupRepository ringGroupRepository) {
        this.ringGroupRepository = ringGroupRepository;
    }

    @SuppressWarnings("DuplicatedCode")
    public void run() {
        List<DialPlanConfiguration> list = new ArrayList<>();
        // Everything in the folder is deleted before writing, so any generator that writes into
        // the same modules folder must run after this one, or its file is lost.
        String path = plineTools.getConfigPath() + "modules";
        plineTools.deleteAllFileInFolder(path);

        ringGroupRepository.findAllByEnable(true).stream().limit(licenseService.generationLimit("ringgroup")).forEach(r -> {

            DialPlanConfiguration dp = new DialPlanConfiguration("ring-groups-" + r.getId());
            dp.setDescription(r.getName() + "\n" + r.getDescription());

            DialPlanExtension extension = new DialPlanExtension("s", new DialPlanObject("NoOp(Ring Group: " + r.getName() + ")"));

            extension.addFunction(new DialPlanObject("Answer()"));
            // The double underscore prefix makes these variables inherit into every channel
            // created from this one, so dialed members still see the group id and queue name.
            extension.addFunction(new DialPlanObject("Set(__RingGroup_ID=" + r.getId() + ")"));
            extension.addFunction(new DialPlanObject("Set(__RingGroup_NAME=queue-" + r.getId() + ")"));

            if (r.getSound() != null) {
                StringBuilder sounds = new StringBuilder();

                for (String sound : r.getSound().getPaths()) {
                    // The last four characters of each path are dropped, e.g. "hello.wav" becomes
                    // "hello". Each path therefore needs at least four characters or substring
                    // throws. Entries are joined with "&" so Playback plays them in order.
                    sounds.append(plineTools.getSoundsPath()).append("/sounds-").append(r.getSound().getId()).append("/").append(sound, 0, sound.length() - 4).append("&");
                }

                // Removes the trailing "&" left by the loop; "a&b&" becomes "a&b".
                if (!sounds.isEmpty()) {
                    sounds = new StringBuilder(sounds.substring(0, sounds.length() - 1));
                }

                extension.addFunction(new DialPlanObject("Playback(" + sounds + ")"));
            }

            if (r.isCallRecord()) {
                String mixMonitorOption = "";

                // The ",b" option, driven by the global app setting, makes MixMonitor save audio
                // only while the channel is bridged. The file lands in a year/month/day folder
                // named from the current epoch.
                if (appSettingsService.getAppSettings().isRecordWhileChannelBridged()) {
                    mixMonitorOption = ",b";
                }

                extension.addFunction(new DialPlanObject("MixMonitor(" + plineTools.getCallRecordRuntimePath() + "${STRFTIME(${EPOCH},,%Y/%m/%d)}/${UNIQUEID}.wav" + mixMonitorOption + ")"));
            }

            // The trimmed prefix is put in front of both number and name; prefix "9" and caller
            // 101 give 9101.
            if (!r.getPrefixCallerId().trim().isEmpty()) {
                extension.addFunction(new DialPlanObject("Set(CALLERID(num)=" + r.getPrefixCallerId().trim() + "${CALLERID(num)})"));
                extension.addFunction(new DialPlanObject("Set(CALLERID(name)=" + r.getPrefixCallerId().trim() + "${CALLERID(name)})"));
            }

            String options = "";

            // A positive music-on-hold id that exists gives "m(moh-<id>)", e.g. m(moh-7). A
            // missing id or any value of zero or below falls back to the ringing options "rR".
            if (r.getMusicOnHoldClass() > 0) {
                Optional<TblMusicOnHold> music = musicOnHoldsRepository.findById(r.getMusicOnHoldClass());
                if (music.isPresent()) {
                    options += "m(moh-" + music.get().getId() + ")";
                } else {
                    options += "rR";
                }
            } else {
                options += "rR";
            }

            List<TblRingGroupUsers> users = groupUsersRepository.getAllByRingGroupId(r.getId(), true);

            // The sequential strategy emits one Dial per member in list order, each with the full
            // duration, and targets come from getDialParameterString. Every other strategy rings
            // all members in a single Dial built from "PJSIP/" plus the uid.
            if (r.getStrategy() == RingGroupStrategy.RingSequentially) {
                for (TblRingGroupUsers u : users) {
                    extension.addFunction(new DialPlanObject("Dial(" + plineTools.getDialParameterString(u.getSipUser().getUid()) + "," + r.getDuration() + "," + options + ")"));
                }
            } else {
                StringBuilder dialTargets = new StringBuilder();

                for (TblRingGroupUsers u : users) {
                    dialTargets.append("PJSIP/").append(u.getSipUser().getUid()).append("&");
                }

                // With members 101 and 102 the joined string "PJSIP/101&PJSIP/102&" is trimmed to
                // "PJSIP/101&PJSIP/102". With no members the Dial target is empty.
                if (!dialTargets.toString().isEmpty()) {
                    dialTargets = new StringBuilder(dialTargets.substring(0, dialTargets.length() - 1));
                }

                extension.addFunction(new DialPlanObject("Dial(" + dialTargets + "," + r.getDuration() + "," + options + ")"));
            }
            extension.addFunction(new DialPlanObject("Hangup()"));

            dp.addDialPlanObject(extension);
            list.add(dp);
        });

        if (!list.isEmpty()) {
            list.get(0).setBanner(true);
            plineTools.writeDialPlanFile("modules", "ring-groups.conf", list);
        }
    }
}
