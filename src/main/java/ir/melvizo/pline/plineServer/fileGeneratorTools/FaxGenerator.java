/*
 * Writes the fax setup for the telephony server. faxSetting writes res_fax.conf from the first
 * enabled fax setting within the license limit, and falls back to a new empty TblFaxSetting when
 * there is none. run calls faxSetting first and then writes fax.conf under modules, with a
 * send-fax and a receive-fax context. In each context the s extension hands the call to an AGI
 * script on local port 6377, and the h extension reports the fax outcome to the same script after
 * hangup.
 */
package ir.melvizo.pline.plineServer.fileGeneratorTools;

import ir.melvizo.pline.models.fax.TblFaxSetting;
import ir.melvizo.pline.plineServer.LicenseService;
import ir.melvizo.pline.plineServer.PlineTools;
import ir.melvizo.pline.plineServer.tools.dialPlan.DialPlanConfiguration;
import ir.melvizo.pline.plineServer.tools.dialPlan.DialPlanExtension;
import ir.melvizo.pline.plineServer.tools.dialPlan.DialPlanObject;
import ir.melvizo.pline.plineServer.tools.infoFile.InfoConfiguration;
import ir.melvizo.pline.repositories.fax.FaxSettingsRepository;

import jakarta.servlet.http.HttpSession;

import java.util.ArrayList;
import java.util.List;

import lombok.Setter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class FaxGenerator {

    private final PlineTools plineTools;

    private final FaxSettingsRepository faxSettingsRepository;

    @Setter(onMethod_ = @Autowired)
    private LicenseService licenseService;

    public FaxGenerator(PlineTools plineTools, HttpSession httpSession, FaxSettingsRepository faxSettingsRepository) {
        this.plineTools = plineTools;

        this.faxSettingsRepository = faxSettingsRepository;

    }


    private void faxSetting() {
        InfoConfiguration ic = new InfoConfiguration("general");
        TblFaxSetting fax;
        // The limit is applied after the enabled filter, but only the first entry is ever used. A
        // limit of 0 leaves the list empty, so the default object supplies every value.
        List<TblFaxSetting> list= faxSettingsRepository.findAll().stream().filter(TblFaxSetting::isEnabled).limit(licenseService.generationLimit("fax")).toList();
        if (!list.isEmpty())
            fax = list.get(0);
        else
            fax = new TblFaxSetting();
        ic.setBanner(true);
        ic.addElement("maxrate",fax.getMaxRate());
        ic.addElement("minrate",fax.getMinRate());
        ic.addElement("statusevents",fax.isStatusEvents());
        StringBuilder modem = new StringBuilder();
        // Each modem is followed by a comma and the last comma is removed below. For example,
        // ["v17","v34"] becomes "v17,v34,", which is then written as "v17,v34".
        for (String m :fax.getModems())
            modem.append(m).append(",");
        // When no modems are set, the fixed list v17,v27,v29 is written.
        ic.addElement("modems",modem.isEmpty()?"v17,v27,v29":modem.substring(0,modem.length()-1));
        ic.addElement("ecm",fax.isEcm());
        ic.addElement("t38timeout",fax.getT38timeout());
        plineTools.writeInfoFile("","res_fax.conf",ic);
    }


    public void run() {
        faxSetting();
        List<DialPlanConfiguration> list = new ArrayList<>();
        //Send FAX Context
        DialPlanConfiguration send = new DialPlanConfiguration("send-fax");
        DialPlanExtension sFax = new DialPlanExtension("s");
        sFax.addFunction(new DialPlanObject("NoOp(Send FAX ${FileName})"));
        sFax.addFunction(new DialPlanObject("Agi(agi://127.0.0.1:" + plineTools.getAgiPlinePort() + "/send-fax.pline)"));
        sFax.addFunction(new DialPlanObject("Hangup()"));
        send.addDialPlanObject(sFax);
        DialPlanExtension hangup = new DialPlanExtension("h");
        // The h extension runs once the call has ended, passing the unique call id, FAXSTATUS and
        // the uid variable so that the AGI script can record the result of the send.
        hangup.addFunction(new DialPlanObject("Agi(agi://127.0.0.1:" + plineTools.getAgiPlinePort() + "/send-fax.pline?hangup_request=${UNIQUEID}&&status=${FAXSTATUS}&id=${uid})"));
        hangup.addFunction(new DialPlanObject("Hangup()"));
        send.addDialPlanObject(hangup);
        list.add(send);

        DialPlanConfiguration receive = new DialPlanConfiguration("receive-fax");
        DialPlanExtension rFax = new DialPlanExtension("s");
        rFax.addFunction(new DialPlanObject("NoOp(Receive FAX ${CALLERID(num)})"));
        rFax.addFunction(new DialPlanObject("Agi(agi://127.0.0.1:" + plineTools.getAgiPlinePort() + "/receive-fax.pline)"));
        rFax.addFunction(new DialPlanObject("Hangup()"));
        receive.addDialPlanObject(rFax);
        hangup = new DialPlanExtension("h");
        // For a received fax, the hangup report carries the file variable in place of the unique
        // call id.
        hangup.addFunction(new DialPlanObject("Agi(agi://127.0.0.1:" + plineTools.getAgiPlinePort() + "/receive-fax.pline?file=${file}&&status=${FAXSTATUS}&id=${uid})"));
        hangup.addFunction(new DialPlanObject("Hangup()"));
        receive.addDialPlanObject(hangup);
        list.add(receive);

        // Only the send-fax context carries the banner.
        list.get(0).setBanner(true);
        plineTools.writeDialPlanFile("modules", "fax.conf", list);
    }
}
