/*
 * Starts the FastAGI server that hands Asterisk call scripts to a CallRouteController once the
 * Spring context is up. Spring fills the repository and service fields through the setters. The
 * CommandLineRunner bean then copies all of them onto one controller instance, which serves every
 * AGI request. The server's worker pool is sized from the licensed concurrent-call count. The
 * listening thread starts only when the license check passes, so with an invalid license the
 * server object is built but nothing listens.
 */
package ir.melvizo.pline.coreController;

import ir.melvizo.pline.plineServer.AppSettingsService;
import ir.melvizo.pline.plineServer.FeatureCodeRegistryService;
import ir.melvizo.pline.plineServer.LicenseService;
import ir.melvizo.pline.plineServer.PlineTools;
import ir.melvizo.pline.repositories.CallRecordSpysRepository;
import ir.melvizo.pline.repositories.FlowMesRepository;
import ir.melvizo.pline.repositories.RingingMusicOnHoldsRepository;
import ir.melvizo.pline.repositories.SipTrunksRepository;
import ir.melvizo.pline.repositories.SipUsersRepository;
import ir.melvizo.pline.repositories.callAccessList.CallAccessListMembersRepository;
import ir.melvizo.pline.repositories.callAccessList.CallAccessListsRepository;
import ir.melvizo.pline.repositories.fax.FaxSettingsRepository;
import ir.melvizo.pline.repositories.fax.FaxesRepository;
import ir.melvizo.pline.repositories.outboundRoutes.OutboundRouteTrunksRepository;

import org.asteriskjava.fastagi.AgiServerThread;
import org.asteriskjava.fastagi.DefaultAgiServer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.CommandLineRunner;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.stereotype.Component;

@Component
@Configuration
public class PlineNetworkSocketInit {
    /**
     * Built inside the runner rather than at construction, so it stays null until application
     * startup has finished.
     */
    private DefaultAgiServer agiServer;
    /**
     * Assigned only when the license is valid; it stays null otherwise.
     */
    private AgiServerThread agiServerThread;
    private PlineTools plineTools;
    private FeatureCodeRegistryService featureCodeRegistryService;
    private SipUsersRepository sipUsersRepository;
    private OutboundRouteTrunksRepository outboundRouteTrunksRepository;
    private RingingMusicOnHoldsRepository ringingMusicOnHoldsRepository;
    private FlowMesRepository flowMesRepository;
    private CallRecordSpysRepository callRecordSpysRepository;
    private CallAccessListMembersRepository callAccessListMembersRepository;
    private CallAccessListsRepository callAccessListsRepository;
    private LicenseService licenseService;
    private FaxSettingsRepository faxSettingsRepository;
    private FaxesRepository faxesRepository;
    private SipTrunksRepository sipTrunksRepository;
    private AppSettingsService appSettingsService;

    /**
     * Each setter only stores its bean. The runner reads the values later, after injection has
     * completed, so the order of these setters does not matter.
     */
    @Autowired
    public void setFeatureCodeRegistryService(FeatureCodeRegistryService featureCodeRegistryService) {
        this.featureCodeRegistryService = featureCodeRegistryService;
    }

    @Autowired
    public void setPlineTools(PlineTools plineTools) {
        this.plineTools = plineTools;
    }

    @Autowired
    public void setSipUsersRepository(SipUsersRepository sipUsersRepository) {
        this.sipUsersRepository = sipUsersRepository;
    }

    @Autowired
    public void setOutboundRouteTrunksRepository(OutboundRouteTrunksRepository outboundRouteTrunksRepository) {
        this.outboundRouteTrunksRepository = outboundRouteTrunksRepository;
    }

    @Autowired
    public void setRingingMusicOnHoldsRepository(RingingMusicOnHoldsRepository ringingMusicOnHoldsRepository) {
        this.ringingMusicOnHoldsRepository = ringingMusicOnHoldsRepository;
    }

    @Autowired
    public void setFlowMesRepository(FlowMesRepository flowMesRepository) {
        this.flowMesRepository = flowMesRepository;
    }

    @Autowired
    public void setCallRecordSpysRepository(CallRecordSpysRepository callRecordSpysRepository) {
        this.callRecordSpysRepository = callRecordSpysRepository;
    }

    @Autowired
    public void setCallAccessListMembersRepository(CallAccessListMembersRepository callAccessListMembersRepository) {
        this.callAccessListMembersRepository = callAccessListMembersRepository;
    }

    @Autowired
    public void setCallAccessListsRepository(CallAccessListsRepository callAccessListsRepository) {
        this.callAccessListsRepository = callAccessListsRepository;
    }

    @Autowired
    public void setLicenseService(LicenseService licenseService) {
        this.licenseService = licenseService;
    }

    @Autowired
    public void setFaxSettingsRepository(FaxSettingsRepository faxSettingsRepository) {
        this.faxSettingsRepository = faxSettingsRepository;
    }

    @Autowired
    public void setFaxesRepository(FaxesRepository faxesRepository) {
        this.faxesRepository = faxesRepository;
    }

    @Autowired
    public void setSipTrunksRepository(SipTrunksRepository sipTrunksRepository) {
        this.sipTrunksRepository = sipTrunksRepository;
    }

    @Autowired
    public void setAppSettingsService(AppSettingsService appSettingsService) {
        this.appSettingsService = appSettingsService;
    }

    /**
     * Runs once after the application context has started. The returned lambda does all the wiring
     * and startup work.
     */
    @Bean
    public CommandLineRunner ExtensionCallHandler() {
        return args -> {
            // One controller is shared by every AGI connection the server accepts, so it receives
            // every dependency it may need for routing, fax, recording and access-list checks.
            CallRouteController callRouteController = new CallRouteController();
            callRouteController.setPlineTools(plineTools);
            callRouteController.setSipUsersRepository(sipUsersRepository);
            callRouteController.setOutboundRouteTrunksRepository(outboundRouteTrunksRepository);
            callRouteController.setRingingMusicOnHoldsRepository(ringingMusicOnHoldsRepository);
            callRouteController.setFlowMesRepository(flowMesRepository);
            callRouteController.setCallRecordSpysRepository(callRecordSpysRepository);
            callRouteController.setCallAccessListMembersRepository(callAccessListMembersRepository);
            callRouteController.setCallAccessListsRepository(callAccessListsRepository);
            callRouteController.setFaxSettingsRepository(faxSettingsRepository);
            callRouteController.setFaxesRepository(faxesRepository);
            callRouteController.setSipTrunksRepository(sipTrunksRepository);
            callRouteController.setAppSettingsService(appSettingsService);
            callRouteController.setFeatureCodeRegistryService(featureCodeRegistryService);
            // The server dispatches each incoming AGI request to the controller passed here.
            agiServer = new DefaultAgiServer(callRouteController);
            // The worker pool size comes from the license; for example, a license allowing 30
            // concurrent calls sets a pool size of 30. The license information is read here,
            // before its validity is checked below.
            agiServer.setPoolSize(licenseService.getLicenseInformation().getAccessModules().getConcurrentCall());
            // Port and thread are set up only for a valid license; otherwise no socket is opened
            // and no AGI request is ever served.
            if (licenseService.checkLicense().isValid()) {
                agiServer.setPort(plineTools.getAgiPlinePort());
                agiServerThread = new AgiServerThread(agiServer);
                // Launches the server on its own thread, so this runner returns and the rest of
                // application startup continues.
                agiServerThread.startup();
            }
        };
    }

}
