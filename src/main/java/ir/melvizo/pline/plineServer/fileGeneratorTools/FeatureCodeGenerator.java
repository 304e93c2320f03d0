/*
 * Syncs the bundled feature codes from GlobalTools.getFeatures() into the repository and registers
 * a fixed set of system codes through the registry service. It then reads the stored rows back to
 * build Asterisk feature and dialplan configuration. run() is the only entry point, and its order
 * matters. The database sync comes first because the featuremap and dialplan sections are built
 * from featureCodesRepository.findAll(). The codes returned by the system registration feed the
 * [general] transfer keys and the directed-pickup extension. Every code is checked against other
 * dialable numbers before it is written, and licenseService caps how many are generated.
 */
package ir.melvizo.pline.plineServer.fileGeneratorTools;

import ir.melvizo.pline.enums.AssignMark;
import ir.melvizo.pline.enums.FeatureCodeSource;
import ir.melvizo.pline.models.features.FeatureCode;
import ir.melvizo.pline.models.features.TblFeatureCode;
import ir.melvizo.pline.plineServer.DialableNumberConflictService;
import ir.melvizo.pline.plineServer.FeatureCodeRegistryService;
import ir.melvizo.pline.plineServer.LicenseService;
import ir.melvizo.pline.plineServer.PlineTools;
import ir.melvizo.pline.plineServer.tools.FeatureCodePattern;
import ir.melvizo.pline.plineServer.tools.GlobalTools;
import ir.melvizo.pline.plineServer.tools.dialPlan.DialPlanConfiguration;
import ir.melvizo.pline.plineServer.tools.dialPlan.DialPlanExtension;
import ir.melvizo.pline.plineServer.tools.dialPlan.DialPlanObject;
import ir.melvizo.pline.plineServer.tools.infoFile.InfoConfiguration;
import ir.melvizo.pline.repositories.FeatureCodesRepository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
public class FeatureCodeGenerator {
    /**
     * Collaborators are injected through the setters below, and run() uses all of them, so none
     * may be left unset.
     */
    private FeatureCodesRepository featureCodesRepository;
    private FeatureCodeRegistryService featureCodeRegistryService;
    private DialableNumberConflictService dialableNumberConflictService;
    private PlineTools plineTools;
    private LicenseService licenseService;

    @Autowired
    public void setFeatureCodesRepository(FeatureCodesRepository featureCodesRepository) {
        this.featureCodesRepository = featureCodesRepository;
    }

    @Autowired
    public void setFeatureCodeRegistryService(FeatureCodeRegistryService featureCodeRegistryService) {
        this.featureCodeRegistryService = featureCodeRegistryService;
    }

    @Autowired
    public void setDialableNumberConflictService(DialableNumberConflictService dialableNumberConflictService) {
        this.dialableNumberConflictService = dialableNumberConflictService;
    }

    @Autowired
    public void setLicenseService(LicenseService licenseService) {
        this.licenseService = licenseService;
    }

    @Autowired
    public void setPlineTools(PlineTools plineTools) {
        this.plineTools = plineTools;
    }

    /**
     * Delegates to syncSystemCode and hands back its result. run() writes that returned string,
     * not the literal default passed in, so the value returned for "**1" is what ends up under
     * atxferabort.
     */
    private String upsertSystemCode(String uniqueId, String code, String description, String functions) {
        return featureCodeRegistryService.syncSystemCode(uniqueId, code, description, functions);
    }


    /**
     * Runs in four stages: sync bundled rows, register system codes, build features.conf sections,
     * then build dialplan contexts and write all the files. A failure in the first stage is logged
     * and the later stages still run on whatever is already stored.
     */
    public void run() {
        // list collects the dialplan contexts for feature-codes.conf, and listBase collects the
        // sections for features.conf.
        List<DialPlanConfiguration> list = new ArrayList<>();
        List<InfoConfiguration> listBase = new ArrayList<>();
        try {
            // Sorts numerically by uniqueId, so "10" comes after "9" and not before it. A
            // non-numeric id makes Long.valueOf throw, which lands in the catch below and skips
            // the whole sync, including saveAll.
            Iterable<FeatureCode> bundledFeatures = Arrays.stream(GlobalTools.getFeatures()).sorted((a, b) ->
                    Long.valueOf(a.getUniqueId()).compareTo(Long.valueOf(b.getUniqueId()))).toList();

            List<TblFeatureCode> featuresToSave = new ArrayList<>();
            // Holds the normalized, lowercased codes accepted so far in this run. Because the list
            // is sorted, the bundled entry with the lowest uniqueId wins a clash.
            Set<String> syncedCodes = new HashSet<>();
            bundledFeatures.forEach(f -> {
                // Looks the row up by uniqueId first, then falls back to a row with the same code
                // (CR/LF stripped). A stored row that matches only by code can therefore be
                // adopted under the bundled uniqueId.
                Optional<TblFeatureCode> storedFeature = featureCodesRepository
                        .findByUniqueId(f.getUniqueId())
                        .or(() -> featureCodesRepository.findByCode(f.getCode().replace("\r", "").replace("\n", "")));

                // This check can only fire on the code fallback, since a uniqueId match has equal
                // ids. A CUSTOM or SYSTEM row keeps its code, and the bundled entry is dropped. A
                // BASE row found this way is adopted, and its uniqueId is overwritten below.
                if (storedFeature.isPresent() &&
                        !f.getUniqueId().equals(storedFeature.get().getUniqueId()) &&
                        (storedFeature.get().getSource() == FeatureCodeSource.CUSTOM ||
                                storedFeature.get().getSource() == FeatureCodeSource.SYSTEM)) {
                    plineTools.plineLogger("Built-in feature code conflicts with an existing code (" + f.getCode() + ")");
                    return;
                }

                // Joins the functions one per line, each trimmed and each followed by "\n". For
                // example, ["Answer() ", " Hangup()"] becomes "Answer()\nHangup()\n".
                StringBuilder func = new StringBuilder();
                for (String item : f.getFunctions()) {

                    func.append(item.trim()).append("\n");
                }

                TblFeatureCode tblFeatureCode;
                // A new row takes its code, enable flag and description from the bundle. An
                // existing row keeps its stored code and enable flag and only has its uniqueId and
                // description refreshed, so local edits to those survive a resync.
                if (storedFeature.isEmpty()) {
                    tblFeatureCode = new TblFeatureCode();
                    tblFeatureCode.setUniqueId(f.getUniqueId());
                    tblFeatureCode.setCode(f.getCode().replace("\r", "").replace("\n", ""));
                    tblFeatureCode.setEnable(f.isEnable());
                    tblFeatureCode.setDescription(f.getDescription());
                } else {
                    tblFeatureCode = storedFeature.get();
                    tblFeatureCode.setUniqueId(f.getUniqueId());
                    tblFeatureCode.setDescription(f.getDescription());
                }

                // Base flag, source and functions are always taken from the bundle, so a row
                // adopted from another source becomes BASE.
                tblFeatureCode.setBase(f.isBase());
                tblFeatureCode.setSource(FeatureCodeSource.BASE);
                tblFeatureCode.setFunctions(func.toString());
                // Locale.ROOT keeps the lowercasing independent of the server locale. Set.add
                // returns false for a code already taken in this run, and the later entry is
                // skipped.
                String normalizedCode = dialableNumberConflictService.normalize(tblFeatureCode.getCode()).toLowerCase(Locale.ROOT);
                if (!syncedCodes.add(normalizedCode)) {
                    plineTools.plineLogger("Built-in feature code conflicts with another bundled code (" + tblFeatureCode.getCode() + ")");
                    return;
                }
                // A code that clashes with another dialable number is logged and left out of the
                // save.
                List<String> conflicts = dialableNumberConflictService.validateFeatureCode(tblFeatureCode.getCode(), tblFeatureCode.getId());
                if (!conflicts.isEmpty()) {
                    plineTools.plineLogger("Built-in feature code conflicts with another dialable number (" +
                            tblFeatureCode.getCode() + "): " + String.join(", ", conflicts));
                    return;
                }
                featuresToSave.add(tblFeatureCode);
            });
            // Saves all accepted rows in one call. Skipped entries leave their stored rows as they
            // were.
            featureCodesRepository.saveAll(featuresToSave);
        } catch (Exception ex) {
            plineTools.plineLogger("Feature codes sync from features.json failed: " + ex.getMessage());
        }


        // System codes are registered even if the sync above failed. Only the pickup and transfer
        // results are kept, because they are written out later. The other calls are made only to
        // register their codes.
        String directedPickupCode = upsertSystemCode(
                "sys-directed-pickup", "*8X.",
                "Directed Pickup / Hunt (System)",
                """
                        NoOp(Directed Pickup / Hunt)
                        Enter the target extension after the configured prefix"""
        );
        upsertSystemCode(
                "sys-spy-listen", "*61*.",
                "Spy - Listen Mode (System)",
                """
                        NoOp(Listen Mode)
                        Enter the target extension after the configured prefix"""
        );
        upsertSystemCode(
                "sys-spy-help", "*62*.",
                "Spy - Help / Whisper Mode (System)",
                """
                        NoOp(Help / Whisper Mode)
                        Enter the target extension after the configured prefix"""
        );
        upsertSystemCode(
                "sys-spy-conference", "*63*.",
                "Spy - Conference Mode (System)",
                """
                        NoOp(Conference Mode)
                        Enter the target extension after the configured prefix"""
        );
        upsertSystemCode(
                "sys-time-condition-manual", "*2*[01]*X.",
                "Time Condition - Manual Set (System)",
                """
                        NoOp(Set manual time condition)
                        Generated internally by P-Line"""
        );
        upsertSystemCode(
                "sys-time-condition-auto", "*2*2*X.",
                "Time Condition - Automatic Set (System)",
                """
                        NoOp(Set automatic time condition)
                        Generated internally by P-Line"""
        );
        String atxferAbortCode = upsertSystemCode(
                "sys-atxfer-abort", "**1",
                "Attended Transfer - Abort (Asterisk)",
                """
                        Built-in Asterisk transfer control
                        Generated in features.conf"""
        );
        String atxferCompleteCode = upsertSystemCode(
                "sys-atxfer-complete", "**2",
                "Attended Transfer - Complete (Asterisk)",
                """
                        Built-in Asterisk transfer control
                        Generated in features.conf"""
        );
        String atxferThreewayCode = upsertSystemCode(
                "sys-atxfer-threeway", "**3",
                "Attended Transfer - Three-way (Asterisk)",
                """
                        Built-in Asterisk transfer control
                        Generated in features.conf"""
        );
        String atxferSwapCode = upsertSystemCode(
                "sys-atxfer-swap", "**4",
                "Attended Transfer - Swap (Asterisk)",
                """
                        Built-in Asterisk transfer control
                        Generated in features.conf"""
        );
        upsertSystemCode(
                "sys-callback", "7",
                "Busy Callback Trigger (System)",
                """
                        Single DTMF digit to request a callback
                        Generated internally by P-Line"""
        );

        // Keys that begin with ";" are Asterisk comment lines, so those settings are written but
        // stay inactive.
        InfoConfiguration general = new InfoConfiguration("general");
        general.setDescription("General settings for the feature codes");
        general.setBanner(true);
        general.addElement("transferdigittimeout", "3", AssignMark.PriorityOperator);
        general.addElement(";xfersound", "beep", AssignMark.Equal);
        general.addElement(";xferfailsound", "beeperr", AssignMark.Equal);
        general.addElement(";pickupexten", "*8", AssignMark.Equal);
        general.addElement(";pickupsound", "beep", AssignMark.Equal);
        general.addElement(";pickupfailsound", "beeperr", AssignMark.Equal);
        general.addElement(";featuredigittimeout", "1000", AssignMark.PriorityOperator);
        general.addElement(";recordingfailsound", "beeperr", AssignMark.Equal);
        general.addElement(";atxfernoanswertimeout", "15", AssignMark.PriorityOperator);
        general.addElement(";atxferdropcall", "no", AssignMark.Equal);
        general.addElement(";atxferloopdelay", "10", AssignMark.PriorityOperator);
        general.addElement(";atxfercallbackretries", "2", AssignMark.PriorityOperator);
        general.addElement(";transferdialattempts", "3", AssignMark.PriorityOperator);
        general.addElement(";transferannouncesound", "beep", AssignMark.Equal);
        general.addElement(";transferretrysound", "beep", AssignMark.Equal);
        general.addElement(";transferinvalidsound", "beeperr", AssignMark.Equal);
        // The four transfer keys take the codes returned by the registry, so changing a system
        // code changes the DTMF sequence written here.
        general.addElement("atxferabort", atxferAbortCode, AssignMark.Equal);
        general.addElement("atxfercomplete", atxferCompleteCode, AssignMark.Equal);
        general.addElement("atxferthreeway", atxferThreewayCode, AssignMark.Equal);
        general.addElement("atxferswap", atxferSwapCode, AssignMark.Equal);
        listBase.add(general);

        // Holds only a commented template line describing the applicationmap entry format.
        InfoConfiguration applicationmap = new InfoConfiguration("applicationmap");
        applicationmap.addElement(";<FeatureName>", "<DTMF_sequence>,<ActivateOn>[/<ActivatedBy>],<Application>[,<AppArguments>[,MOH_Class]]", AssignMark.PriorityOperator);
        listBase.add(applicationmap);

        InfoConfiguration featureMap = new InfoConfiguration("featuremap");
        featureMap.setBanner(true);

        // Adds enabled, base, non-SYSTEM, conflict-free rows, up to the license limit counted over
        // rows that pass the filters. The functions text becomes the key and the code becomes the
        // value. Stripping CR/LF removes the trailing newline added during the sync; for example,
        // "blindxfer\n" becomes "blindxfer".
        featureCodesRepository.findAll().stream()
                .filter(h -> h.isEnable() && h.isBase() && h.getSource() != FeatureCodeSource.SYSTEM)
                .filter(this::isConflictFree)
                .limit(licenseService.generationLimit("featurecodes"))
                .forEach(h -> featureMap.addElement(h.getFunctions().replace("\r", "").replace("\n", ""), h.getCode().replace("\r", "").replace("\n", ""), AssignMark.PriorityOperator, h.getDescription()));

        listBase.add(featureMap);


        DialPlanConfiguration customContext = new DialPlanConfiguration("feature-code-custom");
        customContext.setBanner(true);




        // Non-base rows become dialplan extensions. Sorting by id keeps their order stable between
        // runs.
        List<TblFeatureCode> dialplanCodes = featureCodesRepository.findAll().stream()
                .filter(h -> h.isEnable() && !h.isBase() && h.getSource() != FeatureCodeSource.SYSTEM)
                .filter(this::isConflictFree)
                .sorted((a, b) -> a.getId().compareTo(b.getId()))
                .toList();
        // Rows that are not CUSTOM are never limited by the license.
        List<TblFeatureCode> bundledCodes = dialplanCodes.stream()
                .filter(h -> h.getSource() != FeatureCodeSource.CUSTOM)
                .toList();
        // Only CUSTOM rows count toward the license. For example, with a limit of 5 and 8 custom
        // rows, the 5 with the lowest ids are generated and the warning below is logged.
        List<TblFeatureCode> customCodes = dialplanCodes.stream()
                .filter(h -> h.getSource() == FeatureCodeSource.CUSTOM)
                .limit(licenseService.generationLimit("featurecodes"))
                .toList();
        if (dialplanCodes.stream().filter(h -> h.getSource() == FeatureCodeSource.CUSTOM).count() > customCodes.size()) {
            plineTools.plineLogger("Feature code license limit exceeded - some custom feature codes are not generated");
        }

        // Bundled extensions are added first, then the custom ones allowed by the license.
        Stream.concat(bundledCodes.stream(), customCodes.stream())
                .forEach(h -> {

            DialPlanExtension codeExtension = new DialPlanExtension(h.getCode());
            codeExtension.setDescription(h.getDescription());

            // Each stored line becomes one priority. split drops trailing empty strings, so the
            // final "\n" adds no empty step. A line like "(start),Answer()" gives tag "start" and
            // function "Answer()"; any other line is used as it is.
            List.of(h.getFunctions().split("\n")).forEach(f -> {
                try {
                    // A line such as "(tag" with no ")" makes substring throw. The empty catch
                    // drops only that line, and the rest of the extension is still built.
                    if (f.startsWith("(")) {
                        String tag = f.substring(1, f.indexOf(")")).trim();
                        String func = f.substring(f.indexOf("),") + 2).trim();
                        codeExtension.addFunction(new DialPlanObject(tag, func));
                    } else {
                        codeExtension.addFunction(new DialPlanObject(f));
                    }
                } catch (Exception e) {
                }
            });
            customContext.addDialPlanObject(codeExtension);

        });


        list.add(customContext);

        // This context gets an extension only when the registry returned a non-blank pickup code.
        // Otherwise an empty context is still written.
        DialPlanConfiguration pickupContext = new DialPlanConfiguration("feature-code-pickup");

        if (!directedPickupCode.isBlank()) {
            // The prefix length decides where ${EXTEN:n} starts. If it returns 2, dialling *8101
            // gives ${EXTEN:2} = "101".
            int pickupPrefixLength = FeatureCodePattern.matchedPrefixLength(directedPickupCode);
            DialPlanExtension pickupExtension = new DialPlanExtension(directedPickupCode);
            pickupExtension.addFunction(new DialPlanObject("NoOp(Start Hunt User ${EXTEN:" + pickupPrefixLength + "})"));

            // Tries Pickup in every SIP user context, then in local-dial and internal-route, and
            // hangs up if none of them picks up a call.
            for (String p : plineTools.getAllSipUsersContext()) {
                pickupExtension.addFunction(new DialPlanObject("Pickup(${EXTEN:" + pickupPrefixLength + "}@" + p + ")"));
            }
            pickupExtension.addFunction(new DialPlanObject("Pickup(${EXTEN:" + pickupPrefixLength + "}@local-dial)"));
            pickupExtension.addFunction(new DialPlanObject("Pickup(${EXTEN:" + pickupPrefixLength + "}@internal-route)"));
            pickupExtension.addFunction(new DialPlanObject("Hangup()"));


            pickupContext.addDialPlanObject(pickupExtension);

        }

        list.add(pickupContext);


        // Polls the device state of ${r} every 3 seconds and jumps to the dil label once it reads
        // NOT_INUSE. Only then does it dial ${EXTEN} with a 45-second timeout.
        DialPlanConfiguration feature = new DialPlanConfiguration("p-caller");
        DialPlanExtension dialPlanExtension = new DialPlanExtension("X.");
        dialPlanExtension.addFunction(new DialPlanObject("NoOp(Start Lock On Busy)"));
        dialPlanExtension.addFunction(new DialPlanObject("chk", "Gotoif($[${DEVICE_STATE(${r})}=NOT_INUSE]?dil)"));
        dialPlanExtension.addFunction(new DialPlanObject("NoOp(${DEVICE_STATE(${r})})"));
        dialPlanExtension.addFunction(new DialPlanObject("Wait(3)"));
        dialPlanExtension.addFunction(new DialPlanObject("Goto(chk)"));
        dialPlanExtension.addFunction(new DialPlanObject("dil", "Dial(" + plineTools.getDialParameterString("${EXTEN}") + ",45,xXt)"));
        dialPlanExtension.addFunction(new DialPlanObject("Hangup()"));

        feature.addDialPlanObject(dialPlanExtension);
        list.add(feature);

        // Dials right away, without the busy-wait loop used in p-caller.
        feature = new DialPlanConfiguration("p-callee");
        dialPlanExtension = new DialPlanExtension("X.");
        dialPlanExtension.addFunction(new DialPlanObject("NoOp(Start Lock On Busy)"));
        dialPlanExtension.addFunction(new DialPlanObject("Dial(" + plineTools.getDialParameterString("${EXTEN}") + ",45,xXt)"));
        dialPlanExtension.addFunction(new DialPlanObject("Hangup()"));

        feature.addDialPlanObject(dialPlanExtension);
        list.add(feature);


        // Builds three extensions that run ChanSpy on PJSIP/${SPY_EXTEN}. The option strings q, qw
        // and qB select listen, whisper and barge, matching the listen, help and conference modes
        // registered above.
        feature = new DialPlanConfiguration("p-line-spy");

        dialPlanExtension = new DialPlanExtension("listen");
        dialPlanExtension.addFunction(new DialPlanObject("NoOp(Start Listen Mode ${SPY_EXTEN})"));
        dialPlanExtension.addFunction(new DialPlanObject("ChanSpy(PJSIP/${SPY_EXTEN},q)"));
        dialPlanExtension.addFunction(new DialPlanObject("Hangup()"));
        feature.addDialPlanObject(dialPlanExtension);

        dialPlanExtension = new DialPlanExtension("help");
        dialPlanExtension.addFunction(new DialPlanObject("NoOp(Start Help Mode ${SPY_EXTEN})"));
        dialPlanExtension.addFunction(new DialPlanObject("ChanSpy(PJSIP/${SPY_EXTEN},qw)"));
        dialPlanExtension.addFunction(new DialPlanObject("Hangup()"));
        feature.addDialPlanObject(dialPlanExtension);

        dialPlanExtension = new DialPlanExtension("conference");
        dialPlanExtension.addFunction(new DialPlanObject("NoOp(Start Conference Mode ${SPY_EXTEN})"));
        dialPlanExtension.addFunction(new DialPlanObject("ChanSpy(PJSIP/${SPY_EXTEN},qB)"));
        dialPlanExtension.addFunction(new DialPlanObject("Hangup()"));
        feature.addDialPlanObject(dialPlanExtension);
        list.add(feature);

        // The dialplan contexts are written before features.conf and before the include section
        // below.
        plineTools.writeDialPlanFile("/modules", "feature-codes.conf", list);
        plineTools.writeInfoFile("", "features.conf", listBase);
        // The [feature-code] section includes the two contexts built here plus spy-module,
        // time-condition-set and pline-feature-code-queue, which this method does not build.
        InfoConfiguration ic = new InfoConfiguration("feature-code");
        ic.addElement("include", "feature-code-custom");
        ic.addElement("include", "feature-code-pickup");
        ic.addElement("include", "spy-module");
        ic.addElement("include", "time-condition-set");
        ic.addElement("include", "pline-feature-code-queue");
        plineTools.writeInfoFile("", "modules/feature-codes.conf", ic, true);
    }

    /**
     * Used as a stream filter. It logs every rejected row with its conflicts, so each generation
     * run repeats those log lines.
     */
    private boolean isConflictFree(TblFeatureCode featureCode) {
        List<String> conflicts = dialableNumberConflictService.validateFeatureCode(featureCode.getCode(), featureCode.getId());
        if (!conflicts.isEmpty()) {
            plineTools.plineLogger("Feature code was skipped because its code conflicts (" +
                    featureCode.getCode() + "): " + String.join(", ", conflicts));
            return false;
        }
        return true;
    }
}
