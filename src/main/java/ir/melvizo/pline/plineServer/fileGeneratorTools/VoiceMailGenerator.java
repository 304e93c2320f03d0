/*
 * Writes voicemail.conf. It has a fixed general section with storage, limit and e-mail
 * notification settings, followed by a pline section holding one mailbox line per enabled
 * voicemail entry, up to the licensed generation limit. Both sections are built in memory and
 * passed together to PlineTools.writeInfoFile with an empty directory argument.
 */
package ir.melvizo.pline.plineServer.fileGeneratorTools;

import ir.melvizo.pline.plineServer.LicenseService;
import ir.melvizo.pline.plineServer.PlineTools;
import ir.melvizo.pline.plineServer.tools.infoFile.InfoConfiguration;
import ir.melvizo.pline.repositories.VoiceMailsRepository;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
public class VoiceMailGenerator {

    private VoiceMailsRepository voiceMailsRepository;

    private LicenseService licenseService;

    private PlineTools plineTools;

    @Autowired
    public void setLicenseService(LicenseService licenseService) {
        this.licenseService = licenseService;
    }

    @Autowired
    public void setVoiceMailsRepository(VoiceMailsRepository voiceMailsRepository) {
        this.voiceMailsRepository = voiceMailsRepository;
    }

    @Autowired
    public void setPlineTools(PlineTools plineTools) {
        this.plineTools = plineTools;
    }

    public void run() {
        // The general section carries the banner and is added to the list first. Its values are
        // constants and do not depend on repository data.
        InfoConfiguration info = new InfoConfiguration("general");
        info.setBanner(true);
        info.addElement("format", "wav49|gsm|wav");
        info.addElement("serveremail", "Acme-Voice");
        info.addElement("attach", "yes");
        info.addElement("maxmsg", "100");
        info.addElement("maxsecs", "180");
        info.addElement("minsecs", "3");
        info.addElement("maxgreet", "60");
        info.addElement("skipms", "300");
        info.addElement("maxsilence", "10");
        info.addElement("silencethreshold", "128");
        info.addElement("maxlogins", "3");
        info.addElement("charset", "UTF-8");
        info.addElement("emailsubject", "Acme Voice PBX");
        // The doubled backslashes put the two characters backslash and n (or t) into the file
        // instead of real line breaks, so the value stays on one line. The ${...} expressions are
        // written unchanged, to be filled in when a message arrives.
        info.addElement("emailbody", "Dear ${VM_NAME}:\\n\\n\\tjust wanted " +
                "to let you know you were just ${IF($[\"${VM_CIDNUM}\" = \"${ORIG_VM_CIDNUM}\"]?left:forwarded)} a ${VM_DUR} long " +
                "message (number ${VM_MSGNUM})\\nin mailbox ${VM_MAILBOX} from ${VM_CALLERID}, on ${VM_DATE},\\n" +
                "${IF($[\"${VM_CIDNUM}\" = \"${ORIG_VM_CIDNUM}\"]?so:(originally sent by ${ORIG_VM_CALLERID} on ${ORIG_VM_DATE})\\nso)} " +
                "you might want to check it when you get a chance.  Thanks!\\n\\n\\t\\t\\t\\t--Acme Voice\\n");
        info.addElement("pagerfromstring", "Acme Voice");
        info.addElement("emaildateformat", "%A, %d %B %Y at %H:%M:%S");

        InfoConfiguration users = new InfoConfiguration("pline");
        // The limit is applied before the isEnable check, so disabled entries count toward it.
        this.voiceMailsRepository
                .findAll()
                .stream()
                .limit(this.licenseService.generationLimit("voicemail"))
                .forEach(v -> {
                    if (v.isEnable()) {
                        // Each mailbox is keyed by its SIP user's uid. Its value is the password,
                        // caller-id name, e-mail and pager e-mail, then a pipe-separated option
                        // list. In that list, attach takes the boolean's text true or false, while
                        // the other flags are written as yes or no.
                        users.addElement(v.getSipUser().getUid(),
                                v.getPassword() + "," +
                                        v.getSipUser().getCallerIdName() + "," +
                                        v.getEmail() + "," +
                                        v.getPagerEmailAddress() + "," +
                                        "attach=" + v.isEmailAttachment() + "|" +
                                        "saycid=" + (v.isPlayCID() ? "yes" : "no") + "|" +
                                        "envelope=" + (v.isPlayEnvelope() ? "yes" : "no") + "|" +
                                        "delete=" + (v.isDeleteVoicemail() ? "yes" : "no") + "|" +
                                        "|" +
                                        "tz=central|" +
                                        "maxmsg=100");
                    }
                });
        List<InfoConfiguration> list = new ArrayList<>();
        list.add(info);
        list.add(users);
        this.plineTools.writeInfoFile("", "voicemail.conf", list);
    }
}
