/*
 * Builds the time-condition dialplan file. For each enabled time condition, within the licensed
 * generation limit, it emits a context named time-condition-<id>. That context's s extension first
 * honours a manual override stored under the DB family tc, then tests each timing row with
 * GotoIfTime and branches into the condition's true or false action. A shared time-condition-set
 * context adds the feature codes that set or clear that override. All contexts are collected in
 * one list and handed to PlineTools to write modules/time-conditions.conf; run needs the
 * setter-injected collaborators in place first.
 */
package ir.melvizo.pline.plineServer.fileGeneratorTools;

import ir.melvizo.pline.enums.Months;
import ir.melvizo.pline.enums.WeekDays;
import ir.melvizo.pline.plineServer.FeatureCodeRegistryService;
import ir.melvizo.pline.plineServer.LicenseService;
import ir.melvizo.pline.plineServer.PlineTools;
import ir.melvizo.pline.plineServer.tools.ConvertActionToDialplanExtension;
import ir.melvizo.pline.plineServer.tools.FeatureCodePattern;
import ir.melvizo.pline.plineServer.tools.dialPlan.DialPlanConfiguration;
import ir.melvizo.pline.plineServer.tools.dialPlan.DialPlanExtension;
import ir.melvizo.pline.plineServer.tools.dialPlan.DialPlanObject;
import ir.melvizo.pline.repositories.timeConditions.TimeConditionTimingsRepository;
import ir.melvizo.pline.repositories.timeConditions.TimeConditionsRepository;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Singleton component whose only fields are its injected collaborators; each run builds a fresh
 * list, so every call regenerates the whole file.
 */
@Component
@Scope("singleton")
public class TimeCondition {

    private PlineTools plineTools;

    private TimeConditionsRepository timeConditionsRepository;
    private ConvertActionToDialplanExtension convertActionToDialplanExtension;
    private TimeConditionTimingsRepository timeConditionTimingsRepository;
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
    public void setTimeConditionTimingsRepository(TimeConditionTimingsRepository timeConditionTimingsRepository) {
        this.timeConditionTimingsRepository = timeConditionTimingsRepository;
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
    public void setTimeConditionsRepository(TimeConditionsRepository timeConditionsRepository) {
        this.timeConditionsRepository = timeConditionsRepository;
    }

    public void run() {
        List<DialPlanConfiguration> list = new ArrayList<>();

        // Each feature code is looked up by its registry key, with the pattern passed as the
        // default. A blank result drops the matching extension below, which is why each offset
        // falls back to 0 for a blank code.
        String manualCode = this.featureCodeRegistryService.getSystemCode("sys-time-condition-manual", "*2*[01]*X.");
        String autoCode = this.featureCodeRegistryService.getSystemCode("sys-time-condition-auto", "*2*2*X.");

        // Positions in ${EXTEN} where the state digit and the condition id begin
        int stateOffset = manualCode.isBlank() ? 0 : FeatureCodePattern.matchedPrefixLength(manualCode.substring(0, manualCode.indexOf("[01]")));
        // For the default manual code, the prefix before X. is *2*[01]* and the prefix before [01]
        // is *2*. FeatureCodePattern turns these into the positions where the id and the state
        // digit start, which feed the ${EXTEN:n} slices in time-condition-set.
        int manualIdOffset = manualCode.isBlank() ? 0 : FeatureCodePattern.matchedPrefixLength(manualCode.substring(0, manualCode.indexOf("X.")));
        int autoIdOffset = autoCode.isBlank() ? 0 : FeatureCodePattern.matchedPrefixLength(autoCode.substring(0, autoCode.indexOf("X.")));

        // The license limit is applied before the isEnable check, so disabled conditions still use
        // up slots of the limit.
        this.timeConditionsRepository.findAll()
                .stream()
                .limit(this.licenseService.generationLimit("timeCondition"))
                .forEach(t -> {
                    if (t.isEnable()) {
                        DialPlanConfiguration conditionConfig = new DialPlanConfiguration("time-condition-" + t.getId());
                        conditionConfig.setDescription(t.getName() + "\n" + t.getDescription());
                        DialPlanExtension conditionExtension = new DialPlanExtension("s");
                        // Manual override: if tc/id_<id> exists, its value decides the branch
                        // directly and the timing rows are skipped. A value of "1" jumps to
                        // matchTime and anything else to notMatchTime. With no key, control falls
                        // to noval and the time checks run.
                        conditionExtension.addFunction(new DialPlanObject("GotoIf($[${DB_EXISTS(tc/id_" + t.getId() + ")}]?checkval:noval)"));
                        conditionExtension.addFunction(new DialPlanObject("checkval", "Set(TC=${DB(tc/id_" + t.getId() + ")})"));
                        conditionExtension.addFunction(new DialPlanObject("GotoIf($[\"${TC}\"=\"1\"]?matchTime:notMatchTime)"));
                        conditionExtension.addFunction(new DialPlanObject("noval", "NoOp()"));
                        this.timeConditionTimingsRepository
                                .findAllByTimeConditionId(t.getId(), true)
                                .forEach(
                                        tc -> {
                                            // Each timing row becomes one GotoIfTime with four
                                            // comma-separated fields: time, weekdays, month days
                                            // and months. Rows act as alternatives: the first
                                            // match jumps to matchTime, and a failed row falls
                                            // through to the next. Example: 08:00 to 17:00, Monday
                                            // to Friday, month days 0/0 and months All give
                                            // GotoIfTime(08:00-17:00,mon-fri,*,*?matchTime).
                                            String func = "GotoIfTime(";
                                            // An empty string means unset. Both unset gives *,
                                            // both set gives a start-finish range, and only one
                                            // set gives that single value rather than an open
                                            // range.
                                            if (tc.getTimeToStart().isEmpty() && tc.getTimeToFinish().isEmpty()) {
                                                func += "*,";
                                            } else if (!tc.getTimeToStart().isEmpty() && !tc.getTimeToFinish().isEmpty()) {
                                                func += tc.getTimeToStart() + "-" + tc.getTimeToFinish() + ",";
                                            } else if (!tc.getTimeToStart().isEmpty() && tc.getTimeToFinish().isEmpty()) {
                                                func += tc.getTimeToStart() + ",";
                                            } else {
                                                func += tc.getTimeToFinish() + ",";
                                            }

                                            // WeekDays.All stands for unset here, using the same
                                            // four cases as the time field.
                                            if (tc.getWeekDayStart() == WeekDays.All && tc.getWeekDayFinish() == WeekDays.All) {
                                                func += "*,";
                                            } else if (tc.getWeekDayStart() != WeekDays.All && tc.getWeekDayFinish() != WeekDays.All) {
                                                func += getWeek(tc.getWeekDayStart()) + "-" + getWeek(tc.getWeekDayFinish()) + ",";
                                            } else if (tc.getWeekDayStart() != WeekDays.All && tc.getWeekDayFinish() == WeekDays.All) {
                                                func += getWeek(tc.getWeekDayStart()) + ",";
                                            } else {
                                                func += getWeek(tc.getWeekDayFinish()) + ",";
                                            }

                                            // A month day of 0 means unset; for example, start 1
                                            // with finish 0 yields just "1,".
                                            if (tc.getMonthDayStart() == 0 && tc.getMonthDayFinish() == 0) {
                                                func += "*,";
                                            } else if (tc.getMonthDayStart() != 0 && tc.getMonthDayFinish() != 0) {
                                                func += tc.getMonthDayStart() + "-" + tc.getMonthDayFinish() + ",";
                                            } else if (tc.getMonthDayStart() != 0 && tc.getMonthDayFinish() == 0) {
                                                func += tc.getMonthDayStart() + ",";
                                            } else {
                                                func += tc.getMonthDayFinish() + ",";
                                            }

                                            // Months is the last field, so no trailing comma is
                                            // added.
                                            if (tc.getMonthStart() == Months.All && tc.getMonthFinish() == Months.All) {
                                                func += "*";
                                            } else if (tc.getMonthStart() != Months.All && tc.getMonthFinish() != Months.All) {
                                                func += getMonth(tc.getMonthStart()) + "-" + getMonth(tc.getMonthFinish());
                                            } else if (tc.getMonthStart() != Months.All && tc.getMonthFinish() == Months.All) {
                                                func += getMonth(tc.getMonthStart());
                                            } else {
                                                func += getMonth(tc.getMonthFinish());
                                            }

                                            func += "?matchTime)";
                                            conditionExtension.addFunction(new DialPlanObject(func));
                                        }
                                );
                        // Reached only when no timing row matched; the jump skips the matchTime
                        // block.
                        conditionExtension.addFunction(new DialPlanObject("NoOp(Not Match Time)"));
                        conditionExtension.addFunction(new DialPlanObject("GoTo(notMatchTime)"));
                        conditionExtension.addFunction(new DialPlanObject("matchTime", "NoOp(Match Time: " + t.getName() + ")"));
                        // The true action is converted into this same extension. The following
                        // Hangup ends the call if the action's steps return, keeping execution
                        // from dropping into the notMatchTime label.
                        this.convertActionToDialplanExtension.convert(conditionExtension, t.getTrueAction());
                        conditionExtension.addFunction(new DialPlanObject("Hangup()"));
                        conditionExtension.addFunction(new DialPlanObject("notMatchTime", "NoOp(Not Match Time: " + t.getName() + ")"));
                        // The false action is reached from the override branch or the
                        // unmatched-time jump.
                        this.convertActionToDialplanExtension.convert(conditionExtension, t.getFalseAction());
                        conditionExtension.addFunction(new DialPlanObject("Hangup()"));
                        conditionConfig.addDialPlanObject(conditionExtension);
                        list.add(conditionConfig);
                    }
                });


        // This context is always added, even when both codes are blank, so the list is never empty
        // when list.get(0) runs below.
        DialPlanConfiguration timeCondition = new DialPlanConfiguration("time-condition-set");

        if (!manualCode.isBlank()) {
            DialPlanExtension dpe = new DialPlanExtension(manualCode);
            dpe.setDescription("Set manual time condition");
            dpe.addFunction(new DialPlanObject("NoOp(Match Time ID: ${EXTEN:" + manualIdOffset + "})"));
            // Stores the one dialled state digit as the override for the id that follows it. For
            // example, dialling *2*1*5, with stateOffset at the 1 and manualIdOffset at the 5,
            // sets tc/id_5 to 1 and forces condition 5 into its true action.
            dpe.addFunction(new DialPlanObject("Set(DB(tc/id_${EXTEN:" + manualIdOffset + "})=${EXTEN:" + stateOffset + ":1})"));
            dpe.addFunction(new DialPlanObject("Playback(beep)"));
            dpe.addFunction(new DialPlanObject("Hangup()"));
            timeCondition.addDialPlanObject(dpe);
        }
        if (!autoCode.isBlank()) {
            DialPlanExtension dpe = new DialPlanExtension(autoCode);
            dpe.setDescription("Set auto time condition");
            dpe.addFunction(new DialPlanObject("NoOp(Delete key ID ${EXTEN:" + autoIdOffset + "})"));
            // Deleting the key returns the condition to time-based mode, because its s extension
            // then finds no DB entry and evaluates the timing rows.
            dpe.addFunction(new DialPlanObject("Set(RESULT=${DB_DELETE(tc/id_${EXTEN:" + autoIdOffset + "})})"));
            dpe.addFunction(new DialPlanObject("NoOp(Delete result: ${RESULT})"));
            dpe.addFunction(new DialPlanObject("Playback(beep)"));
            dpe.addFunction(new DialPlanObject("Hangup()"));
            timeCondition.addDialPlanObject(dpe);
        }
        list.add(timeCondition);

        // Only the first context is flagged for the banner.
        list.get(0).setBanner(true);
        this.plineTools.writeDialPlanFile("modules", "time-conditions.conf", list);
    }

    /**
     * Maps a weekday to the lowercase three-letter name used in the GotoIfTime weekday field; All
     * becomes the wildcard *.
     */
    private String getWeek(WeekDays week) {
        return switch (week) {
            case Sunday -> "sun";
            case Monday -> "mon";
            case Tuesday -> "tue";
            case Wednesday -> "wed";
            case Thursday -> "thu";
            case Friday -> "fri";
            case Saturday -> "sat";
            default -> "*";
        };
    }

    /**
     * Maps a month to its lowercase three-letter name for the GotoIfTime month field; All becomes
     * *.
     */
    private String getMonth(Months month) {
        return switch (month) {
            case January -> "jan";
            case February -> "feb";
            case March -> "mar";
            case April -> "apr";
            case May -> "may";
            case June -> "jun";
            case July -> "jul";
            case August -> "aug";
            case September -> "sep";
            case October -> "oct";
            case November -> "nov";
            case December -> "dec";
            default -> "*";
        };
    }
}
