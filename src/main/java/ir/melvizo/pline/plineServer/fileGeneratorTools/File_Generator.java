/*
 * Regenerates the whole configuration by running each generator bean in a fixed order, then asks
 * PlineTools to reload and returns that result. Every collaborator is injected through a setter,
 * and GenerateFiles() is the single entry point that ties them together.
 */
package ir.melvizo.pline.plineServer.fileGeneratorTools;

import ir.melvizo.pline.plineServer.PlineTools;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
public class File_Generator {

    /**
     * Each generator is a separate bean that writes its own files when its run() is called. This
     * class only decides the order.
     */
    private SipFileGenerator pjsipFileGenerator;
    private AclGenerator aclGenerator;
    private OutboundRouteGenerator outboundRouteGenerator;
    private ExtensionsGenerator extensionsGenerator;
    private PlineTools plineTools;
    private ManagerGenerator managerGenerator;
    private HttpGenerator httpGenerator;
    private InboundRouteGenerator inboundRouteGenerator;
    private MusicOnHoldGenerator musicOnHoldGenerator;
    private RingGroupsGenerator ringGroupsGenerator;
    private IvrGenerator ivrGenerator;
    private QueueGenerator queueGenerator;
    private TimeCondition timeCondition;
    private FlowMeGenerator flowMeGenerator;
    private VoiceMailGenerator voiceMailGenerator;
    private FeatureCodeGenerator featureCodeGenerator;
    private PlineSettingsGenerator plineSettingsGenerator;
    private PlineInterfaceGenerator plineInterfaceGenerator;
    private SpyGenerator spyGenerator;
    private FaxGenerator faxGenerator;

    @Autowired
    public void setFaxGenerator(FaxGenerator faxGenerator) {
        this.faxGenerator = faxGenerator;
    }

    @Autowired
    public void setSpyGenerator(SpyGenerator spyGenerator) {
        this.spyGenerator = spyGenerator;
    }

    @Autowired
    public void setPlineTools(PlineTools plineTools) {
        this.plineTools = plineTools;
    }

    @Autowired
    public void setAclGenerator(AclGenerator aclGenerator) {
        this.aclGenerator = aclGenerator;
    }

    @Autowired
    public void setExtensionsGenerator(ExtensionsGenerator extensionsGenerator) {
        this.extensionsGenerator = extensionsGenerator;
    }

    @Autowired
    public void setFlowMeGenerator(FlowMeGenerator flowMeGenerator) {
        this.flowMeGenerator = flowMeGenerator;
    }

    @Autowired
    public void setHttpGenerator(HttpGenerator httpGenerator) {
        this.httpGenerator = httpGenerator;
    }

    @Autowired
    public void setInboundRouteGenerator(InboundRouteGenerator inboundRouteGenerator) {
        this.inboundRouteGenerator = inboundRouteGenerator;
    }

    @Autowired
    public void setIvrGenerator(IvrGenerator ivrGenerator) {
        this.ivrGenerator = ivrGenerator;
    }

    @Autowired
    public void setManagerGenerator(ManagerGenerator managerGenerator) {
        this.managerGenerator = managerGenerator;
    }

    @Autowired
    public void setMusicOnHoldGenerator(MusicOnHoldGenerator musicOnHoldGenerator) {
        this.musicOnHoldGenerator = musicOnHoldGenerator;
    }

    @Autowired
    public void setOutboundRouteGenerator(OutboundRouteGenerator outboundRouteGenerator) {
        this.outboundRouteGenerator = outboundRouteGenerator;
    }

    @Autowired
    public void setFeatureCodeGenerator(FeatureCodeGenerator featureCodeGenerator) {
        this.featureCodeGenerator = featureCodeGenerator;
    }

    @Autowired
    public void setPjsipFileGenerator(SipFileGenerator pjsipFileGenerator) {
        this.pjsipFileGenerator = pjsipFileGenerator;
    }

    @Autowired
    public void setPlineInterfaceGenerator(PlineInterfaceGenerator plineInterfaceGenerator) {
        this.plineInterfaceGenerator = plineInterfaceGenerator;
    }

    @Autowired
    public void setRingGroupsGenerator(RingGroupsGenerator ringGroupsGenerator) {
        this.ringGroupsGenerator = ringGroupsGenerator;
    }

    @Autowired
    public void setQueueGenerator(QueueGenerator queueGenerator) {
        this.queueGenerator = queueGenerator;
    }

    @Autowired
    public void setPlineSettingsGenerator(PlineSettingsGenerator plineSettingsGenerator) {
        this.plineSettingsGenerator = plineSettingsGenerator;
    }

    @Autowired
    public void setTimeCondition(TimeCondition timeCondition) {
        this.timeCondition = timeCondition;
    }

    @Autowired
    public void setVoiceMailGenerator(VoiceMailGenerator voiceMailGenerator) {
        this.voiceMailGenerator = voiceMailGenerator;
    }

    /**
     * synchronized so that two callers cannot interleave generator runs on this singleton bean. If
     * a run() throws, the generators after it and the reload are skipped, and the exception
     * reaches the caller.
     */
    public synchronized boolean GenerateFiles() {
        managerGenerator.run();
        plineSettingsGenerator.run();
        httpGenerator.run();
        aclGenerator.run();
        pjsipFileGenerator.run();
        outboundRouteGenerator.run();
        inboundRouteGenerator.run();
        extensionsGenerator.run();
        musicOnHoldGenerator.run();
        ringGroupsGenerator.run();
        timeCondition.run();
        queueGenerator.run();
        ivrGenerator.run();
        flowMeGenerator.run();
        voiceMailGenerator.run();
        // Also writes modules/feature-codes.conf, which includes contexts such as
        // time-condition-set and pline-feature-code-queue by name.
        featureCodeGenerator.run();//features.conf
        plineInterfaceGenerator.run();
        spyGenerator.run();
        faxGenerator.run();
        // Reloading only after every file is written means the reload sees one complete set. The
        // boolean returned here is the reload result, not a report on the generators.
        return plineTools.reloadConfigurations();
    }
}
