/*
 * Routes a call to an internal PJSIP extension over FastAGI, from lookup to the handling of the
 * dial result. It resolves the called SIP user by the request extension and the calling user from
 * the `pline_uid` channel variable. It then runs FlowMe subroutines and AstDB call forwarding,
 * enforces DND and both users' call access lists, and picks hold music and call recording. Next it
 * checks the device state, which can lead to a call-waiting prompt or a callback offer. Finally it
 * builds the Dial options, dials, and branches on `DIALSTATUS`. All repositories and services are
 * read from fields that must be set before `run` is called.
 */
package ir.melvizo.pline.coreController;

import ir.melvizo.pline.enums.CallAccessListType;
import ir.melvizo.pline.enums.CallRecordMode;
import ir.melvizo.pline.models.TblFlowMe;
import ir.melvizo.pline.models.callAccessList.TblCallAccessList;
import ir.melvizo.pline.models.callRecordSpy.TblCallRecordSpy;
import ir.melvizo.pline.models.ringingMusicOnHold.TblRingingMusicOnHold;
import ir.melvizo.pline.models.sipUsers.TblSipUser;
import ir.melvizo.pline.plineServer.AppSettingsService;
import ir.melvizo.pline.plineServer.FeatureCodeRegistryService;
import ir.melvizo.pline.plineServer.PlineTools;
import ir.melvizo.pline.plineServer.tools.GlobalTools;
import ir.melvizo.pline.repositories.CallRecordSpysRepository;
import ir.melvizo.pline.repositories.FlowMesRepository;
import ir.melvizo.pline.repositories.RingingMusicOnHoldsRepository;
import ir.melvizo.pline.repositories.SipUsersRepository;
import ir.melvizo.pline.repositories.callAccessList.CallAccessListMembersRepository;
import ir.melvizo.pline.repositories.callAccessList.CallAccessListsRepository;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import lombok.Setter;

import org.asteriskjava.fastagi.AgiChannel;
import org.asteriskjava.fastagi.AgiException;
import org.asteriskjava.fastagi.AgiRequest;

/**
 * Holds no per-call state: every value used for a call lives in locals of `run` or in channel
 * variables. The same instance can serve many calls once its setters have been called.
 */
public class InternalCall {

    @Setter
    private SipUsersRepository sipUsersRepository;
    @Setter
    private PlineTools plineTools;
    @Setter
    private RingingMusicOnHoldsRepository holdsRepository;
    @Setter
    private FlowMesRepository flowMesRepository;
    @Setter
    private CallRecordSpysRepository callRecordSpysRepository;
    @Setter
    private CallAccessListMembersRepository callAccessListMembersRepository;
    @Setter
    private CallAccessListsRepository callAccessListsRepository;
    @Setter
    private AppSettingsService appSettingsService;
    @Setter
    private FeatureCodeRegistryService featureCodeRegistryService;

    /**
     * Processes one call in fixed stages, and each rejection ends the AGI script early with
     * `return`. The stages in order are: user lookup, unconditional forwarding, DND, access lists,
     * media and recording setup, device-state checks, Dial, then status handling.
     */
    public void run(AgiRequest request, AgiChannel channel) throws AgiException {

        // Mutable because it is later prefixed with `PJSIP/` and extended with `&PJSIP/<n>` for
        // parallel extensions to become the Dial target.
        StringBuilder extension = new StringBuilder(request.getExtension());
        Optional<TblSipUser> sipUserOption = sipUsersRepository.findByName(extension.toString());
        // Name of the calling SIP user as carried on the channel. When it is empty, it is set to
        // the callee's uid further down before dialing.
        String plineUid = channel.getVariable("pline_uid");

        // An unknown extension is answered before Congestion is played, so the caller hears the
        // tone instead of an unanswered channel.
        if (sipUserOption.isEmpty()) {
            plineTools.plineLogger("SIP User " + extension + " not found.");
            channel.answer();
            channel.exec("Congestion", new String[]{"45"});
            return;
        }
        // The CDR is reset before the custom CDR fields below are written, so they belong to this
        // internal leg.
        channel.exec("ResetCDR");
        channel.answer();
        channel.setVariable("CDR(call_on_trunk)", "-");
        channel.setVariable("CDR(real_dst)", extension.toString());

        extension.insert(0, "PJSIP/");
        // These defaults feed the Dial options. `tT` lets either party transfer, `xX` allows
        // automixmonitor, and `r` gives ringing indication. `r` is replaced by `m(moh-<id>)` or an
        // empty string when the callee has a hold-music record.
        int timeoutDial = 45;
        String featureCodeTransfer = "tT";
        String featureCodeAllowRecord = "xX";
        String defaultOption = "";
        String dialMusic = "r";


        channel.exec("NoOp", new String[]{"Pline UID is: " + plineUid});
        TblSipUser destinationSipUser = sipUserOption.get();
        Optional<TblSipUser> sourceSipUser = sipUsersRepository.findByName(plineUid);
        Optional<TblFlowMe> flowMe = flowMesRepository.findBySipUser(destinationSipUser);

        // AstDB family `fwd` keyed by the callee's caller ID number holds the forward mode:
        // always, noanswer, busy or unavailable. The target number is in family `fwdnum`.
        String fwd = channel.databaseGet("fwd", destinationSipUser.getCallerIdNumber());
        // An "always" FlowMe rule takes precedence over AstDB "always" forwarding. After either
        // subroutine returns, processing continues with the steps below.
        if (flowMe.isPresent() && flowMe.get().isEnableAlways()) {
            channel.gosub("flowme-" + flowMe.get().getId(), "always", "1");
        } else if (fwd != null && fwd.equalsIgnoreCase("always")) {
            String fwdNum = channel.databaseGet("fwdnum", destinationSipUser.getCallerIdNumber());
            channel.gosub("sip-user-route-" + destinationSipUser.getCallerIdNumber(), fwdNum, "1");
        }

        if (flowMe.isPresent() && flowMe.get().isEnableOnBefore()) {
            channel.gosub("flowme-" + flowMe.get().getId(), "before", "1");
        }

        if (destinationSipUser.getParallels() != null && !destinationSipUser.getParallels().trim().isEmpty()) {
            // The regex splits on a comma or on the sequence "-, ". For example, parallels
            // "102,103" turns `PJSIP/101` into `PJSIP/101&PJSIP/102&PJSIP/103`.
            var parallels = destinationSipUser.getParallels().split(",|-, ");
            for (var p : parallels)
                extension.append("&PJSIP/").append(p);
        }

        // DND is checked before the access lists, so a DND callee returns Busy to every caller.
        if (destinationSipUser.isDnd()) {
            channel.verbose("User " + destinationSipUser.getId() + " Enable DND", 0);
            channel.exec("Busy", new String[]{"10"});
            return;
        } else
            timeoutDial = destinationSipUser.getRingTimeOut();

        // Access lists apply only when the caller resolves to a SIP user. Calls without a matching
        // `pline_uid` skip every list check.
        if (sourceSipUser.isPresent()) {
            TblSipUser source = sourceSipUser.get();
            Optional<TblCallAccessList> sourceAccessList = callAccessListsRepository.findBySipUser(source);
            if (sourceAccessList.isPresent() && sourceAccessList.get().isEnable()) {
                // Output blacklist: the caller owns the list and the callee is the member being
                // looked up.
                if (!callAccessListMembersRepository.findAllMember(source.getId(), destinationSipUser.getId(), CallAccessListType.OutputCallBlackList.mode).isEmpty()) {
                    channel.verbose("User " + destinationSipUser.getUid() + " is Output Call Black list", 0);
                    channel.exec("Congestion", new String[]{"10"});
                    return;
                } else {
                    // The output whitelist is enforced only when the caller's list has at least
                    // one whitelist entry. With a count of 0 every destination passes; with a
                    // count of 3, a callee outside those entries gets Congestion.
                    int whiteListCount = callAccessListMembersRepository.findAllMemberCal(sourceAccessList.get().getId(), CallAccessListType.OutputCallWhiteList.mode).size();
                    if (whiteListCount > 0 && callAccessListMembersRepository.findAllMember(source.getId(), destinationSipUser.getId(), CallAccessListType.OutputCallWhiteList.mode).isEmpty()) {
                        channel.verbose("User " + destinationSipUser.getUid() + " not is Output Call White list", 0);
                        channel.exec("Congestion", new String[]{"10"});
                        return;
                    }
                }
            }
            // The callee's input lists are checked next: the caller is matched as a member of the
            // callee's list.
            Optional<TblCallAccessList> destinationAccessList = callAccessListsRepository.findBySipUser(destinationSipUser);
            if (destinationAccessList.isPresent() && destinationAccessList.get().isEnable()) {
                if (!callAccessListMembersRepository.findAllMember(destinationSipUser.getId(), source.getId(), CallAccessListType.InputCallBlackList.mode).isEmpty()) {
                    channel.verbose("User " + destinationSipUser.getUid() + " is Input Call Black list", 0);
                    channel.exec("Congestion", new String[]{"10"});
                    return;
                } else {
                    // Loads all members and accepts only an enabled `InputCallWhiteList` entry of
                    // this list naming the caller. As in the output check, the whitelist is
                    // enforced only when the callee's list has at least one whitelist entry.
                    var allow = callAccessListMembersRepository.findAll().stream().anyMatch(member -> destinationAccessList.get().getId() == member.getCallAccessList().getId()
                            && member.isEnable()
                            && member.getSipUser().getId() == source.getId()
                            && member.getAccessListType() == CallAccessListType.InputCallWhiteList
                    );
                    if (allow == false && !callAccessListMembersRepository.findAllMemberCal(destinationAccessList.get().getId(), CallAccessListType.InputCallWhiteList.mode).isEmpty()) {
                        channel.verbose("User " + destinationSipUser.getUid() + " not is Input Call White list", 0);
                        channel.exec("Congestion", new String[]{"10"});
                        return;
                    }
                }
            }
        }

        Optional<TblRingingMusicOnHold> hold = holdsRepository.findBySipUser(destinationSipUser);

        if (hold.isPresent()) {
            // An empty or unset `from-inbound-route` marks a purely internal call and selects the
            // internal music. Any non-empty value selects the external music.
            String fromInboundRoute = channel.getVariable("from-inbound-route");

            if (fromInboundRoute == null || fromInboundRoute.isEmpty()) {
                // A missing music record yields an empty option, which also drops the default `r`
                // ringing indication.
                dialMusic = hold.get().getInternalMusic() != null ? "m(moh-" + hold.get().getInternalMusic().getId() + ")" : "";

            } else {
                dialMusic = hold.get().getExternalMusic() != null ? "m(moh-" + hold.get().getExternalMusic().getId() + ")" : "";

            }
        }

        String mixMonitorOption = "";
        // MixMonitor option `b` records only while the channel is bridged.
        if (appSettingsService.getAppSettings().isRecordWhileChannelBridged()) {
            mixMonitorOption = "b";
        }

        // `EPOCH` is in seconds and is converted to milliseconds for `Date`. The result is
        // formatted as year/month/day, giving one nested folder per day.
        Date callDate = new Date(TimeUnit.SECONDS.toMillis(Long.parseLong(channel.getVariable("EPOCH"))));
        DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
        String formattedDate = dateFormat.format(callDate);

        // The file is named after the AGI unique ID and placed under the runtime record path. The
        // directories below are created under `getCallRecordPath()`.
        String path = plineTools.getCallRecordRuntimePath() + formattedDate + "/" + request.getUniqueId() + ".wav";

        Optional<TblCallRecordSpy> calleeCallRecord = callRecordSpysRepository.findBySipUser(destinationSipUser);
        String tagCallInOfTrunk = channel.getVariable("from-inbound-route");
        channel.verbose("Tag Call In Of Trunk " + tagCallInOfTrunk, 0);
        // For the callee, internal-in recording applies only when `from-inbound-route` is null.
        // External-in recording applies only when it is non-null, even if it is empty.
        boolean recording = false;
        if (calleeCallRecord.isPresent()) {
            if (calleeCallRecord.get().getLocalIn() == CallRecordMode.Always && tagCallInOfTrunk == null) {
                // Creates the day folder when missing and makes it readable and writable for all
                // users, so the recording process can write into it.
                File record = new File(plineTools.getCallRecordPath() + formattedDate + "/");
                if (!record.isDirectory()) {
                    record.mkdirs();
                    plineTools.execLinuxCli("/usr/bin/chmod", new String[]{"ugo+rw", "-R", plineTools.getCallRecordPath() + formattedDate}, false);
                }
                // Flags the CDR so that the recording file is linked to this call.
                channel.setVariable("CDR(do_record_file)", "y");

                channel.verbose("Input Call Record Internal " + destinationSipUser.getCallerIdNumber(), 0);
                channel.exec("MixMonitor", new String[]{path, mixMonitorOption});
                recording = true;
            } else if (calleeCallRecord.get().getExternalIn() == CallRecordMode.Always && tagCallInOfTrunk != null) {
                File record = new File(plineTools.getCallRecordPath() + formattedDate + "/");
                if (!record.isDirectory()) {
                    record.mkdirs();
                    plineTools.execLinuxCli("/usr/bin/chmod", new String[]{"ugo+rw", "-R", plineTools.getCallRecordPath() + formattedDate}, false);
                }
                channel.setVariable("CDR(do_record_file)", "y");

                channel.verbose("Input Call Record External " + destinationSipUser.getCallerIdNumber(), 0);
                channel.exec("MixMonitor", new String[]{path, mixMonitorOption});
                recording = true;
            }
        }

        // Outgoing recording depends on the caller's own record-spy settings and uses the same
        // file path as the callee-side recording, so it starts only when the callee side has not.
        if (sourceSipUser.isPresent() && !recording) {
            Optional<TblCallRecordSpy> callerCallRecord = callRecordSpysRepository.findBySipUser(sourceSipUser.get());
            if (callerCallRecord.isPresent() && callerCallRecord.get().getLocalOut() == CallRecordMode.Always) {
                File record = new File(plineTools.getCallRecordPath() + formattedDate + "/");
                if (!record.isDirectory()) {
                    record.mkdirs();
                    plineTools.execLinuxCli("/usr/bin/chmod", new String[]{"ugo+rw", "-R", plineTools.getCallRecordPath() + formattedDate}, false);
                }
                channel.setVariable("CDR(do_record_file)", "y");
                channel.verbose("Output Call Record Internal " + sourceSipUser.get().getCallerIdNumber(), 0);
                channel.exec("MixMonitor", new String[]{path, mixMonitorOption});
            }
        }

        // Only the primary extension's state is checked; parallel extensions do not affect this
        // decision.
        String deviceState = channel.getVariable("DEVICE_STATE(PJSIP/" + request.getExtension() + ")");
        if (!deviceState.equalsIgnoreCase("UNAVAILABLE") && !deviceState.equalsIgnoreCase("INVALID")) {

            // A busy callee with call waiting enabled only gets the waiting prompt played. The
            // call then still goes on to Dial.
            if (deviceState.equalsIgnoreCase("INUSE") && destinationSipUser.isCallWaiting()) {
                channel.streamFile(GlobalTools.getBaseDir() + "/resource/call-waiting");
            } else if (!deviceState.equalsIgnoreCase("NOT_INUSE") && !destinationSipUser.isCallWaiting()) {
                if (flowMe.isPresent() && flowMe.get().isEnableOnBusy()) {
                    channel.gosub("flowme-" + flowMe.get().getId(), "busy", "1");
                } else {
                    //is Device state In Use
                    channel.verbose("Extension is busy and call waiting in off", 0);
                    if (sourceSipUser.isPresent() && destinationSipUser.isAllowCallBack()) {
                        var sourceExists = sipUsersRepository.findByName(request.getCallerIdNumber());
                        if (sourceExists.isPresent()) {
                            // The system callback code defaults to "7". A blank code disables the
                            // offer, and a code longer than one character is forced back to "7".
                            var callbackDigit = featureCodeRegistryService.getSystemCode("sys-callback", "7");
                            if (callbackDigit.isBlank()) {
                                channel.streamFile(GlobalTools.getBaseDir() + "/resource/call-waiting");
                            } else {
                                if (callbackDigit.length() != 1)
                                    callbackDigit = "7";

                                // `streamFile` returns the digit pressed during playback, or 0
                                // when none was pressed. In that case the caller gets another 5
                                // seconds to press it.
                                char digit = channel.streamFile(GlobalTools.getBaseDir() + "/resource/callback-call", callbackDigit);
                                if (digit == 0) {
                                    digit = channel.waitForDigit(5000);
                                }

                                // The spooled call file originates `Local/<caller uid>@p-caller`
                                // and waits up to 600 seconds for an answer. It then continues in
                                // context `p-callee` at this extension, with variable `r` set to
                                // the callee's PJSIP channel.
                                if (digit == callbackDigit.charAt(0)) {

                                    // call file picked up by Asterisk to call the caller back
                                    String outCall =
                                            "Channel: Local/" + sourceSipUser.get().getUid() + "@p-caller\n" +
                                                    "CallerID: " + request.getExtension() + "\n" +
                                                    "WaitTime: " + 10 * 60 + "\n" + "Context: p-callee\n" + "Extension: " + request.getExtension() + "\n" +
                                                    "Priority: " + 1 + "\n" +
                                                    "Set: " + "r" + "=" + "PJSIP/" + request.getExtension() + "\n";
                                    try {
                                        // Each call file gets a unique name under the spool's
                                        // `outgoing` folder. If the file cannot be opened, the
                                        // exception is ignored and the caller still hears dial
                                        // tone.
                                        try (PrintWriter writer = new PrintWriter(plineTools.getSpoolPath() + "/outgoing/" + GlobalTools.uniqueString() + ".txt")) {
                                            writer.print(outCall);
                                            writer.flush();
                                        }
                                    } catch (FileNotFoundException e) {
                                    }
                                    // Dial tone plays for up to 60 seconds. The script then
                                    // returns without dialing, because the callback replaces this
                                    // call.
                                    channel.exec("Playtones", new String[]{"dial"});
                                    channel.waitForDigit(60 * 1000);
                                    return;
                                } else {
                                    channel.streamFile(GlobalTools.getBaseDir() + "/resource/call-waiting");
                                }
                            }
                        }
                    }
                }
            }
        } else {
            // An UNAVAILABLE or INVALID device with a FlowMe unavailable rule runs that subroutine
            // and then still dials. Without the rule, the caller hears the unreachable prompt and
            // the call ends.
            if (flowMe.isPresent() && flowMe.get().isEnableOnUnAvailable()) {
                channel.gosub("flowme-" + flowMe.get().getId(), "unavailable", "1");
            } else {
                channel.streamFile(GlobalTools.getBaseDir() + "/resource/unreachable-user");
                return;
            }
        }

        if (plineUid == null || plineUid.trim().isEmpty()) {
            // Stores the callee as `pline_uid` when the channel has none yet.
            channel.setVariable("pline_uid", destinationSipUser.getUid());
        }

        // Example result: `tTxXr`, or `tTxXm(moh-3)` with hold music. A caller limit of 2 minutes
        // adds `L(120000)`, because the limit is converted from minutes to milliseconds.
        String options = featureCodeTransfer + featureCodeAllowRecord + defaultOption + dialMusic;
        if (sourceSipUser.isPresent()) {
            TblSipUser src = sourceSipUser.get();
            if (src.getCallLimitTime() > 0) {
                channel.setVariable("LIMIT_PLAYAUDIO_CALLER", "no");
                channel.setVariable("LIMIT_PLAYAUDIO_CALLEE", "no");
                options += "L(" + src.getCallLimitTime() * 60 * 1000 + ")";
            }
        }

        if (flowMe.isPresent() && flowMe.get().isEnableOnAfter()) {
            // Dial option `g` continues in the dialplan after the callee hangs up, which lets the
            // "after" subroutine run.
            options += "g";
        }

        var externalNumExists = sipUsersRepository.findByName(request.getCallerIdNumber());
        // A caller ID number that matches a SIP user counts as internal and follows the callee's
        // inbound hide flag. Any other number follows the outbound hide flag.
        if (externalNumExists.isPresent()) {  //callerid of internal call(hide number and name)
            if (destinationSipUser.isHideCallerIdInboundCalls()) {
                channel.setVariable("CALLERID(num)", "");
                channel.setVariable("CALLERID(name)", "");
            }
        } else if (destinationSipUser.isHideCallerIdOutboundCalls()) { //callerid of external call(hide number and name)
            channel.setVariable("CALLERID(num)", "");
            channel.setVariable("CALLERID(name)", "");
        }

        if (plineTools.getDialContacts()) {
            // The dial string is split on `&` or `|` and each PJSIP contact list is looked up. For
            // example, `PJSIP/101&PJSIP/102` becomes the contacts of 101 and 102 joined by `&`.
            // Extensions without contacts are skipped, so the target can end up empty.
            String[] items = extension.toString().split("[&|]");
            StringBuilder finalDial = new StringBuilder();
            for (String item : items) {
                String ext = item.replace("PJSIP/", "").trim();
                String contacts = channel.getVariable("PJSIP_DIAL_CONTACTS(" + ext + ")");
                if (contacts != null && !contacts.isEmpty()) {
                    finalDial.append(contacts).append("&");
                }
            }
            // Drops the trailing `&` left by the loop.
            if (finalDial.length() > 0)
                finalDial.setLength(finalDial.length() - 1);
            channel.dial(finalDial.toString(), timeoutDial, options);
        } else
            channel.dial(extension.toString(), timeoutDial, options);

        // Checking for `g` in the options is equivalent to the `isEnableOnAfter` check above,
        // since nothing else adds `g`.
        if (flowMe.isPresent() && options.contains("g")) {
            channel.gosub("flowme-" + flowMe.get().getId(), "after", "1");
        }

        String dialStatus = channel.getVariable("DIALSTATUS");
        // For each failure status, a FlowMe rule for that case wins first. Next comes AstDB
        // forwarding of the matching kind, then a default tone. Statuses not listed here need no
        // action.
        switch (dialStatus) {
            case "NOANSWER":
                if (flowMe.isPresent() && flowMe.get().isEnableOnNoAnswer()) {
                    channel.gosub("flowme-" + flowMe.get().getId(), "noanswer", "1");
                    break;
                }
                if (fwd != null && fwd.equalsIgnoreCase("noanswer")) {
                    String fwdNum = channel.databaseGet("fwdnum", destinationSipUser.getCallerIdNumber());
                    channel.gosub("sip-user-route-" + destinationSipUser.getCallerIdNumber(), fwdNum, "1");
                } else
                    channel.exec("NoOp", new String[]{"Call is NoAnswered"});
                break;
            case "ANSWER":
                channel.exec("NoOp", new String[]{"Call is Answered"});
                break;
            case "BUSY":
                if (flowMe.isPresent() && flowMe.get().isEnableOnBusy()) {
                    channel.gosub("flowme-" + flowMe.get().getId(), "busy", "1");
                    break;
                }
                if (fwd != null && fwd.equalsIgnoreCase("busy")) {
                    String fwdNum = channel.databaseGet("fwdnum", destinationSipUser.getCallerIdNumber());
                    channel.gosub("sip-user-route-" + destinationSipUser.getCallerIdNumber(), fwdNum, "1");
                } else {
                    channel.exec("NoOp", new String[]{"User is Busy"});
                    channel.exec("Busy", new String[]{"10"});
                }
                break;
            // Without a rule or forward, the caller gets Congestion, the unreachable prompt, then
            // Congestion again.
            case "CHANUNAVAIL":
                if (flowMe.isPresent() && flowMe.get().isEnableOnUnAvailable()) {
                    channel.gosub("flowme-" + flowMe.get().getId(), "unavailable", "1");
                    break;
                }
                if (fwd != null && fwd.equalsIgnoreCase("unavailable")) {
                    String fwdNum = channel.databaseGet("fwdnum", destinationSipUser.getCallerIdNumber());
                    channel.gosub("sip-user-route-" + destinationSipUser.getCallerIdNumber(), fwdNum, "1");
                    break;
                } else {
                    channel.exec("Congestion", new String[]{"20"});
                    channel.streamFile(GlobalTools.getBaseDir() + "/resource/unreachable-user");
                    channel.exec("NoOp", new String[]{"User is Unavailable"});
                    channel.exec("Congestion", new String[]{"10"});
                }
                break;
            case "CONGESTION":
            case "DONTCALL":
                channel.exec("Congestion", new String[]{"10"});
                break;
            case "CANCEL":
                channel.exec("NoOp", new String[]{"Call is cancelled"});
                break;
            // The log message joins the dial string, the timeout and the options, so the arguments
            // passed to Dial can be inspected.
            case "TORTURE":
                plineTools.plineLogger("Privacy mode, callee chose to send caller to torture menu: " +
                        extension + "," + timeoutDial + options);
                channel.exec("Congestion", new String[]{"10"});
                break;
            case "INVALIDARGS":
                plineTools.plineLogger("Error parsing Dial command arguments: " +
                        extension + "," + timeoutDial + options);
                channel.exec("Congestion", new String[]{"10"});
                break;
        }

    }
}
