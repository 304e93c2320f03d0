/*
 * Handles inbound fax calls in two AGI invocations that share a fax record. The first invocation
 * answers the call, applies fax options from the first enabled setting, and saves a new record
 * with status Receiving. It then passes the record id and a random file name to the channel as uid
 * and file, and starts ReceiveFAX. The second invocation carries a file parameter; it converts the
 * received TIFF to PDF, stores the bytes on the record and sets the final status. Both paths use
 * the same fax directory layout under the receive folder.
 */
package ir.melvizo.pline.coreController;

import ir.melvizo.pline.enums.fax.FaxStatus;
import ir.melvizo.pline.enums.fax.FaxType;
import ir.melvizo.pline.models.TblSipTrunk;
import ir.melvizo.pline.models.fax.TblFax;
import ir.melvizo.pline.models.fax.TblFaxSetting;
import ir.melvizo.pline.models.fax.TrunkField;
import ir.melvizo.pline.plineServer.PlineTools;
import ir.melvizo.pline.plineServer.tools.GlobalTools;
import ir.melvizo.pline.repositories.SipTrunksRepository;
import ir.melvizo.pline.repositories.fax.FaxSettingsRepository;
import ir.melvizo.pline.repositories.fax.FaxesRepository;

import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.Setter;

import org.asteriskjava.fastagi.AgiChannel;
import org.asteriskjava.fastagi.AgiException;
import org.asteriskjava.fastagi.AgiRequest;

@Setter
public class ReceiveFax {
    private PlineTools plineTools;
    private FaxSettingsRepository faxSettingsRepository;
    private FaxesRepository faxesRepository;
    private SipTrunksRepository sipTrunksRepository;


    /**
     * The presence of a file parameter alone selects the completion path; any request without it
     * starts a new reception.
     */
    public void run(AgiRequest request, AgiChannel channel) throws AgiException {
        if (request.getParameterMap().containsKey("file")) {
            runWhenHangup(request, channel);
        } else {
            runReceive(request, channel);
        }
    }


    /**
     * Completion step. It runs only when the request carries a file parameter, and it needs id and
     * status parameters as well.
     */
    public void runWhenHangup(AgiRequest request, AgiChannel channel) throws AgiException {
        Map<String, String[]> params = request.getParameterMap();
        // An id that does not parse leaves faxId at 0, and the lookup below then runs with 0.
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

        // Any status other than the exact text SUCCESS marks the record FailReceive and skips
        // every file step.
        if (params.get("status")[0].equals("SUCCESS")) {
            String file = params.get("file")[0];
            // The file parameter is embedded in both paths, so each built path is checked against
            // this directory before any command touches it.
            String receiveDir = plineTools.getFaxDir() + "/fax/receive";
            String filePdf = plineTools.getFaxDir() + "/fax/receive/fax-" + file + ".pdf";
            String fileTif = plineTools.getFaxDir() + "/fax/receive/fax-" + file + ".tif";
            // Example: with file "x/../../../etc/y", the PDF path normalizes from
            // .../fax/receive/fax-x/../../../etc/y.pdf to a path outside receive, so the check
            // fails and the fax is marked FailReceive.
            if (isInsideDir(receiveDir, filePdf) && isInsideDir(receiveDir, fileTif)) {
                // Ownership and mode are reset on the whole fax tree before conversion so the
                // files written by the call can be read and replaced.
                plineTools.execLinuxCli("/usr/bin/chown", new String[]{"asterisk:root", "-R", plineTools.getFaxDir() + "/fax"}, false);
                plineTools.execLinuxCli("/usr/bin/chmod", new String[]{"u=rwX,g=rwX,o=", "-R", plineTools.getFaxDir() + "/fax"}, false);
                // The true flag makes the call return the command output. Empty output is taken as
                // a successful conversion.
                String result = plineTools.execLinuxCli("/usr/bin/tiff2pdf", new String[]{"-o", filePdf, fileTif}, true);
                if (result.isEmpty()) {
                    try {
                        // The PDF bytes are stored on the record itself, so the saved record holds
                        // the document rather than a path.
                        fax.setFiles(Files.readAllBytes(Paths.get(filePdf)));
                        fax.setStatus(FaxStatus.Receive);
                    } catch (Exception ignored) {
                        fax.setStatus(FaxStatus.FailReceive);
                    }
                } else {
                    fax.setStatus(FaxStatus.FailReceive);
                }
            } else {
                fax.setStatus(FaxStatus.FailReceive);
            }
        } else {
            fax.setStatus(FaxStatus.FailReceive);
        }
        faxesRepository.save(fax);
        channel.hangup();
    }

    /**
     * Compares normalized absolute paths, so relative parts and dot segments are resolved before
     * the prefix test. A path that cannot be parsed counts as outside.
     */
    private static boolean isInsideDir(String dir, String file) {
        try {
            Path base = Paths.get(dir).toAbsolutePath().normalize();
            Path target = Paths.get(file).toAbsolutePath().normalize();
            // The directory itself is rejected; only entries below it pass.
            return target.startsWith(base) && !target.equals(base);
        } catch (InvalidPathException e) {
            return false;
        }
    }


    /**
     * Starting step: answers the call, sets fax options, records the reception and hands the
     * channel to ReceiveFAX.
     */
    public void runReceive(AgiRequest request, AgiChannel channel) throws AgiException {
        channel.answer();
        TblFaxSetting faxSetting;
        // Only the first enabled setting is used. With none enabled, a fresh TblFaxSetting
        // supplies its default values.
        List<TblFaxSetting> list = faxSettingsRepository.findAll().stream().filter(TblFaxSetting::isEnabled).toList();
        if (!list.isEmpty()) {
            faxSetting = list.get(0);
        } else {
            faxSetting = new TblFaxSetting();
        }

        String callerIdNum = request.getCallerIdNumber();
        String callerIdName = request.getCallerIdName();

        // These FAXOPT variables must be set before ReceiveFAX runs, because the application reads
        // them when the fax session starts.
        channel.setVariable("FAXOPT(ecm)", faxSetting.isEcm() ? "yes" : "no");
        channel.setVariable("FAXOPT(maxrate)", String.valueOf(faxSetting.getMaxRate()));
        channel.setVariable("FAXOPT(minrate)", String.valueOf(faxSetting.getMinRate()));
        channel.setVariable("FAXOPT(t38timeout)", String.valueOf(faxSetting.getT38timeout()));
        channel.setVariable("FAXOPT(headerinfo)", "P-Line VoIP Server");
        channel.setVariable("FAXOPT(localstationid)", callerIdNum);

        StringBuilder modem = new StringBuilder();
        for (String m : faxSetting.getModems())
            modem.append(m).append(",");

        // Example: modems ["v17","v29"] build "v17,v29,", and the trailing comma is cut to give
        // "v17,v29". An empty list falls back to "v17,v27,v29".
        channel.setVariable("FAXOPT(modems)", modem.isEmpty() ? "v17,v27,v29" : modem.substring(0, modem.length() - 1));

        String rnd = GlobalTools.getRandomString();

        // The same relative path is built under two roots. Asterisk writes to the runtime-dir
        // path, and the completion step later reads from the fax-dir path using the random name.
        String fileTif = plineTools.getFaxDir() + "/fax/receive/fax-" + rnd + ".tif";
        String faxRuntimeFileTif = plineTools.getFaxRuntimeDir() + "/fax/receive/fax-" + rnd + ".tif";

        // Only the fax-dir folder is created here.
        GlobalTools.createFolderIfNotExist(plineTools.getFaxDir() + "/fax/receive");

        TblFax fax = new TblFax();
        fax.setType(FaxType.Receive);
        fax.setFileName(rnd + ".pdf");
        // The dialed number becomes the destination shown for the received fax.
        fax.setDest(request.getDnid());
        // Channel names look like "SIP/<peer>-<id>"; take the peer part
        String ch = request.getChannel();
        // Example: "SIP/trunk1-0000002a" yields "trunk1". The name must contain both '/' and '-',
        // with the dash after the slash.
        ch = ch.substring(ch.indexOf('/') + 1, ch.indexOf('-'));
        Optional<TblSipTrunk> trunk = sipTrunksRepository.findByUsername(ch);
        if (trunk.isPresent()) {
            TrunkField field = new TrunkField();
            field.setId(trunk.get().getId());
            field.setName(trunk.get().getName());
            List<TrunkField> trunkFields = new ArrayList<>();
            trunkFields.add(field);
            fax.setTrunks(trunkFields);
        } else {
            // Second attempt with a trunk prefix, so a peer named "5" also matches a trunk whose
            // username is "trunk5". If neither matches, the record keeps no trunk.
            trunk = sipTrunksRepository.findByUsername("trunk" + ch);
            if (trunk.isPresent()) {
                TrunkField field = new TrunkField();
                field.setId(trunk.get().getId());
                field.setName(trunk.get().getName());
                List<TrunkField> trunkFields = new ArrayList<>();
                trunkFields.add(field);
                fax.setTrunks(trunkFields);
            }
        }
        fax.setCallerIdNumber(callerIdNum);
        // An empty or missing caller name falls back to the caller number.
        if (callerIdName != null && !callerIdName.isEmpty()) {
            fax.setCallerIdName(callerIdName);
        } else {
            fax.setCallerIdName(callerIdNum);
        }
        fax.setStatus(FaxStatus.Receiving);
        fax.setFiles(new byte[0]);
        // Saved before ReceiveFAX so the record has a generated id to hand back through the
        // channel.
        faxesRepository.save(fax);

        // These variables carry the record id and the file name to the completion step.
        channel.setVariable("uid", fax.getId().toString());
        channel.setVariable("file", rnd);

        channel.exec("ReceiveFAX", new String[]{faxRuntimeFileTif, "dfs"});
    }

}
