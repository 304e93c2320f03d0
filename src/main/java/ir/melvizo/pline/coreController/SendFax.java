/*
 * Sends a queued fax over an AGI channel and settles its status when the call ends. The sending
 * path runs when the channel variable uid holds an existing fax record id. It writes the stored
 * PDF bytes to the send-queue folder, converts them to a TIFF with Ghostscript, sets fax options
 * from the first enabled setting and runs SendFax. A later invocation carrying hangup_request
 * reads the final status. It then marks the record Sent, or requeues it with a retry delay until
 * the retry limit is passed.
 */
package ir.melvizo.pline.coreController;

import ir.melvizo.pline.enums.fax.FaxStatus;
import ir.melvizo.pline.models.fax.TblFax;
import ir.melvizo.pline.models.fax.TblFaxSetting;
import ir.melvizo.pline.plineServer.PlineTools;
import ir.melvizo.pline.plineServer.tools.GlobalTools;
import ir.melvizo.pline.repositories.fax.FaxSettingsRepository;
import ir.melvizo.pline.repositories.fax.FaxesRepository;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import lombok.Setter;

import org.asteriskjava.fastagi.AgiChannel;
import org.asteriskjava.fastagi.AgiException;
import org.asteriskjava.fastagi.AgiRequest;

@Setter
public class SendFax {
    private PlineTools plineTools;
    private FaxSettingsRepository faxSettingsRepository;
    private FaxesRepository faxesRepository;


    /**
     * The presence of hangup_request alone selects the completion path.
     */
    public void run(AgiRequest request, AgiChannel channel) throws AgiException {
        if (request.getParameterMap().containsKey("hangup_request")) {
            runWhenHangup(request, channel);
        } else {
            runSendFax(request, channel);
        }
    }


    public void runSendFax(AgiRequest request, AgiChannel channel) throws AgiException {
        TblFaxSetting faxSetting;
        List<TblFaxSetting> list = faxSettingsRepository.findAll().stream().filter(TblFaxSetting::isEnabled).toList();
        if (!list.isEmpty()) {
            faxSetting = list.get(0);
        } else {
            faxSetting = new TblFaxSetting();
        }
        // Both a missing channel variable and an unparseable value leave faxId at 0 for the
        // lookup.
        long faxId = 0;
        try {
            faxId = Long.parseLong(channel.getVariable("uid"));
        } catch (NumberFormatException | AgiException ignored) {
        }
        Optional<TblFax> faxOptional = faxesRepository.findById(faxId);
        if (faxOptional.isEmpty()) {
            channel.verbose("No fax found with id " + faxId, 1);
            channel.hangup();
            return;
        }
        TblFax fax = faxOptional.get();
        // Saved before the slow conversion and transmission, so the stored record already shows
        // Sending.
        fax.setStatus(FaxStatus.Sending);
        faxesRepository.save(fax);
        channel.setVariable("FAXOPT(ecm)", faxSetting.isEcm() ? "yes" : "no");
        channel.setVariable("FAXOPT(maxrate)", String.valueOf(faxSetting.getMaxRate()));
        channel.setVariable("FAXOPT(minrate)", String.valueOf(faxSetting.getMinRate()));
        channel.setVariable("FAXOPT(t38timeout)", String.valueOf(faxSetting.getT38timeout()));
        channel.setVariable("FAXOPT(headerinfo)", "P-Line VoIP Server");
        channel.setVariable("FAXOPT(localstationid)", fax.getCallerIdNumber());
        StringBuilder modem = new StringBuilder();
        for (String m : faxSetting.getModems())
            modem.append(m).append(",");

        channel.setVariable("FAXOPT(modems)", modem.isEmpty() ? "v17,v27,v29" : modem.substring(0, modem.length() - 1));

        // Both file names share this value, so the PDF and the TIFF always come in pairs.
        String fileId = GlobalTools.getHostUUID();

        String filePdf = plineTools.getFaxDir() + "/fax/send-queue/fax-" + fileId + ".pdf";
        String fileTif = plineTools.getFaxDir() + "/fax/send-queue/fax-" + fileId + ".tif";

        GlobalTools.createFolderIfNotExist(plineTools.getFaxDir() + "/fax/send-queue");

        // The fax tree is re-owned before writing, so Asterisk reaches the files as their owner; other
        // local users get no access to it.
        plineTools.execLinuxCli("/usr/bin/chown", new String[]{"asterisk:root", "-R", plineTools.getFaxDir() + "/fax"}, false);
        plineTools.execLinuxCli("/usr/bin/chmod", new String[]{"u=rwX,g=rwX,o=", "-R", plineTools.getFaxDir() + "/fax"}, false);

        File outputFile = new File(filePdf);
        // The PDF bytes are written from the record into the queue folder. Any exception in
        // writing, converting or the checks below lands in the catch block and ends the AGI script
        // before SendFax runs.
        try (FileOutputStream outputStream = new FileOutputStream(outputFile);) {
            fax.setStatus(FaxStatus.Sending);
            outputStream.write(fax.getFiles());
            // Ghostscript renders the PDF as a Group 4 fax TIFF on letter-size paper. Its output
            // text is returned because of the true flag.
            String result = plineTools.execLinuxCli("/usr/bin/gs", new String[]{"-q", "-dNOPAUSE", "-dBATCH", "-sDEVICE=tiffg4", "-sPAPERSIZE=letter", "-sOutputFile=" + fileTif, filePdf}, true);
            plineTools.execLinuxCli("/usr/bin/chmod", new String[]{"ugo+r", fileTif}, false);
            // Empty Ghostscript output counts as success; any output is treated as a failed
            // conversion.
            if (result.isEmpty()) {
                // The temporary PDF is only scheduled for removal when the JVM exits, so it stays
                // on disk while the application runs.
                new File(filePdf).deleteOnExit();
            } else {
                throw new Exception();
            }
        } catch (Exception ignored) {
            fax.setStatus(FaxStatus.FailSend);
            channel.verbose("Error in convert file fax with id " + faxId, 1);
            return;
        }


        // The TIFF was written under the fax dir, but the SendFax application is given the same
        // relative path under the runtime dir.
        String faxRuntimeFileTif = plineTools.getFaxRuntimeDir() + "/fax/send-queue/fax-" + fileId + ".tif";

        channel.exec("SendFax", new String[]{faxRuntimeFileTif, "dfz"});

        // SendFax reports its outcome in FAXSTATUS. A missing value is treated the same as FAILED.
        String faxStatus = channel.getVariable("FAXSTATUS");
        if (faxStatus == null || faxStatus.equalsIgnoreCase("FAILED")) {
            fax.setStatus(FaxStatus.FailSend);
        } else {
            fax.setStatus(FaxStatus.Sent);
        }
    }

    /**
     * Completion step: needs id and status parameters, and hangs up the channel after saving.
     */
    public void runWhenHangup(AgiRequest request, AgiChannel channel) throws AgiException {
        Map<String, String[]> params = request.getParameterMap();
        long faxId = 0;
        try {
            String id = params.get("id")[0];
            faxId = Long.parseLong(id);
        } catch (NumberFormatException ignored) {
        }
        Optional<TblFax> faxOptional = faxesRepository.findById(faxId);
        if (faxOptional.isEmpty()) {
            channel.verbose("No fax found with id " + faxId, 1);
            channel.hangup();
            return;
        }
        TblFax fax = faxOptional.get();

        // Only the exact text SUCCESS counts as sent; every other status goes to the retry logic.
        if (params.get("status")[0].equals("SUCCESS")) {
            fax.setStatus(FaxStatus.Sent);
        } else {
            // Schedule the next attempt after the configured delay
            fax.setLastUpdate(new Timestamp(System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(fax.getNextTimeTrySend())));
            // Example: with maxTrySend 3, a failure at trySend 3 is requeued with trySend 4; the
            // next failure, 4 > 3, sets FailSend. The delay is applied in both cases, so
            // nextTimeTrySend 5 stores now plus 300000 ms.
            if (fax.getTrySend() > fax.getMaxTrySend()) {
                fax.setStatus(FaxStatus.FailSend);
            } else {
                fax.setStatus(FaxStatus.InQueueSend);
                fax.setTrySend(fax.getTrySend() + 1);
            }
        }
        faxesRepository.save(fax);
        channel.hangup();
    }

}
