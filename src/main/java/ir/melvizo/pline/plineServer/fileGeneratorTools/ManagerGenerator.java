package ir.melvizo.pline.plineServer.fileGeneratorTools;

import ir.melvizo.pline.models.ami.TblAmi;
import ir.melvizo.pline.plineServer.LicenseService;
import ir.melvizo.pline.plineServer.PlineTools;
import ir.melvizo.pline.plineServer.tools.infoFile.InfoConfiguration;
import ir.melvizo.pline.repositories.AmisRepository;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
public class ManagerGenerator {

    private PlineTools plineTools;
    private LicenseService licenseService;
    private AmisRepository amisRepository;

    @Autowired
    public void setAmisRepository(AmisRepository amisRepository) {

        this.amisRepository = amisRepository;
    }

    @Autowired
    public void setLicenseService(LicenseService licenseService) {
        this.licenseService = licenseService;
    }

    @Autowired
    public void setPlineTools(PlineTools plineTools) {
        this.plineTools = plineTools;
    }

    public void run() {
        // The clear is skipped when the folder does not exist yet.
        String path = this.plineTools.getConfigPath() + "manager.d/";
        if (new File(path).exists())
            this.plineTools.deleteAllFileInFolder(path);

        generalGenerator();
        coreGenerator();
        coreSetting();
        alsaSetting();

    }

    /**
     * Writes the general section that enables the manager interface and its web access on the
     * PlineTools port, bound to all addresses. It then adds an include of every .conf file in
     * manager.d so the per-account files take effect.
     */
    private void generalGenerator() {
        InfoConfiguration icGeneral = new InfoConfiguration("general");
        icGeneral.addElement("enabled", "yes");
        icGeneral.addElement("webenabled", "yes");
        icGeneral.addElement("port", this.plineTools.getAmiPlinePort());
        icGeneral.addElement("bindaddr", "0.0.0.0");
        icGeneral.setBanner(true);
        this.plineTools.writeInfoFile("", "manager", icGeneral);
        this.plineTools.includeConfigFile("", "manager", "manager.d/*.conf");

    }

    private void coreGenerator() {
        InfoConfiguration icCore = new InfoConfiguration(this.plineTools.getAmiPlineUsername());
        icCore.addElement("displaysystemname", "yes");
        icCore.addElement("allowmultiplelogin", "yes");
        icCore.addElement("secret", this.plineTools.getAmiPlinePassword());
        icCore.addElement("deny", "0.0.0.0/0");
        icCore.addElement("permit", "127.0.0.0/8");
        icCore.addElement("read", "all");
        icCore.addElement("write", "all");
        icCore.setBanner(true);
        this.plineTools.writeInfoFile("manager.d", "pline", icCore);

        // Only enabled accounts are kept, at most the license's "AMIInterface" limit in repository
        // order; each is written to manager.d under its own username.
        this.amisRepository.findAll().stream().filter(TblAmi::isEnable).limit(this.licenseService.generationLimit("AMIInterface")).forEach(m -> {
            InfoConfiguration ami = new InfoConfiguration(m.getUsername());
            ami.addElement("displaysystemname", m.isDisplaySystemName());
            ami.addElement("allowmultiplelogin", m.isAllowMultipleLogin());
            ami.addElement("secret", m.getSecret());
            ami.addElement("deny", m.getDeny().trim().isEmpty() ? "0.0.0.0/0" : m.getDeny());
            ami.addElement("permit", m.getPermit().trim().isEmpty() ? "0.0.0.0/0" : m.getPermit());
            ami.addElement("read", m.getRead().trim().isEmpty() ? "all" : m.getRead());
            ami.addElement("write", m.getWrite().trim().isEmpty() ? "all" : m.getWrite());
            ami.setBanner(true);
            this.plineTools.writeInfoFile("manager.d", m.getUsername(), ami);
        });

    }

    private void coreSetting() {

        // maxcalls is taken from the licensed concurrent call count, so the core's call ceiling
        // matches the license.
        int maxCalls = this.licenseService.getLicenseInformation().getAccessModules().getConcurrentCall();

        InfoConfiguration options = new InfoConfiguration("options");
        options.setBanner(true);
        options.addElement("verbose", "1");
        options.addElement("debug", "3");
        options.addElement("maxcalls", maxCalls);
        options.addElement("maxload", "0.0");
        options.addElement("maxfiles", "204800");
        options.addElement("minmemfree", "10");
        options.addElement("cache_record_files", "yes");
        options.addElement("record_cache_dir", "/dev/shm");
        options.addElement("transmit_silence", "yes");
        options.addElement("transcode_via_sln", "yes");
        options.addElement("runuser", "root");
        options.addElement("runuser", "root");
        options.addElement("defaultlanguage", "pr");
        options.addElement("documentation_language", "en_US");
        options.addElement("cache_media_frames", "yes");
        options.addElement("lightbackground", "no");
        options.addElement("forceblackbackground", "no");
        options.addElement("hideconnect", "no");
        options.addElement("lockconfdir", "no");
        options.addElement("live_dangerously", "no");
        options.addElement("rtp_use_dynamic", "yes");
        options.addElement("rtp_pt_dynamic", "35");
        options.addElement("hide_messaging_ami_events", "no");

        InfoConfiguration files = new InfoConfiguration("files");
        files.addElement("astctlpermissions", "0660");
        files.addElement("astctlowner", "root");
        files.addElement("astctlgroup", "root");
        files.addElement("astctl", "pline.ctl");

        InfoConfiguration compat = new InfoConfiguration("compat");
        compat.addElement("pbx_realtime", "1.6");
        compat.addElement("res_agi", "1.6");
        compat.addElement("app_set", "1.6");

        // The three sections go into one file named by getCore(), in the order options, files,
        // compat; only options carries the banner.
        List<InfoConfiguration> configs = new ArrayList<>();
        configs.add(options);
        configs.add(files);
        configs.add(compat);

        this.plineTools.writeInfoFile("", this.plineTools.getCore(), configs);
    }

    /**
     * Writes the sound-card channel settings: calls are auto-answered into the local-dial context
     * at extension pline.
     */
    private void alsaSetting() {
        InfoConfiguration alsa = new InfoConfiguration("general");
        alsa.setBanner(true);
        alsa.addElement("autoanswer", "yes");
        alsa.addElement("context", "local-dial");
        alsa.addElement("extension", "pline");
        // Keys starting with ';' carry this file format's comment marker, so these entries are
        // written but do not take effect until the prefix is removed.
        alsa.addElement(";language", "en");
        alsa.addElement(";mohinterpret", "default");
        alsa.addElement(";silencesuppression", "yes");
        alsa.addElement(";silencethreshold", "1000");
        alsa.addElement(";input_device", "hw:0,0");
        alsa.addElement(";output_device", "hw:0,0");
        alsa.addElement("mute", "no");
        alsa.addElement(";noaudiocapture", "true");
        alsa.addElement(";jbenable", "yes");
        alsa.addElement(";jbmaxsize", "200");
        alsa.addElement(";jbresyncthreshold", "1000");
        alsa.addElement(";jbimpl", "fixed");
        alsa.addElement(";jbtargetextra", "40");
        alsa.addElement(";jblog", "no");
        this.plineTools.writeInfoFile("", "alsa.conf", alsa);
    }
}
