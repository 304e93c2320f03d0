/*
 * Writes two Asterisk config files. http.conf comes from the first enabled HTTP settings row.
 * ari.conf comes from fixed general and core-user sections plus one section per enabled ARI user,
 * up to the licensed count. run() calls http() and then ari(), and the two are independent, so a
 * missing HTTP row skips http.conf while ari.conf is still written. The repositories and
 * PlineTools arrive through the constructor; LicenseService is set by a setter and is read only in
 * ari().
 */
package ir.melvizo.pline.plineServer.fileGeneratorTools;

import ir.melvizo.pline.enums.AriPasswordType;
import ir.melvizo.pline.models.TblAri;
import ir.melvizo.pline.models.TblHttp;
import ir.melvizo.pline.plineServer.LicenseService;
import ir.melvizo.pline.plineServer.PlineTools;
import ir.melvizo.pline.plineServer.tools.infoFile.InfoConfiguration;
import ir.melvizo.pline.repositories.ArisRepository;
import ir.melvizo.pline.repositories.HttpRepository;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
public class HttpGenerator {
    private final PlineTools plineTools;
    private final HttpRepository httpRepository;
    private final ArisRepository arisRepository;
    /**
     * Not final because it is injected through setLicenseService after construction; ari() reads
     * it, so it must be set before run().
     */
    private LicenseService licenseService;


    public HttpGenerator(PlineTools plineTools, HttpRepository httpRepository, ArisRepository arisRepository) {
        this.plineTools = plineTools;
        this.httpRepository = httpRepository;
        this.arisRepository = arisRepository;
    }

    @Autowired
    public void setLicenseService(LicenseService licenseService) {
        this.licenseService = licenseService;
    }


    public void run() {
        this.http();
        this.ari();
    }

    private void http() {
        // Only one enabled row is used; when none exists, this method writes nothing and leaves
        // any existing http.conf untouched.
        Optional<TblHttp> http = httpRepository.getFirstByEnable();

        if (http.isPresent()) {
            TblHttp data = http.get();

            InfoConfiguration ic = new InfoConfiguration("general");
            ic.setBanner(true);

            ic.addElement("servername", data.getServername());
            ic.addElement("enabled", data.isEnabled());
            ic.addElement("bindaddr", data.getBindAddr());
            ic.addElement("bindport", data.getBindPort());
            // An empty prefix is left out of the file rather than written with an empty value.
            if (!data.getPrefix().isEmpty())
                ic.addElement("prefix", data.getPrefix());
            ic.addElement("sessionlimit", data.getSessionLimit());
            ic.addElement("session_inactivity", data.getSessionInactivity());
            ic.addElement("session_keep_alive", data.getSessionKeepAlive());
            ic.addElement("enable_static", data.isEnableStatic());
            ic.addElement("enable_status", data.isEnableStatus());
            ic.addElement("redirect", data.getRedirect());
            ic.addElement("tlsenable", data.isTlsEnable());
            ic.addElement("tlsbindaddr", data.getTlsBindAddr() + ":" + data.getTlsBindPort());
            ic.addElement("tlscertfile", plineTools.getAsteriskConfigPath(data.getTlsCertFile()));
            ic.addElement("tlsprivatekey", plineTools.getAsteriskConfigPath(data.getTlsPrivateKey()));
            plineTools.writeInfoFile("", "http.conf", ic);
        }
    }

    private void ari() {
        List<InfoConfiguration> ics = new ArrayList<>();

        InfoConfiguration general = new InfoConfiguration("general");
        general.setBanner(true);
        general.addElement("enabled", "yes");
        general.addElement("pretty", "no");
        // The leading semicolon makes these lines comments in Asterisk config syntax, so the
        // settings are listed but inactive.
        general.addElement(";auth_realm", "");
        general.addElement("allowed_origins", "*");
        general.addElement("websocket_write_timeout", "500");
        general.addElement(";channelvars","");
        ics.add(general);

        InfoConfiguration pline = new InfoConfiguration("pline");
        pline.addElement("type","user");
        pline.addElement("read_only","no");
        pline.addElement("password","<ARI_CORE_PASSWORD_HASH>");
        pline.addElement("password_format","crypt");
        pline.setDescription("For use Core");
        ics.add(pline);

        // Disabled users are filtered out before the limit is applied, so the license limit counts
        // only enabled users. With a limit of 3 and rows disabled, enabled, enabled, enabled,
        // enabled, the first three enabled rows are kept.
        arisRepository.findAll()
                .stream()
                .filter(TblAri::isEnable)
                .limit(licenseService.generationLimit("ARIIInterface"))
                .forEach(ari->{
                    // The section name is the username, so two rows with the same username give
                    // two sections with the same name.
                    var ariIc = new InfoConfiguration(ari.getUsername());
                    ariIc.addElement("type",ari.getUserType());
                    ariIc.addElement("read_only",ari.isReadOnly());
                    ariIc.addElement("password",ari.getPassword());
                    // Only SHA512 maps to crypt; every other password type is written as plain.
                    ariIc.addElement("password_format",ari.getPasswordFormat() == AriPasswordType.SHA512 ? "crypt" : "plain");
                    ariIc.setDescription(ari.getDescString());
                    ics.add(ariIc);
                });

        plineTools.writeInfoFile("", "ari.conf", ics);
    }
}
