/*
 * Rebuilds the queue configuration and queue dialplan for Asterisk from the database, and
 * resynchronizes the live dynamic queue members. run() writes the general section of queues.conf.
 * It then reads "queue show", removes every dynamic member and captures the paused state of
 * generated ones, and writes the per-user Local contexts, the queue sections, the queue entry
 * routes and the add/remove and pause feature codes. Finally it re-adds only those database
 * members that were joined before, restoring their pause. The interface string
 * "Local/queue-user-<callerIdNumber>@pline-queue-users/n" is the shared key that ties the user
 * contexts, the queue members, the feature codes and the captured state together.
 */
package ir.melvizo.pline.plineServer.fileGeneratorTools;

import ir.melvizo.pline.enums.AssignMark;
import ir.melvizo.pline.enums.CallRecordFormats;
import ir.melvizo.pline.models.TblSound;
import ir.melvizo.pline.models.sipUsers.TblSipUser;
import ir.melvizo.pline.plineServer.AppSettingsService;
import ir.melvizo.pline.plineServer.FeatureCodeRegistryService;
import ir.melvizo.pline.plineServer.LicenseService;
import ir.melvizo.pline.plineServer.PlineTools;
import ir.melvizo.pline.plineServer.tools.ConvertActionToDialplanExtension;
import ir.melvizo.pline.plineServer.tools.dialPlan.DialPlanConfiguration;
import ir.melvizo.pline.plineServer.tools.dialPlan.DialPlanExtension;
import ir.melvizo.pline.plineServer.tools.dialPlan.DialPlanObject;
import ir.melvizo.pline.plineServer.tools.infoFile.InfoConfiguration;
import ir.melvizo.pline.repositories.SipUsersRepository;
import ir.melvizo.pline.repositories.SoundsRepository;
import ir.melvizo.pline.repositories.queue.QueueMembersRepository;
import ir.melvizo.pline.repositories.queue.QueuesRepository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
public class QueueGenerator {
    /**
     * Matches a queue header line of "queue show" after trimming, such as "queue-3 has 0 calls
     * (max unlimited) ...", and captures the first token ("queue-3") as the current queue name for
     * the member lines that follow it.
     */
    private static final Pattern QUEUE_HEADER_PATTERN =
            Pattern.compile("^([^\\s]+)\\s+has\\s+\\d+\\s+calls?\\b.*$");
    /**
     * Matches the interface this class builds for dynamic members; it is used with find(), so it
     * locates the interface anywhere in a member line, and the matched text becomes part of the
     * state key.
     */
    private static final Pattern GENERATED_DYNAMIC_MEMBER_PATTERN =
            Pattern.compile("Local/queue-user-[A-Za-z0-9_.+~-]{1,80}@pline-queue-users/n");
    /**
     * Characters allowed in a queue or member token before it is spliced into a "queue remove
     * member" CLI command; a token with spaces or any other character is skipped and not removed.
     */
    private static final Pattern SAFE_CLI_TOKEN = Pattern.compile("[A-Za-z0-9_.@/+~:-]+");
    /**
     * Matches a member name followed by its interface in the first parentheses of the line, with
     * an optional " from" state interface, as the CLI lists a member whose name differs from its
     * interface.
     */
    private static final Pattern NAMED_MEMBER_PATTERN = Pattern.compile("^[^(]*? \\(([^\\s()]+)(?: from [^()]*)?\\)");

    /**
     * Per-member state captured just before the dynamic members are cleared; only the paused flag
     * survives the regeneration.
     */
    private record DynamicMemberState(boolean paused) {}

    /**
     * All collaborators are injected through the setters below and must be present before run() or
     * clearDynamicMembers() is called.
     */
    private AppSettingsService appSettingsService;
    private QueuesRepository queuesRepository;
    private QueueMembersRepository queueMembersRepository;
    private PlineTools plineTools;
    private SoundsRepository soundsRepository;
    private ConvertActionToDialplanExtension convertActionToDialplanExtension;
    private SipUsersRepository sipUsersRepository;
    /**
     * generationLimit("queue") caps how many enabled queues get a queues.conf section and feature
     * codes; the entry routes in generateQueuesRoute are written for every enabled queue without
     * this cap.
     */
    private LicenseService licenseService;
    /**
     * Holds the system feature codes under unique ids of the form "sys-queue-<id>-toggle" and
     * "sys-queue-<id>-pause".
     */
    private FeatureCodeRegistryService featureCodeRegistryService;

    @Autowired
    public void setLicenseService(LicenseService licenseService) {
        this.licenseService = licenseService;
    }

    @Autowired
    public void setFeatureCodeRegistryService(FeatureCodeRegistryService featureCodeRegistryService) {
        this.featureCodeRegistryService = featureCodeRegistryService;
    }

    @Autowired
    public void setAppSettingsService(AppSettingsService appSettingsService) {
        this.appSettingsService = appSettingsService;
    }

    @Autowired
    public void setSipUsersRepository(SipUsersRepository sipUsersRepository) {
        this.sipUsersRepository = sipUsersRepository;
    }

    @Autowired
    public void setConvertActionToDialplanExtension(ConvertActionToDialplanExtension convertActionToDialplanExtension) {
        this.convertActionToDialplanExtension = convertActionToDialplanExtension;
    }

    @Autowired
    public void setSoundsRepository(SoundsRepository soundsRepository) {
        this.soundsRepository = soundsRepository;
    }

    @Autowired
    public void setPlineTools(PlineTools plineTools) {
        this.plineTools = plineTools;
    }

    @Autowired
    public void setQueuesRepository(QueuesRepository queuesRepository) {
        this.queuesRepository = queuesRepository;
    }

    @Autowired
    public void setQueueMembersRepository(QueueMembersRepository queueMembersRepository) {
        this.queueMembersRepository = queueMembersRepository;
    }

    /**
     * The order is required: the general section starts queues.conf, the live members are cleared
     * before the new files are written, and re-adding runs last so that members join queues
     * defined by the new configuration.
     */
    public void run() {
        InfoConfiguration ic = new InfoConfiguration("general");
        ic.setBanner(true);
        ic.addElement("persistentmembers", "yes");
        ic.addElement("autofill", "no");
        ic.addElement("shared_lastcall", "yes");
        ic.addElement("negative_penalty_invalid", "no");
        ic.addElement("log_membername_as_agent", "no");
        ic.addElement("musicclass", "default");
        this.plineTools.writeInfoFile("", "queues.conf", ic);
        // A null result means the queue list could not be read, so nothing was removed and the
        // re-add step is skipped; an unparseable list throws IllegalStateException out of run()
        // before any dialplan is generated.
        Map<String, DynamicMemberState> previousMemberStates = clearDynamicMembersAndCaptureState();
        generateUserQueues();
        generateQueues();
        generateQueuesRoute();
        featureCodeQueue();
        if (previousMemberStates != null) {
            // Only enabled, non-static members are handled here, in index order; static members
            // are written into queues.conf as member lines by generateQueues instead.
            queueMembersRepository.findAll().stream().filter(m -> (m.isEnable() && !m.isStaticAgent())).sorted((a, b) -> Integer.compare(a.getIndex(), b.getIndex())).toList().forEach(q -> {
                try {
                    String memberName = q.getSipUser().getCallerIdNumber();
                    // The caller ID number becomes part of the interface and of the CLI command,
                    // so it is limited to 1 to 80 characters of the same set
                    // GENERATED_DYNAMIC_MEMBER_PATTERN accepts; this keeps the key built here
                    // comparable with the captured one.
                    if (memberName == null || !memberName.matches("[A-Za-z0-9_.+~-]{1,80}")) {
                        plineTools.plineLogger("Skipping queue member with invalid identifier");
                        return;
                    }
                    String member = "Local/queue-user-" + memberName + "@pline-queue-users/n";
                    String queueName = "queue-" + q.getQueue().getId();
                    // Both sides of the key are lowercased, so for example
                    // "queue-3|local/queue-user-101@pline-queue-users/n" matches whatever case the
                    // CLI printed.
                    DynamicMemberState previousState =
                            previousMemberStates.get(dynamicMemberKey(queueName, member));
                    // A database row alone does not rejoin an agent: only members that were logged
                    // in before the regeneration, for example through the add/remove feature code,
                    // are put back.
                    if (previousState == null) {
                        plineTools.plineLogger("Leaving dynamic queue member " + member + " out of " + queueName + " because it was not joined before Apply CTI");
                        return;
                    }
                    // The penalty is clamped at zero, so a stored penalty of -2 gives "queue add
                    // member Local/queue-user-101@pline-queue-users/n to queue-3 penalty 0 as
                    // 101".
                    String command = "queue add member " + member
                            + " to " + queueName
                            + " penalty " + Math.max(0, q.getPenalti())
                            + " as " + memberName;
                    String response = plineTools.execCoreCommandStringResult(command);
                    plineTools.plineLogger(response == null ? "Queue member add command failed" : response);
                    // Pausing is sent only after the add, because the member must exist in the
                    // queue; success is recognized by "paused interface" in the response, compared
                    // case-insensitively.
                    if (previousState.paused()) {
                        String pauseCommand = "queue pause member " + member + " queue " + queueName;
                        String pauseResponse = plineTools.execCoreCommandStringResult(pauseCommand);
                        if (pauseResponse != null
                                && pauseResponse.toLowerCase(Locale.ROOT).contains("paused interface")) {
                            plineTools.plineLogger("Restored paused state for queue member " + member);
                        } else {
                            plineTools.plineLogger(
                                    pauseResponse == null
                                            ? "Could not restore paused state for queue member " + member
                                            : "Could not restore paused state for queue member " + member
                                            + ": " + pauseResponse.trim()
                            );
                        }
                    }
                } catch (Exception ex) {
                    // Failures are logged per member, so one bad row does not stop the remaining
                    // members from being restored.
                    plineTools.plineLogger(ex.getStackTrace());
                }
            });
        }
    }

    /**
     * Writes one extension per distinct enabled SIP user that appears in any queue membership,
     * named "queue-user-<callerIdNumber>" so the Local member interfaces dial into it, plus a
     * macro-transfer context; nothing is written when there is no user extension.
     */
    private void generateUserQueues() {
        List<DialPlanConfiguration> list = new ArrayList<>();

        final DialPlanConfiguration dp = new DialPlanConfiguration("pline-queue-users");
        dp.setBanner(true);
        // distinct() removes repeated users according to TblSipUser.equals, so a user in several
        // queues yields one extension; the filter checks the user's enable flag, not the
        // membership's.
        queueMembersRepository.findAll().stream().flatMap(u -> Stream.of(u.getSipUser())).distinct().filter(TblSipUser::isEnable).forEach(u -> {
            DialPlanExtension exten = new DialPlanExtension("queue-user-" + u.getCallerIdNumber());
            exten.addFunction(new DialPlanObject("Set(pline_uid=" + u.getUid() + ")"));
            // Appends "uniqueid<->name<->number<->queue" to /dev/shm/queue.log; the name and
            // number sit inside a single-quoted shell string, so they pass through
            // singleQuotedShellText first.
            exten.addFunction(new DialPlanObject("System(echo '${UNIQUEID}<->" + singleQuotedShellText(u.getCallerIdName()) + "<->" + singleQuotedShellText(u.getCallerIdNumber()) + "<->${QueueName}' >> /dev/shm/queue.log)"));

            // Parallel ringing: the user's record, found by uid, may list comma-separated names in
            // its parallels field. Each one that exists and is enabled is joined with "&", so uid
            // 101 with parallels "102,103" and 103 disabled dials "<dial string of 101>&<dial
            // string of 102>" at once.
            Optional<TblSipUser> userRecord = sipUsersRepository.findByName(u.getUid());
            if (userRecord.isPresent()) {
                if (userRecord.get().getParallels() != null && !userRecord.get().getParallels().isEmpty()) {
                    String[] items = userRecord.get().getParallels().split(",");
                    StringBuilder dial = new StringBuilder(plineTools.getDialParameterString(u.getUid()) + "&");
                    for (String item : items) {
                        Optional<TblSipUser> sipUser = sipUsersRepository.findByName(item);
                        if (sipUser.isPresent() && sipUser.get().isEnable())
                            dial.append(plineTools.getDialParameterString(item)).append("&");
                    }
                    // The user's own dial string is always followed by "&", so this removes
                    // exactly the trailing separator even when no parallel qualifies.
                    dial.deleteCharAt(dial.length() - 1);
                    // Rings for 45 seconds; g continues in the dialplan after the callee hangs up,
                    // and T and t allow the caller and the callee to transfer.
                    exten.addFunction(new DialPlanObject("Dial(" + dial + ",45,gTt)"));
                } else {
                    exten.addFunction(new DialPlanObject("Dial(" + plineTools.getDialParameterString(u.getUid()) + ",45,gTt)"));
                }
            } else {
                exten.addFunction(new DialPlanObject("Dial(" + plineTools.getDialParameterString(u.getUid()) + ",45,gTt)"));
            }
            // Runs after Dial returns, so the CDR destination records the uid rather than the
            // Local channel target.
            exten.addFunction(new DialPlanObject("Set(CDR(dst)=" + u.getUid() + ")"));
            exten.addFunction(new DialPlanObject("Hangup()"));
            dp.addDialPlanObject(exten);
        });

        // The macro-transfer context has a single "s" extension that logs the transfer target from
        // ARG1, marks QUEUE_MEMBER_STATUS as IDLE and returns to the caller of the subroutine.
        final DialPlanConfiguration macroTransfer = new DialPlanConfiguration("macro-transfer");
        DialPlanExtension ex = new DialPlanExtension("s");
        ex.addFunction(new DialPlanObject("NoOp(Transfer Macro - Called: ${ARG1})"));
        ex.addFunction(new DialPlanObject("Verbose(1, \"Transfer occurred from ${CHANNEL} to ${ARG1}\")"));
        ex.addFunction(new DialPlanObject("Set(QUEUE_MEMBER_STATUS=IDLE)"));
        ex.addFunction(new DialPlanObject("Return()"));
        macroTransfer.addDialPlanObject(ex);

        list.add(dp);
        list.add(macroTransfer);
        // Both contexts go into one file, and they are only written when at least one user
        // extension exists, so macro-transfer is also omitted when no queue has members.
        if (dp.getDialPlanExtensionsSize() > 0) this.plineTools.writeDialPlanFile("routings", "pline-queue-users.conf", list);

    }

    /**
     * Builds one "queue-<id>" section per enabled queue up to the license limit, with its options,
     * its optional periodic announcement and its static members, and writes them into queues.conf
     * after the general section.
     */
    private void generateQueues() {
        List<InfoConfiguration> list = new ArrayList<>();
        queuesRepository.findAllByEnable(true).stream().limit(licenseService.generationLimit("queue")).forEach(q -> {
            InfoConfiguration ic = new InfoConfiguration("queue-" + q.getId());
            ic.setDescription("Name: " + q.getName() + "\nDescription: " + q.getDescription());
            ic.addElement("queue-callswaiting", "queue-callswaiting");
            ic.addElement("queue-thankyou", "queue-thankyou");
            ic.addElement("queue-thereare", "queue-thereare");
            ic.addElement("queue-youarenext", "queue-youarenext");
            ic.addElement("ringinuse", "no");
            // The music-on-hold class name is the stored class prefixed with "moh-".
            ic.addElement("music", "moh-"+q.getMusicOnHoldClass());
            ic.addElement("autofill", q.isAutoFill());
            ic.addElement("maxlen", q.getMaxCallers());
            ic.addElement("joinempty", q.getJoinEmpty());
            ic.addElement("leavewhenempty", q.getLeaveEmpty());
            // Maps the stored strategy to the Asterisk strategy name; note RoundRobinmemory gives
            // "rrmemory" while RoundRobinOrdered gives "roundrobin".
            switch (q.getQueueRingStrategy()) {
                case FewestCalls -> ic.addElement("strategy", "fewestcalls");
                case LeastRecent -> ic.addElement("strategy", "leastrecent");
                case Linear -> ic.addElement("strategy", "linear");
                case Random -> ic.addElement("strategy", "random");
                case RingAll -> ic.addElement("strategy", "ringall");
                case RoundRobinmemory -> ic.addElement("strategy", "rrmemory");
                case RoundRobinOrdered -> ic.addElement("strategy", "roundrobin");
                case WeightingRandom -> ic.addElement("strategy", "wrandom");
            }
            ic.addElement("timeout", q.getAgentTimeout());
            ic.addElement("retry", q.getRetry());
            ic.addElement("wrapuptime", q.getWrapUpTime());
            ic.addElement("weight", q.getQueueWeight());
            ic.addElement("reportholdtime", q.isReportHoldTime());
            ic.addElement("announce-frequency", q.getFrequency());
            ic.addElement("announce-position", q.isAnnouncePosition());
            ic.addElement("announce-holdtime", q.isAnnounceHoldTime());
            // The periodic announcement needs both a breakout menu and a positive frequency. The
            // sound paths are joined with "&" without their extensions, so paths "a.wav" and
            // "b.gsm" with sounds path "/s" and menu id 5 give "/s/sounds-5/a&/s/sounds-5/b". The
            // context "ivr-<menu id>" lets a caller leave the queue into that menu.
            if (q.getIVRBreakOutMenu() != null && q.getRepeatFrequency() > 0) {
                StringBuilder path = new StringBuilder();
                for (String p : q.getIVRBreakOutMenu().getSound().getPaths()) {
                    path.append(plineTools.getSoundsPath()).append("/sounds-").append(q.getIVRBreakOutMenu().getId()).append("/").append(p, 0, p.lastIndexOf(".")).append("&");
                }
                path = new StringBuilder(path.substring(0, path.length() - 1));
                ic.addElement("periodic-announce", path.toString());
                ic.addElement("context", "ivr-" + q.getIVRBreakOutMenu().getId());
                ic.addElement("periodic-announce-frequency", q.getRepeatFrequency());
                ic.addElement("periodic-announce-frequency", q.getRepeatFrequency());
            }
            // Each static member line is
            // "interface,penalty,\"name\",hint:<uid>@pline-subscribe,ringinuse,wrapuptime", such
            // as
            // Local/queue-user-101@pline-queue-users/n,0,"101",hint:<uid>@pline-subscribe,no,<wrapuptime>,
            // using the same interface form as dynamic members.
            queueMembersRepository.findAllStatics(q.getId(), true).forEach(m -> {
                ic.addElement("member", "Local/queue-user-" + m.getSipUser().getCallerIdNumber() + "@pline-queue-users/n," + m.getPenalti() + ",\"" + m.getSipUser().getCallerIdNumber() + "\",hint:" + m.getSipUser().getUid() + "@pline-subscribe," + (m.isRingInuse() ? "yes" : "no") + "," + q.getWrapUpTime(), AssignMark.PriorityOperator);
            });
            list.add(ic);
        });
        // Skipped when there are no enabled queues, leaving queues.conf with only the general
        // section written by run().
        if (!list.isEmpty()) this.plineTools.writeInfoFile("", "queues.conf", list, true);
    }

    /**
     * Builds the "pline-queues" context with one "queue<id>" entry extension per enabled queue: it
     * answers, optionally records, announces, enters the queue and then branches on QUEUESTATUS to
     * the failover or continue destination.
     */
    private void generateQueuesRoute() {
        final DialPlanConfiguration dp = new DialPlanConfiguration("pline-queues");
        dp.setBanner(true);

        queuesRepository.findAllByEnable(true).forEach(q -> {
            DialPlanExtension dExtension = new DialPlanExtension("queue" + q.getId());
            dExtension.addFunction(new DialPlanObject("Answer()"));
            // The double underscore makes QUEUE_ID and QUEUE_NAME inherited by every channel
            // spawned from this call, including the Local member channels.
            dExtension.addFunction(new DialPlanObject("Set(__QUEUE_ID=" + q.getId() + ")"));
            dExtension.addFunction(new DialPlanObject("Set(__QUEUE_NAME=queue-" + q.getId() + ")"));

            // getMonitorFormat returns null for no format or No, which skips recording. Otherwise
            // the call is recorded under "<runtime path><yyyy/mm/dd>/<uniqueid>" as a mixed file
            // plus "-customer" (audio received from the caller) and "-agent" (audio sent to the
            // caller) legs, for example ".wav", "-customer.wav" and "-agent.wav".
            String recordingFormat = getMonitorFormat(q.getCallRecording());
            if (recordingFormat != null) {
                String recordingBasePath = plineTools.getCallRecordRuntimePath()
                        + "${STRFTIME(${EPOCH},,%Y/%m/%d)}/${UNIQUEID}";
                // The date directory is created at call time because MixMonitor writes into it
                // immediately.
                dExtension.addFunction(new DialPlanObject(
                        "System(mkdir -p "
                                + plineTools.getCallRecordRuntimePath()
                                + "${STRFTIME(${EPOCH},,%Y/%m/%d)})"
                ));
                dExtension.addFunction(new DialPlanObject(
                        "Set(MONITOR_FILENAME=" + recordingBasePath + ")"
                ));
                String monitorOptions = "r(${MONITOR_FILENAME}-customer." + recordingFormat + ")"
                        + "t(${MONITOR_FILENAME}-agent." + recordingFormat + ")";
                // With the b option, MixMonitor only records while the channel is bridged, so time
                // spent waiting in the queue is left out.
                if (appSettingsService.getAppSettings().isRecordWhileChannelBridged()) {
                    monitorOptions = "b" + monitorOptions;
                }
                dExtension.addFunction(new DialPlanObject(
                        "MixMonitor("
                                + "${MONITOR_FILENAME}." + recordingFormat
                                + "," + monitorOptions + ")"
                ));
                dExtension.addFunction(new DialPlanObject("Set(CDR(do_record_file)=y)"));
                dExtension.addFunction(new DialPlanObject("Set(CDR(direction_call)=in)"));
            }

            // Prefixes the stored text to the caller ID name that agents see.
            if (!q.getCidNamePrefix().isEmpty())
                dExtension.addFunction(new DialPlanObject("Set(CALLERID(name)=" + q.getCidNamePrefix() + "${CALLERID(name)})"));
            // The join announcement is played to the caller once before entering the queue; a
            // missing sound id leaves it out silently.
            if (q.getJoinAnnouncement() > 0) {
                Optional<TblSound> sound = soundsRepository.findById(q.getJoinAnnouncement());
                if (sound.isPresent()) {
                    StringBuilder path = new StringBuilder();
                    for (String p : sound.get().getPaths()) {
                        path.append(this.plineTools.getSoundsPath()).append("/sounds-").append(sound.get().getId()).append("/").append(p, 0, p.lastIndexOf(".")).append("&");
                    }
                    path = new StringBuilder(path.substring(0, path.length() - 1));

                    dExtension.addFunction(new DialPlanObject("Playback(" + path + ")"));
                }
            }
            String agentAnnouncementPath = "";
            // The agent announcement is played to the caller here and is also passed to Queue as
            // the announcement override played to the answering agent; when it is absent the
            // argument stays empty.
            if (q.getAgentAnnouncement() > 0) {
                Optional<TblSound> sound = soundsRepository.findById(q.getAgentAnnouncement());
                if (sound.isPresent()) {
                    StringBuilder path = new StringBuilder();
                    for (String p : sound.get().getPaths()) {
                        path.append(this.plineTools.getSoundsPath()).append("/sounds-").append(sound.get().getId()).append("/").append(p, 0, p.lastIndexOf(".")).append("&");
                    }
                    agentAnnouncementPath = path.substring(0, path.length() - 1);

                    dExtension.addFunction(new DialPlanObject("Playback(" + agentAnnouncementPath + ")"));
                }
            }
            // A stored maximum wait of 0 is treated as one day, 86400 seconds, passed as the Queue
            // timeout.
            int maxWaitTime = q.getMaxWaitTime();
            if (maxWaitTime == 0) {
                maxWaitTime = 24 * 60 * 60;
            }
            // H and h let the caller or agent hang up with the star key, T and t allow transfers,
            // and c continues in this dialplan after the agent hangs up.
            dExtension.addFunction(new DialPlanObject("Queue(queue-" + q.getId() + ",HhTtc,," + agentAnnouncementPath + "," + maxWaitTime + ")"));
            // Queue sets QUEUESTATUS to values such as TIMEOUT or FULL, and Goto jumps to the
            // labelled priority of the same name in this extension; each labelled block converts
            // the failover destination and ends in Hangup so it cannot fall into the next block.
            dExtension.addFunction(new DialPlanObject("Goto(${QUEUESTATUS})"));
            dExtension.addFunction(new DialPlanObject("Hangup()"));
            //TIMEOUT
            dExtension.addFunction(new DialPlanObject("TIMEOUT", "NoOp(Queue TIMEOUT)"));
            this.convertActionToDialplanExtension.convert(dExtension, q.getFailOverDestination());
            dExtension.addFunction(new DialPlanObject("Hangup()"));
            //FULL
            dExtension.addFunction(new DialPlanObject("FULL", "NoOp(Queue FULL)"));
            this.convertActionToDialplanExtension.convert(dExtension, q.getFailOverDestination());
            dExtension.addFunction(new DialPlanObject("Hangup()"));
            //JOINEMPTY
            dExtension.addFunction(new DialPlanObject("JOINEMPTY", "NoOp(Queue JOINEMPTY)"));
            this.convertActionToDialplanExtension.convert(dExtension, q.getFailOverDestination());
            dExtension.addFunction(new DialPlanObject("Hangup()"));
            //LEAVEEMPTY
            dExtension.addFunction(new DialPlanObject("LEAVEEMPTY", "NoOp(Queue LEAVEEMPTY)"));
            this.convertActionToDialplanExtension.convert(dExtension, q.getFailOverDestination());
            dExtension.addFunction(new DialPlanObject("Hangup()"));
            //JOINUNAVAIL
            dExtension.addFunction(new DialPlanObject("JOINUNAVAIL", "NoOp(Queue JOINUNAVAIL)"));
            this.convertActionToDialplanExtension.convert(dExtension, q.getFailOverDestination());
            dExtension.addFunction(new DialPlanObject("Hangup()"));
            //LEAVEUNAVAIL
            dExtension.addFunction(new DialPlanObject("LEAVEUNAVAIL", "NoOp(Queue LEAVEUNAVAIL)"));
            this.convertActionToDialplanExtension.convert(dExtension, q.getFailOverDestination());
            dExtension.addFunction(new DialPlanObject("Hangup()"));
            //WITHDRAW
            dExtension.addFunction(new DialPlanObject("WITHDRAW", "NoOp(Queue WITHDRAW)"));
            this.convertActionToDialplanExtension.convert(dExtension, q.getFailOverDestination());
            dExtension.addFunction(new DialPlanObject("Hangup()"));
            //CONTINUE
            dExtension.addFunction(new DialPlanObject("CONTINUE", "NoOp(Queue Continue)"));
            // Only the CONTINUE status goes to the continue destination; every other status uses
            // the failover destination.
            this.convertActionToDialplanExtension.convert(dExtension, q.getContinueDestination());
            dExtension.addFunction(new DialPlanObject("Hangup()"));

            dp.addDialPlanObject(dExtension);
        });
        // The "h" extension runs when any call in this context hangs up and writes "1" to
        // /dev/shm/queue-update.conf.
        DialPlanExtension hangup = new DialPlanExtension("h");
        hangup.addFunction(new DialPlanObject("NoOp(Queue Hangup)"));
        hangup.addFunction(new DialPlanObject("System(echo '1' > /dev/shm/queue-update.conf)"));
        hangup.addFunction(new DialPlanObject("Hangup()"));
        dp.addDialPlanObject(hangup);
        this.plineTools.writeDialPlanFile("routings", "queues-routes.conf", dp);
    }

    /**
     * For each enabled queue within the license limit, resolves a toggle code (default "*45<id>",
     * so queue 7 gets "*457") and a pause code (default "*46<id>") through the registry, stores
     * them back on the queue and writes the matching dialplan extensions.
     */
    private void featureCodeQueue() {
        final DialPlanConfiguration dp = new DialPlanConfiguration("pline-feature-code-queue");
        dp.setBanner(true);
        Set<String> activeUniqueIds = new HashSet<>();

        queuesRepository.findAllByEnable(true).stream().limit(licenseService.generationLimit("queue")).forEach(q -> {
            String addRemoveCode = q.getFeatureCodeAddRemoveMember();
            if (addRemoveCode == null || addRemoveCode.isBlank()) {
                addRemoveCode = "*45" + q.getId();
            } else {
                addRemoveCode = addRemoveCode.trim();
            }
            String toggleUniqueId = "sys-queue-" + q.getId() + "-toggle";
            activeUniqueIds.add(toggleUniqueId);
            // The registry may return a different code than the one requested, so its result is
            // the one used for the extension and stored on the queue.
            addRemoveCode = featureCodeRegistryService.syncSystemCode(
                    toggleUniqueId,
                    addRemoveCode,
                    "Queue " + q.getName() + " - Add/Remove Member (System)",
                    "AddQueueMember/RemoveQueueMember for queue " + q.getName()
                            + "\nGenerated internally by P-Line");
            // A queue with no stored code counts as changed, since equals(null) is false, so the
            // default code gets persisted on the first run.
            boolean queueFeatureCodesChanged = !addRemoveCode.equals(q.getFeatureCodeAddRemoveMember());
            q.setFeatureCodeAddRemoveMember(addRemoveCode);

                // A blank code from the registry produces no extension, but the blank value is
                // still stored on the queue.
                if (!addRemoveCode.isBlank()) {
                    DialPlanExtension dExtension = new DialPlanExtension(addRemoveCode);
                    dExtension.addFunction(new DialPlanObject(
                            "NoOp(Queue Toggle by ${CALLERID(num)} for queue-" + q.getId() + ")"
                    ));
                    dExtension.addFunction(new DialPlanObject("Set(QUEUE_NAME=queue-" + q.getId() + ")"));
                    // The member interface is built from the dialing phone's caller ID number in
                    // the same form run() uses, so a member joined here is captured and restored
                    // across regenerations.
                    dExtension.addFunction(new DialPlanObject(
                            "Set(MEMBER=Local/queue-user-${CALLERID(num)}@pline-queue-users/n)"
                    ));
                    dExtension.addFunction(new DialPlanObject("NoOp(MEMBER: ${MEMBER})"));
                    dExtension.addFunction(new DialPlanObject("Set(MEMBER_LIST=${QUEUE_MEMBER_LIST(${QUEUE_NAME})})"));
                    dExtension.addFunction(new DialPlanObject("NoOp(MEMBER_LIST: ${MEMBER_LIST})"));
                    // ISMEMBER is 1 when the member interface appears in the queue's member list
                    // and 0 otherwise; it then either adds the member with penalty 0 and the
                    // caller number as its name, or removes it, and plays the matching prompt.
                    dExtension.addFunction(new DialPlanObject(
                            "Set(ISMEMBER=${IF($[${REGEX(\"${MEMBER}\" ${MEMBER_LIST})}]?1:0)})"
                    ));
                    dExtension.addFunction(new DialPlanObject("NoOp(ISMEMBER: ${ISMEMBER})"));
                    dExtension.addFunction(new DialPlanObject(
                            "ExecIf($[${ISMEMBER}=0]?AddQueueMember(${QUEUE_NAME},${MEMBER},0,,${CALLERID(num)}))"
                    ));
                    dExtension.addFunction(new DialPlanObject(
                            "ExecIf($[${ISMEMBER}=1]?RemoveQueueMember(${QUEUE_NAME},${MEMBER}))"
                    ));
                    dExtension.addFunction(new DialPlanObject(
                            "ExecIf($[${ISMEMBER}=0]?Playback(agent-loginok))"
                    ));
                    dExtension.addFunction(new DialPlanObject(
                            "ExecIf($[${ISMEMBER}=1]?Playback(agent-loggedoff))"
                    ));
                    dExtension.addFunction(new DialPlanObject("Hangup()"));
                    dp.addDialPlanObject(dExtension);
                }

            String pauseCode = q.getFeatureCodePauseUnpause();
            if (pauseCode == null || pauseCode.isBlank()) {
                pauseCode = "*46" + q.getId();
            } else {
                pauseCode = pauseCode.trim();
            }
            String pauseUniqueId = "sys-queue-" + q.getId() + "-pause";
            activeUniqueIds.add(pauseUniqueId);
            pauseCode = featureCodeRegistryService.syncSystemCode(
                    pauseUniqueId,
                    pauseCode,
                    "Queue " + q.getName() + " - Pause/Unpause (System)",
                    "PauseQueueMember/UnpauseQueueMember for queue " + q.getName()
                            + "\nGenerated internally by P-Line");
            // The flag combines both codes, so the queue is saved at most once even when both
            // changed.
            queueFeatureCodesChanged |= !pauseCode.equals(q.getFeatureCodePauseUnpause());
            q.setFeatureCodePauseUnpause(pauseCode);

            if (queueFeatureCodesChanged) {
                queuesRepository.save(q);
            }

                if (!pauseCode.isBlank()) {
                    DialPlanExtension dExtension = new DialPlanExtension(pauseCode);
                    dExtension.addFunction(new DialPlanObject(
                            "NoOp(Toggle Pause/Unpause for ${CALLERID(num)} - Queue " + q.getId() + ")"
                    ));
                    dExtension.addFunction(new DialPlanObject("Set(QUEUE_NAME=queue-" + q.getId() + ")"));
                    dExtension.addFunction(new DialPlanObject(
                            "Set(MEMBER=Local/queue-user-${CALLERID(num)}@pline-queue-users/n)"
                    ));
                    // QUEUE_MEMBER paused is 1 for a paused member, which jumps to the unpause
                    // label; otherwise execution falls into the pause label. Each branch ends in
                    // Hangup so the two branches never run one after the other.
                    dExtension.addFunction(new DialPlanObject(
                            "GotoIf($[${QUEUE_MEMBER(${QUEUE_NAME},paused,${MEMBER})}]?unpause:pause)"
                    ));
                    dExtension.addFunction(new DialPlanObject("pause", "PauseQueueMember(${QUEUE_NAME},${MEMBER})"));
                    dExtension.addFunction(new DialPlanObject("Playback(agent-loggedoff)"));
                    dExtension.addFunction(new DialPlanObject("Hangup()"));
                    dExtension.addFunction(new DialPlanObject("unpause", "UnpauseQueueMember(${QUEUE_NAME},${MEMBER})"));
                    dExtension.addFunction(new DialPlanObject("Playback(agent-loginok)"));
                    dExtension.addFunction(new DialPlanObject("Hangup()"));
                    dp.addDialPlanObject(dExtension);
                }
        });
        // Runs after the loop so the set is complete; registry codes with the "sys-queue-" prefix
        // whose ids were not produced, such as those of disabled queues or queues past the license
        // limit, are disabled.
        featureCodeRegistryService.disableMissingSystemCodes("sys-queue-", activeUniqueIds);
        this.plineTools.writeDialPlanFile("routings", "pline-feature-code-queue.conf", dp);
    }

    /**
     * Clears the live dynamic members without keeping their state, with the same
     * null-on-unreadable and throw-on-unparseable behavior.
     */
    public void clearDynamicMembers() {
        clearDynamicMembersAndCaptureState();
    }

    /**
     * Removes the dynamic members from every queue listed by Asterisk and records the paused
     * state of the members generated by P-Line, so they can be restored after regeneration.
     * Returns null when the queue list can't be read, and throws when it can't be parsed.
     */
    private Map<String, DynamicMemberState> clearDynamicMembersAndCaptureState() {
        String queueOutput = plineTools.execCoreCommandStringResult("queue show");
        if (queueOutput == null || queueOutput.isBlank()) {
            plineTools.plineLogger(
                    "Could not read current Asterisk queue members; leaving dynamic "
                            + "members untouched and deferring their synchronization."
            );
            return null;
        }

        Map<String, DynamicMemberState> previousStates = new HashMap<>();
        String currentQueue = null;
        boolean foundQueue = false;

        // \R splits on any line break, so both "\n" and "\r\n" output are handled.
        for (String line : queueOutput.split("\\R")) {
            Matcher header = QUEUE_HEADER_PATTERN.matcher(line.trim());
            if (header.matches()) {
                currentQueue = header.group(1);
                foundQueue = true;
                continue;
            }
            // Lines before the first header, and lines without "(dynamic)" such as static members
            // or waiting callers, are ignored.
            if (currentQueue == null || !line.contains("(dynamic)")) {
                continue;
            }

            // The interface is removed: a member added with a name shows it in the parentheses
            // after the name, as "101 (Local/queue-user-101@pline-queue-users/n from ...)";
            // otherwise it is the first whitespace-separated token of the trimmed line.
            Matcher namedMember = NAMED_MEMBER_PATTERN.matcher(line.trim());
            String member = namedMember.find() ? namedMember.group(1) : line.trim().split("\\s+", 2)[0];
            if (!SAFE_CLI_TOKEN.matcher(currentQueue).matches()
                    || !SAFE_CLI_TOKEN.matcher(member).matches()) {
                continue;
            }

            // The state key uses the generated interface found anywhere in the line rather than
            // the first token, which matches the key run() builds from the database.
            Matcher generatedMember = GENERATED_DYNAMIC_MEMBER_PATTERN.matcher(line);
            if (generatedMember.find()) {
                // The paused flag is read from a "(paused)" marker anywhere in the same line,
                // compared case-insensitively.
                boolean paused = line.toLowerCase(Locale.ROOT).contains("(paused)");
                previousStates.put(
                        dynamicMemberKey(currentQueue, generatedMember.group()),
                        new DynamicMemberState(paused)
                );
            }
            // Every dynamic member that passes the token check is removed, including ones this
            // code did not generate, but only generated members have their state recorded and can
            // be restored.
            plineTools.execCoreCommand("queue remove member " + member + " from " + currentQueue);
        }

        // Without any header, the output must be a plain "no queues" message, optionally followed
        // by "found" and a period or exclamation mark; removals only happen after a header, so
        // none have been issued when this throws.
        if (!foundQueue) {
            String normalizedOutput = queueOutput.trim().toLowerCase(Locale.ROOT);
            if (!normalizedOutput.matches("no queues(?: found)?[.!]?")) {
                throw new IllegalStateException(
                        "Asterisk returned an unreadable queue list; dynamic members were left untouched."
                );
            }
        }

        return previousStates;
    }

    /**
     * Each single quote becomes '"'"' which closes the quoted string, adds a double-quoted quote
     * and reopens it, so O'Brien becomes O'"'"'Brien and the shell sees O'Brien; a null value
     * becomes the literal text "null".
     */
    private static String singleQuotedShellText(String value) {
        if (value == null) return "null";
        return value.replace("'", "'\"'\"'");
    }

    /**
     * Builds the lowercased "queue|interface" key shared by the capture and restore steps, so CLI
     * output and database values match regardless of case.
     */
    private static String dynamicMemberKey(String queueName, String memberInterface) {
        return queueName.toLowerCase(Locale.ROOT)
                + "|"
                + memberInterface.toLowerCase(Locale.ROOT);
    }

    /**
     * Returns the file extension for the recording format, or null for a missing format or No,
     * which the route builder takes as no recording; Wave49 gives "wav49", so the files end in
     * ".wav49".
     */
    private static String getMonitorFormat(CallRecordFormats recordingFormat) {
        if (recordingFormat == null) return null;

        return switch (recordingFormat) {
            case GSM -> "gsm";
            case Wave -> "wav";
            case Wave49 -> "wav49";
            case No -> null;
        };
    }
}
