/*
 * Turns one configured call-routing action into Asterisk dialplan applications, appended in order
 * to a DialPlanExtension. convert switches on the action kind and, for most kinds, looks up the
 * entity whose id is action.getValue() in the matching repository. It records CDR(target) and
 * usually CDR(target_name), then emits a Goto into a context named after the entity id, a Dial on
 * a trunk, or a terminating application. A missing entity usually falls through to
 * addMissingTarget, which ends the call with congestion. Announcements chain into their own
 * follow-up action by calling convert recursively.
 */
package ir.melvizo.pline.plineServer.tools;

import ir.melvizo.pline.enums.CallTerminate;
import ir.melvizo.pline.enums.PlineActions;
import ir.melvizo.pline.enums.SipTrunkMode;
import ir.melvizo.pline.models.TblAnnounces;
import ir.melvizo.pline.models.TblPlineInterface;
import ir.melvizo.pline.models.TblSipTrunk;
import ir.melvizo.pline.models.activeModels.ActionEntity;
import ir.melvizo.pline.models.ivr.TblIvr;
import ir.melvizo.pline.models.outbounRoutes.TblOutboundRoute;
import ir.melvizo.pline.models.queues.TblQueue;
import ir.melvizo.pline.models.ringGroups.TblRingGroup;
import ir.melvizo.pline.models.sipUsers.TblSipUser;
import ir.melvizo.pline.models.timeConditions.TblTimeCondition;
import ir.melvizo.pline.plineServer.PlineTools;
import ir.melvizo.pline.plineServer.tools.dialPlan.DialPlanExtension;
import ir.melvizo.pline.plineServer.tools.dialPlan.DialPlanObject;
import ir.melvizo.pline.repositories.AnnouncesRepository;
import ir.melvizo.pline.repositories.PlineInterfacesRepository;
import ir.melvizo.pline.repositories.SipTrunksRepository;
import ir.melvizo.pline.repositories.SipUsersRepository;
import ir.melvizo.pline.repositories.SoundsRepository;
import ir.melvizo.pline.repositories.ivrs.IvrRepository;
import ir.melvizo.pline.repositories.outboundRoutes.OutboundRouteRepository;
import ir.melvizo.pline.repositories.queue.QueuesRepository;
import ir.melvizo.pline.repositories.ringGroups.RingGroupRepository;
import ir.melvizo.pline.repositories.timeConditions.TimeConditionsRepository;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Scope("singleton")
@Component
public class ConvertActionToDialplanExtension {

    /**
     * Collaborators filled once by the Spring setters below; convert reads them on every call, so
     * it must only run on the managed bean.
     */
    private OutboundRouteRepository outboundRouteRepository;
    private SipUsersRepository sipUsersRepository;
    private SoundsRepository soundsRepository;
    private PlineTools plineTools;
    private SipTrunksRepository sipTrunksRepository;
    private AnnouncesRepository announcesRepository;
    private PlineInterfacesRepository plineInterfacesRepository;
    private IvrRepository ivrRepository;
    private QueuesRepository queuesRepository;
    private RingGroupRepository ringGroupRepository;
    private TimeConditionsRepository timeConditionsRepository;
    /**
     * Ids of the announcements whose follow-ups this thread is expanding, so a chain that comes
     * back to one of them, such as A to B to A, stops instead of recursing without end.
     */
    private final ThreadLocal<Set<Long>> announcementChain = ThreadLocal.withInitial(HashSet::new);

    @Autowired
    public void setPlineInterfacesRepository(PlineInterfacesRepository plineInterfacesRepository) {
        this.plineInterfacesRepository = plineInterfacesRepository;
    }

    @Autowired
    public void setIvrRepository(IvrRepository ivrRepository) {
        this.ivrRepository = ivrRepository;
    }

    @Autowired
    public void setQueuesRepository(QueuesRepository queuesRepository) {
        this.queuesRepository = queuesRepository;
    }

    @Autowired
    public void setRingGroupRepository(RingGroupRepository ringGroupRepository) {
        this.ringGroupRepository = ringGroupRepository;
    }

    @Autowired
    public void setTimeConditionsRepository(TimeConditionsRepository timeConditionsRepository) {
        this.timeConditionsRepository = timeConditionsRepository;
    }

    @Autowired
    public void setAnnouncesRepository(AnnouncesRepository announcesRepository) {
        this.announcesRepository = announcesRepository;
    }

    @Autowired
    public void setSipTrunksRepository(SipTrunksRepository sipTrunksRepository) {
        this.sipTrunksRepository = sipTrunksRepository;
    }

    @Autowired
    public void setPlineTools(PlineTools plineTools) {
        this.plineTools = plineTools;
    }

    @Autowired
    public void setSoundsRepository(SoundsRepository soundsRepository) {
        this.soundsRepository = soundsRepository;
    }

    @Autowired
    public void setSipUsersRepository(SipUsersRepository sipUsersRepository) {
        this.sipUsersRepository = sipUsersRepository;
    }

    @Autowired
    public void setOutboundRouteRepository(OutboundRouteRepository outboundRouteRepository) {
        this.outboundRouteRepository = outboundRouteRepository;
    }

    /**
     * Only appends to dialPlanExtension, in execution order, so each CDR variable is set before
     * any Goto or Dial that leaves the extension. For most kinds the value is the target entity
     * id, but for CallTerminate it is an option code, and ReceiveFax and DirectDial ignore it.
     */
    public void convert(DialPlanExtension dialPlanExtension, ActionEntity action) {

        switch (action.getAction()) {
            case Announcement -> {
                dialPlanExtension.addFunction(new DialPlanObject("Answer()"));
                Optional<TblAnnounces> data = announcesRepository.findById(action.getValue());
                dialPlanExtension.addFunction(new DialPlanObject("Set(CDR(target)=" + action.getAction() + ")"));
                if (data.isPresent()) {
                    TblAnnounces announce = data.get();
                    // Builds one '&'-joined file list for Background. Example: sounds path /s and
                    // sound 7 with paths a.wav and b.gsm give "/s/sounds-7/a&/s/sounds-7/b&".
                    // Sound ids that are not found are skipped silently.
                    Long[] announceSounds = announce.getSound();
                    StringBuilder soundString = new StringBuilder();
                    for (Long sound : announceSounds) {
                        // The lambda needs an effectively final reference, and soundString itself
                        // is reassigned after the loop.
                        StringBuilder finalSoundString = soundString;
                        // Each sound file path without its 4-character extension, joined with '&'
                        soundsRepository.findById(sound).ifPresent(x -> {
                            for (String path : x.getPaths()) {
                                finalSoundString.append(plineTools.getSoundsPath())
                                        .append("/sounds-").append(x.getId()).append("/")
                                        .append(path, 0, path.length() - 4).append("&");
                            }
                        });
                    }
                    // Drops the trailing '&' left by the last path. If no sound resolved, the
                    // string stays empty and Background gets an empty argument.
                    if (!soundString.isEmpty()) {
                        soundString = new StringBuilder(soundString.substring(0, soundString.length() - 1));
                    }
                    dialPlanExtension.addFunction(new DialPlanObject("Set(CDR(target_name)=" + data.get().getName() + ")"));
                    // The ",p" option is appended only when the announcement is marked force.
                    dialPlanExtension.addFunction(new DialPlanObject("Background(" + soundString + (announce.isForce() ? ",p" : "") + ")"));
                    try {
                        // A follow-up that leads back to this announcement or to one whose
                        // follow-up is being expanded ends the chain; any other follow-up is
                        // expanded recursively into the same extension.
                        announcementChain.get().add(announce.getId());
                        if (announce.getAction().getAction() == PlineActions.Announcement && announcementChain.get().contains(announce.getAction().getValue())) {
                            dialPlanExtension.addFunction(new DialPlanObject("NoOp(Action Loop !!!!)"));
                        } else {
                            this.convert(dialPlanExtension, announce.getAction());
                        }
                    } catch (Exception ex) {
                        plineTools.plineLogger(ex.getMessage());
                        dialPlanExtension.addFunction(new DialPlanObject("NoOp(Error in generate)"));
                    } finally {
                        announcementChain.get().remove(announce.getId());
                    }
                } else
                    dialPlanExtension.addFunction(new DialPlanObject("NoOp(Sound Not Found)"));
            }
            case CallTerminate -> {
                // Here the value is a CallTerminate code, not an entity id. Congestion and Busy
                // answer the call first. Any other code only logs a NoOp and hangs up without
                // answering.
                CallTerminate option = CallTerminate.fromInteger(action.getValue().intValue());
                if (option == CallTerminate.Congestion) {
                    dialPlanExtension.addFunction(new DialPlanObject("Answer()"));
                    dialPlanExtension.addFunction(new DialPlanObject("Set(CDR(target)=" + action.getAction() + ")"));
                    dialPlanExtension.addFunction(new DialPlanObject("Set(CDR(target_name)=Congestion)"));
                    dialPlanExtension.addFunction(new DialPlanObject("Congestion(45)"));
                    dialPlanExtension.addFunction(new DialPlanObject("Hangup()"));
                } else if (option == CallTerminate.Busy) {
                    dialPlanExtension.addFunction(new DialPlanObject("Answer()"));
                    dialPlanExtension.addFunction(new DialPlanObject("Set(CDR(target)=" + action.getAction() + ")"));
                    dialPlanExtension.addFunction(new DialPlanObject("Set(CDR(target_name)=Busy)"));
                    dialPlanExtension.addFunction(new DialPlanObject("Busy()"));
                    dialPlanExtension.addFunction(new DialPlanObject("Hangup()"));
                } else {
                    dialPlanExtension.addFunction(new DialPlanObject("NoOp(Hangup Request)"));
                    dialPlanExtension.addFunction(new DialPlanObject("Set(CDR(target)=" + action.getAction() + ")"));
                    dialPlanExtension.addFunction(new DialPlanObject("Set(CDR(target_name)=Hangup)"));
                    dialPlanExtension.addFunction(new DialPlanObject("Hangup()"));
                }
            }
            case VoiceMail -> {
                dialPlanExtension.addFunction(new DialPlanObject("Answer()"));
                dialPlanExtension.addFunction(new DialPlanObject("Set(CDR(target)=" + action.getAction() + ")"));
                // The value is a SIP user id; the mailbox is that user's uid in the pline
                // voicemail context.
                Optional<TblSipUser> user = sipUsersRepository.findById(action.getValue());
                if (user.isPresent()) {
                    dialPlanExtension.addFunction(new DialPlanObject("Set(CDR(target_name)=" + user.get().getCallerIdNumber() + "-" + user.get().getCallerIdName() + ")"));
                    dialPlanExtension.addFunction(new DialPlanObject("VoiceMail(" + user.get().getUid() + "@pline)"));
                } else
                    dialPlanExtension.addFunction(new DialPlanObject("NoOp(Action VoiceMail: SipUser not found)"));
            }
            case CallOnSIPTrunk -> {
                // The value is the outbound route id, which also names the target context
                // outbound-route-<id>.
                long id = action.getValue();
                Optional<TblOutboundRoute> outboundRoute = outboundRouteRepository.findById(id);
                dialPlanExtension.addFunction(new DialPlanObject("Set(CDR(target)=" + action.getAction() + ")"));
                if (outboundRoute.isPresent()) {
                    dialPlanExtension.addFunction(new DialPlanObject("Set(CDR(target_name)=" + outboundRoute.get().getName() + ")"));
                    String exten = "${EXTEN}";
                    // Options rewrite the dialed number: "[" becomes "${EXTEN:" and "]" becomes
                    // "}". Example: "9[1]" becomes "9${EXTEN:1}", the digit 9 followed by the
                    // dialed number without its first digit. Blank options keep ${EXTEN}
                    // unchanged.
                    if (action.getOptions() != null && !action.getOptions().trim().isEmpty())
                        exten = action.getOptions().replace("[", "${EXTEN:").replace("]", "}");
                    String callerId = "";
                    // A caller ID can follow the number between angle markers. The destination
                    // keeps only the text before the first marker, and the caller ID is the text
                    // between the two markers.
                    int cidStart = exten.indexOf("<");
                    int cidEnd = exten.indexOf(">");
                    // Both markers must be present and neither may sit at index 0. A string that
                    // starts with '<' gets no caller ID and is used whole as the destination.
                    if (cidStart > 0 && cidEnd > 0) {
                        if (cidStart > cidEnd) {
                            callerId = exten.substring(cidEnd + 1, cidStart);
                            exten = exten.substring(0, cidEnd);
                        } else {
                            callerId = exten.substring(cidStart + 1, cidEnd);
                            exten = exten.substring(0, cidStart);
                        }
                        dialPlanExtension.addFunction(new DialPlanObject("Set(CALLERID(name)=" + callerId + ")"));
                        dialPlanExtension.addFunction(new DialPlanObject("Set(CALLERID(number)=" + callerId + ")"));
                    }

                    // Jumps to priority 1 of the rewritten extension inside the route's generated
                    // context.
                    dialPlanExtension.addFunction(new DialPlanObject("Goto(outbound-route-" + id + "," + exten + ",1)"));
                } else
                    addMissingTarget(dialPlanExtension, "outbound route", id);
            }
            case SIPUser -> {
                // The user's caller-ID number is used as the extension in local-dial, so the
                // target is found by that number rather than by the id.
                Optional<TblSipUser> user = sipUsersRepository.findById(action.getValue());
                dialPlanExtension.addFunction(new DialPlanObject("Set(CDR(target)=" + action.getAction() + ")"));
                if (user.isPresent()) {
                    dialPlanExtension.addFunction(new DialPlanObject("Set(CDR(target_name)=" + user.get().getCallerIdNumber() + "-" + user.get().getCallerIdName() + ")"));
                    dialPlanExtension.addFunction(new DialPlanObject("Goto(local-dial," + user.get().getCallerIdNumber() + ",1)"));
                } else
                    addMissingTarget(dialPlanExtension, "SIP user", action.getValue());
            }

            // Ring groups, queues, API interfaces, IVRs and time conditions all follow one
            // pattern: look up by id for the CDR name, then Goto a context whose name is built
            // from the same id.
            case RingGroup -> {
                Optional<TblRingGroup> data = ringGroupRepository.findById(action.getValue());
                dialPlanExtension.addFunction(new DialPlanObject("Set(CDR(target)=" + action.getAction() + ")"));
                if (data.isPresent()) {
                    dialPlanExtension.addFunction(new DialPlanObject("Set(CDR(target_name)=" + data.get().getName() + ")"));
                    dialPlanExtension.addFunction(new DialPlanObject("Goto(ring-groups-" + action.getValue() + ",s,1)"));
                } else
                    addMissingTarget(dialPlanExtension, "ring group", action.getValue());
            }

            case DirectDial -> {
                // Brackets are stripped and the rest becomes an EXTEN offset. Example: options
                // "[2]" give ":2", so ${EXTEN:2} drops the first two dialed digits. Blank options
                // use the full ${EXTEN}.
                String exten = "";
                if (action.getOptions() != null && !action.getOptions().trim().isEmpty())
                    exten = ":" + action.getOptions().replace("[", "").replace("]", "");
                dialPlanExtension.addFunction(new DialPlanObject("Set(CDR(target)=" + action.getAction() + ")"));
                dialPlanExtension.addFunction(new DialPlanObject("Set(CDR(target_name)=local-dial" + ")"));
                // The same derived extension is stored in pline_uid and then used as the Goto
                // target.
                dialPlanExtension.addFunction(new DialPlanObject("Set(pline_uid=${EXTEN" + exten + "})"));
                dialPlanExtension.addFunction(new DialPlanObject("Goto(local-dial,${EXTEN" + exten + "},1)"));
            }

            case Queue -> {
                Optional<TblQueue> data = queuesRepository.findById(action.getValue());
                dialPlanExtension.addFunction(new DialPlanObject("Set(CDR(target)=" + action.getAction() + ")"));
                if (data.isPresent()) {
                    dialPlanExtension.addFunction(new DialPlanObject("Set(CDR(target_name)=" + data.get().getName() + ")"));
                    // Inside pline-queues the extension name is "queue" plus the id, for example
                    // queue12 for id 12.
                    dialPlanExtension.addFunction(new DialPlanObject("Goto(pline-queues,queue" + action.getValue() + ",1)"));
                } else
                    addMissingTarget(dialPlanExtension, "queue", action.getValue());
            }

            // The value is ignored; every fax action goes to the same fixed context.
            case ReceiveFax -> {
                dialPlanExtension.addFunction(new DialPlanObject("Set(CDR(target)=" + action.getAction() + ")"));
                dialPlanExtension.addFunction(new DialPlanObject("Set(CDR(target_name)=Receive Fax)"));
                dialPlanExtension.addFunction(new DialPlanObject("Goto(receive-fax,s,1)"));
            }

            case APIInterface -> {
                Optional<TblPlineInterface> data = plineInterfacesRepository.findById(action.getValue());
                dialPlanExtension.addFunction(new DialPlanObject("Set(CDR(target)=" + action.getAction() + ")"));
                // Unlike most other kinds, a missing interface only adds a NoOp here. No
                // Congestion or Hangup is emitted, so the extension continues with whatever is
                // added after it.
                if (data.isEmpty())
                    dialPlanExtension.addFunction(new DialPlanObject("NoOp(Not found API Interface !!!)"));
                else {
                    dialPlanExtension.addFunction(new DialPlanObject("Set(CDR(target_name)=" + data.get().getName() + ")"));
                    dialPlanExtension.addFunction(new DialPlanObject("Goto(pline-interface-" + action.getValue() + ",s,1)"));
                }
            }

            case IVR -> {
                Optional<TblIvr> data = ivrRepository.findById(action.getValue());
                dialPlanExtension.addFunction(new DialPlanObject("Set(CDR(target)=" + action.getAction() + ")"));
                if (data.isPresent()) {
                    dialPlanExtension.addFunction(new DialPlanObject("Set(CDR(target_name)=" + data.get().getName() + ")"));
                    dialPlanExtension.addFunction(new DialPlanObject("Goto(ivr-" + action.getValue() + ",ivr,1)"));
                } else {
                    addMissingTarget(dialPlanExtension, "IVR", action.getValue());
                }
            }

            case TimeCondition -> {
                dialPlanExtension.addFunction(new DialPlanObject("Set(CDR(target)=" + action.getAction() + ")"));
                Optional<TblTimeCondition> data = timeConditionsRepository.findById(action.getValue());
                if (data.isPresent()) {
                    dialPlanExtension.addFunction(new DialPlanObject("Set(CDR(target_name)=" + data.get().getName() + ")"));
                    dialPlanExtension.addFunction(new DialPlanObject("Goto(time-condition-" + action.getValue() + ",s,1)"));
                } else {
                    addMissingTarget(dialPlanExtension, "time condition", action.getValue());
                }
            }

            case SIPTrunkTransit -> {
                // Options are dereferenced without a null check, so this kind requires non-null
                // options. The value is the SIP trunk id.
                String exten = action.getOptions();
                String callerId = "";
                int cidStart = exten.indexOf("<");
                int cidEnd = exten.indexOf(">");
                // As in CallOnSIPTrunk, both markers must be present at non-zero indexes. The
                // marker characters are then removed from the extracted caller ID.
                if (cidStart > 0 && cidEnd > 0) {
                    if (cidStart > cidEnd) {
                        callerId = exten.substring(cidEnd, cidStart);
                        exten = exten.substring(0, cidEnd);
                    } else {
                        callerId = exten.substring(cidStart, cidEnd);
                        exten = exten.substring(0, cidStart);
                    }

                    callerId = callerId.replace("<", "").replace(">", "");
                }

                // The destination brackets are rewritten only after the caller ID has been split
                // off, so brackets inside the caller ID never turn into EXTEN substrings.
                exten = exten.replace("[", "${EXTEN:").replace("]", "}");
                if (!callerId.isEmpty()) {
                    if (callerId.contains("[") && callerId.contains("]")) {
                        // "prefix[offset]" becomes prefix followed by a substring of the incoming caller number
                        String finalCid = "";
                        // Example: options "[2]<0[1]>" give destination "${EXTEN:2}" and caller ID
                        // "0[1]". That splits into ["0","1"], and finalCid becomes
                        // "0${CALLERID(number):1}". With "[1]" the empty prefix is skipped. A form
                        // without an offset, such as "5[]", splits into one item and falls back to
                        // the whole incoming number.
                        String[] items = callerId.replace("]", "").split("\\[");
                        if (items.length >= 2) {
                            if (!items[0].isEmpty())
                                finalCid += items[0];
                            finalCid += "${CALLERID(number):" + items[1] + "}";
                        } else
                            finalCid = "${CALLERID(number)}";

                        dialPlanExtension.addFunction(new DialPlanObject("Set(CALLERID(name)=" + finalCid + ")"));
                        dialPlanExtension.addFunction(new DialPlanObject("Set(CALLERID(number)=" + finalCid + ")"));
                    } else {
                        dialPlanExtension.addFunction(new DialPlanObject("Set(CALLERID(name)=" + callerId + ")"));
                        dialPlanExtension.addFunction(new DialPlanObject("Set(CALLERID(number)=" + callerId + ")"));
                    }
                }

                // This lookup only supplies the trunk name for CDR(call_on_trunk), falling back to
                // a fresh TblSipTrunk when the id is missing. An empty name is written as "-".
                TblSipTrunk trunk = sipTrunksRepository.findById(action.getValue()).orElse(new TblSipTrunk());

                dialPlanExtension.addFunction(new DialPlanObject("Set(CDR(call_on_trunk)=" + (trunk.getName().isEmpty() ? "-" : trunk.getName()) + ")"));
                dialPlanExtension.addFunction(new DialPlanObject("Set(CDR(real_dst)=" + exten + ")"));


                // This lookup decides the dial. A disabled trunk only adds a NoOp. A missing trunk
                // adds nothing more here, so the call goes straight to the Hangup below.
                Optional<TblSipTrunk> result = sipTrunksRepository.findById(action.getValue());
                dialPlanExtension.addFunction(new DialPlanObject("Set(CDR(target)=" + action.getAction() + ")"));
                if (result.isPresent()) {
                    if (result.get().isEnable()) {
                        dialPlanExtension.addFunction(new DialPlanObject("Set(CDR(target_name)=" + result.get().getName() + ")"));

                        // A NoRegister trunk is addressed by the endpoint name trunk<id>; any
                        // other register mode uses the trunk's username as the endpoint. Both dial
                        // with a 120-second timeout.
                        if (result.get().getRegisterMode() == SipTrunkMode.NoRegister)
                            dialPlanExtension.addFunction(new DialPlanObject("Dial(PJSIP/" + exten + "@trunk" + action.getValue() + ",120,xXTt)"));
                        else
                            dialPlanExtension.addFunction(new DialPlanObject("Dial(PJSIP/" + exten + "@" + result.get().getUsername() + ",120,xXTt)"));
                    } else {
                        dialPlanExtension.addFunction(new DialPlanObject("NoOp(Trunk '" + result.get().getName() + "' is Disable)"));
                    }
                }
                // Always added, so the call ends after Dial returns or when the trunk cannot be
                // used.
                dialPlanExtension.addFunction(new DialPlanObject("Hangup()"));
            }
            // Any action kind without a case here only leaves a NoOp marker, and the call is not
            // ended.
            default -> dialPlanExtension.addFunction(new DialPlanObject("NoOp(Action not found)"));
        }

    }

    /**
     * Shared fallback for a missing outbound route, SIP user, ring group, queue, IVR or time
     * condition. It records the kind and id in a NoOp, then ends the call with congestion.
     * CDR(target) is already set by the caller, but target_name stays unset.
     */
    private void addMissingTarget(DialPlanExtension dialPlanExtension,
                                  String targetType,
                                  Long targetId) {
        dialPlanExtension.addFunction(new DialPlanObject("NoOp(Configured " + targetType + " target id=" + targetId + " was not found)"));
        dialPlanExtension.addFunction(new DialPlanObject("Congestion(45)"));
        dialPlanExtension.addFunction(new DialPlanObject("Hangup()"));
    }
}
