package ir.melvizo.pline.coreController;

import ir.melvizo.pline.enums.CallRecordMode;
import ir.melvizo.pline.enums.SipTrunkMode;
import ir.melvizo.pline.models.callRecordSpy.TblCallRecordSpy;
import ir.melvizo.pline.models.outbounRoutes.TblOutboundRouteTrunk;
import ir.melvizo.pline.models.sipUsers.TblSipUser;
import ir.melvizo.pline.plineServer.AppSettingsService;
import ir.melvizo.pline.plineServer.PlineTools;
import ir.melvizo.pline.plineServer.tools.GlobalTools;
import ir.melvizo.pline.repositories.CallRecordSpysRepository;
import ir.melvizo.pline.repositories.SipUsersRepository;
import ir.melvizo.pline.repositories.outboundRoutes.OutboundRouteTrunksRepository;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import lombok.Generated;

import org.asteriskjava.fastagi.AgiChannel;
import org.asteriskjava.fastagi.AgiException;
import org.asteriskjava.fastagi.AgiRequest;

public class ExternalCall {
    private OutboundRouteTrunksRepository outboundRouteTrunksRepository;
    private SipUsersRepository sipUsersRepository;
    private PlineTools plineTools;
    private CallRecordSpysRepository callRecordSpysRepository;
    private AppSettingsService appSettingsService;

    public void run(AgiRequest request, AgiChannel channel) throws AgiException {
        String routeId = channel.getVariable("route");
        List<TblOutboundRouteTrunk> configuredTrunks = outboundRouteTrunksRepository.findAllByOutboundRouteIdAndEnable(Long.parseLong(routeId), true);
        List<TblOutboundRouteTrunk> trunks = configuredTrunks
                .stream()
                .filter(t -> t != null && t.getSipTrunk() != null)
                .toList();

        channel.answer();
        if (trunks.size() != configuredTrunks.size()) {
            plineTools.plineLogger(
                    "Outbound route {} contains {} enabled trunk assignment(s) without a SIP trunk; skipping them",
                    routeId,
                    configuredTrunks.size() - trunks.size()
            );
        }
        if (trunks.isEmpty()) {
            channel.exec("NoOP", new String[]{"In route Id " + routeId + " no valid SIP trunk found"});
            channel.exec("Congestion", new String[]{"45"});
            channel.hangup();
            return;
        }
        channel.exec("ResetCDR");
        channel.setVariable("CDR(direction_call)", "out");

        String realNum = channel.getVariable("realNum");
        String finalNumber = channel.getVariable("finalNumber");
        channel.setVariable("CDR(real_dst)", realNum);
        String lastCallStatus = "un-know";
        // One recorder serves every trunk tried for this call.
        boolean recording = false;
        for (TblOutboundRouteTrunk t : trunks) {
            String options = "TtXx";
            if (t.getDuration() > 0) {
                channel.setVariable("LIMIT_PLAYAUDIO_CALLER", "yes");
                channel.setVariable("LIMIT_PLAYAUDIO_CALLEE", "yes");
                channel.setVariable("LIMIT_TIMEOUT_FILE", "beep");
                channel.setVariable("LIMIT_CONNECT_FILE", "beep");
                channel.setVariable("LIMIT_WARNING_FILE", "beep");
                // call limit in ms, first warning 15 seconds before the end, repeated every 5 seconds
                options += "L(" + (t.getDuration() * 60 * 1000) + ":15000:5000)";
            }
            String trunkTarget = t.getSipTrunk().getRegisterMode() == SipTrunkMode.NoRegister ? "trunk" + t.getSipTrunk().getId() : t.getSipTrunk().getUsername();
            channel.setVariable("CDR(call_on_trunk)", t.getSipTrunk().getName());
            channel.setVariable("GROUP()", trunkTarget);
            String cntCall = channel.getVariable("GROUP_COUNT(" + trunkTarget + ")");
            if (t.getSipTrunk().getMaxCalls() > 0 && Integer.parseInt(cntCall) > t.getSipTrunk().getMaxCalls()) {
                continue;
            }
            Optional<TblSipUser> optionSipUser = sipUsersRepository.findByName(channel.getVariable("pline_uid"));
            if (optionSipUser.isPresent()) {
                channel.setVariable("fromuser", "");
                TblSipUser sipUser = optionSipUser.get();
                String callerIdNum = sipUser.getOutboundCallerIdNumber()
                        .replace(" ", "")
                        .replace("[name]", sipUser.getCallerIdName().replace(" ", "").trim())
                        .replace("[number]", sipUser.getCallerIdNumber().replace(" ", "").trim())
                        .replace("[uid]", channel.getVariable("pline_uid").replace(" ", "").trim());
                if (callerIdNum.trim().isEmpty()) callerIdNum = sipUser.getCallerIdNumber();
                channel.setVariable("CALLERID(num)", callerIdNum);

                String callerIdName = sipUser.getOutboundCallerIdName()
                        .replace(" ", "")
                        .replace("[name]", sipUser.getCallerIdName().replace(" ", "").trim())
                        .replace("[number]", sipUser.getCallerIdNumber().replace(" ", "").trim())
                        .replace("[uid]", channel.getVariable("pline_uid").replace(" ", "").trim());
                if (callerIdName.trim().isEmpty()) callerIdName = sipUser.getCallerIdName();
                channel.setVariable("CALLERID(name)", callerIdName);

            }
            String mixMonitorOption = "";
            if (appSettingsService.getAppSettings().isRecordWhileChannelBridged())
                mixMonitorOption = "b";
            if (optionSipUser.isPresent()) {
                Date callDate = new Date(TimeUnit.SECONDS.toMillis(Long.parseLong(channel.getVariable("EPOCH"))));
                DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
                String formattedDate = dateFormat.format(callDate);
                String path = plineTools.getCallRecordRuntimePath() + formattedDate + "/" + request.getUniqueId() + ".wav";
                TblSipUser sipUser = optionSipUser.get();
                Optional<TblCallRecordSpy> callerCallRecord = callRecordSpysRepository.findBySipUser(sipUser);
                if (!recording && callerCallRecord.isPresent() && callerCallRecord.get().getExternalOut() == CallRecordMode.Always) {
                    File record = new File(plineTools.getCallRecordPath() + formattedDate + "/");
                    if (!record.isDirectory()) {
                        record.mkdirs();
                        plineTools.execLinuxCli("/usr/bin/chmod", new String[]{"ugo+rw", "-R", plineTools.getCallRecordPath() + formattedDate}, false);
                    }
                    channel.setVariable("CDR(do_record_file)", "y");
                    channel.verbose("Output Call Record External " + sipUser.getCallerIdNumber(), 0);
                    channel.exec("MixMonitor", path, mixMonitorOption);
                    recording = true;
                }
            }

            channel.dial("PJSIP/" + finalNumber + "@" + trunkTarget, 45, options);
            String dialStatus = channel.getVariable("DIALSTATUS");
            lastCallStatus = dialStatus;
            switch (dialStatus) {
                case "CANCEL", "BUSY" -> {
                    channel.exec("Busy", new String[]{"45"});
                }
                case "NOANSWER" -> {
                    channel.verbose("NOANSWER", 1);
                }
                case "CHANUNAVAIL", "CONGESTION" -> {
                    channel.verbose("Go To Next Trunk ...", 1);
                    continue;
                }
                default -> {
                }
            }
            break;
        }
        // play a hint if the last attempt failed for routing or channel reasons
        if (lastCallStatus.equalsIgnoreCase("CONGESTION"))
            channel.streamFile(GlobalTools.getBaseDir() + "/resource/error-routing.wav");
        else if (lastCallStatus.equalsIgnoreCase("CHANUNAVAIL"))
            channel.streamFile(GlobalTools.getBaseDir() + "/resource/all-channels-unavailable.wav");
        try {
            channel.hangup();
        } catch (Exception ex) {
            // channel may already be disconnected
        }
    }

    @Generated
    public void setOutboundRouteTrunksRepository(final OutboundRouteTrunksRepository outboundRouteTrunksRepository) {
        this.outboundRouteTrunksRepository = outboundRouteTrunksRepository;
    }

    @Generated
    public void setSipUsersRepository(final SipUsersRepository sipUsersRepository) {
        this.sipUsersRepository = sipUsersRepository;
    }

    @Generated
    public void setPlineTools(final PlineTools plineTools) {
        this.plineTools = plineTools;
    }

    @Generated
    public void setCallRecordSpysRepository(final CallRecordSpysRepository callRecordSpysRepository) {
        this.callRecordSpysRepository = callRecordSpysRepository;
    }

    @Generated
    public void setAppSettingsService(final AppSettingsService appSettingsService) {
        this.appSettingsService = appSettingsService;
    }
}
