/*
 * Handles each FastAGI request from Asterisk by picking a call-handling routine according to the
 * requested script name. For internal calls, external calls, sending faxes and receiving faxes, it
 * builds a new handler for the request and gives it only the services and repositories that
 * handler takes. The handler then runs on the same request and channel. Whether the handler
 * returns normally or fails, the channel is hung up afterwards. AGI failures go to the Pline log
 * and to Asterisk verbose output; runtime failures go to SLF4J, and the caller is sent to
 * Congestion before hang-up.
 */
package ir.melvizo.pline.coreController;

import ir.melvizo.pline.plineServer.AppSettingsService;
import ir.melvizo.pline.plineServer.FeatureCodeRegistryService;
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

import lombok.Setter;

import org.asteriskjava.fastagi.AgiChannel;
import org.asteriskjava.fastagi.AgiException;
import org.asteriskjava.fastagi.AgiRequest;
import org.asteriskjava.fastagi.BaseAgiScript;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lombok generates a setter for every instance field, and nothing in this class assigns them
 * otherwise. All of them must therefore be set before service runs, or the handlers receive null.
 * The static logger gets no setter.
 */
@Setter
public class CallRouteController extends BaseAgiScript {
    private static final Logger logger = LoggerFactory.getLogger(CallRouteController.class);

    // Services
    private PlineTools plineTools;

    // Repository
    private SipUsersRepository sipUsersRepository;
    private OutboundRouteTrunksRepository outboundRouteTrunksRepository;
    private RingingMusicOnHoldsRepository ringingMusicOnHoldsRepository;
    private FlowMesRepository flowMesRepository;
    private CallRecordSpysRepository callRecordSpysRepository;
    private CallAccessListMembersRepository callAccessListMembersRepository;
    private CallAccessListsRepository callAccessListsRepository;
    private FaxSettingsRepository faxSettingsRepository;
    private FaxesRepository faxesRepository;
    private SipTrunksRepository sipTrunksRepository;
    private AppSettingsService appSettingsService;
    private FeatureCodeRegistryService featureCodeRegistryService;

    @Override
    public void service(AgiRequest request, AgiChannel channel) {

        try {

            // Log request parameters
            request.getRequest().forEach((key, value) -> {
                plineTools.plineLogger(key + "->" + value);
            });

            // A script name outside the four cases is only logged, and the call still reaches the
            // hang-up below. A null script name makes the switch throw NullPointerException, which
            // lands in the RuntimeException branch.
            switch (request.getScript()) {
                case "internal.pline":
                    // InternalCall is the only handler given the access-list, flow, music-on-hold
                    // and feature-code dependencies.
                    InternalCall internalCall = new InternalCall();
                    internalCall.setPlineTools(this.plineTools);
                    internalCall.setSipUsersRepository(this.sipUsersRepository);
                    internalCall.setHoldsRepository(this.ringingMusicOnHoldsRepository);
                    internalCall.setFlowMesRepository(this.flowMesRepository);
                    internalCall.setCallRecordSpysRepository(this.callRecordSpysRepository);
                    internalCall.setCallAccessListsRepository(this.callAccessListsRepository);
                    internalCall.setCallAccessListMembersRepository(this.callAccessListMembersRepository);
                    internalCall.setAppSettingsService(this.appSettingsService);
                    internalCall.setFeatureCodeRegistryService(this.featureCodeRegistryService);
                    internalCall.run(request, channel);
                    break;

                case "external.pline":
                    // ExternalCall gets no feature-code service, access-list repositories or
                    // music-on-hold repository.
                    ExternalCall externalCall = new ExternalCall();
                    externalCall.setPlineTools(this.plineTools);
                    externalCall.setOutboundRouteTrunksRepository(this.outboundRouteTrunksRepository);
                    externalCall.setSipUsersRepository(this.sipUsersRepository);
                    externalCall.setCallRecordSpysRepository(this.callRecordSpysRepository);
                    externalCall.setAppSettingsService(this.appSettingsService);
                    externalCall.run(request, channel);
                    break;

                case "send-fax.pline":
                    SendFax sendFax = new SendFax();
                    sendFax.setPlineTools(this.plineTools);
                    sendFax.setFaxSettingsRepository(this.faxSettingsRepository);
                    sendFax.setFaxesRepository(this.faxesRepository);
                    sendFax.run(request, channel);
                    break;

                case "receive-fax.pline":
                    ReceiveFax receiveFax = new ReceiveFax();
                    receiveFax.setPlineTools(this.plineTools);
                    receiveFax.setFaxesRepository(this.faxesRepository);
                    receiveFax.setFaxSettingsRepository(this.faxSettingsRepository);
                    receiveFax.setSipTrunksRepository(this.sipTrunksRepository);
                    receiveFax.run(request, channel);
                    break;

                default:
                    plineTools.plineLogger("this Script '" + request.getScript() + "' not found.");
                    break;

            }

            // Try to finish script
            try {
                // An AgiException from this hangup is caught right here, so it never enters the
                // error branches below.
                channel.hangup();
            } catch (AgiException ignored) {
            }

        } catch (AgiException ex) {

            // Try to finish script
            try {
                // Hang-up comes first, so the channel is released even if building or sending the
                // log message fails afterwards.
                channel.hangup();
            } catch (AgiException ignored) {
            }

            plineTools.plineLogger("the running script an error occurred. " + ex.getMessage());

            // Extract the first stack trace element
            StackTraceElement top = ex.getStackTrace()[0];

            // Construct the message
            String logMessage = "Exception: " + ex.getClass().getName() + " - " + ex.getMessage()
                    + " at " + top.getClassName() + "." + top.getMethodName()
                    + "(" + top.getFileName() + ":" + top.getLineNumber() + ")";
            try {
                // This is sent at verbose level 1 after the hang-up, so it can fail on a closed
                // channel, and such a failure is ignored.
                channel.verbose(logMessage, 1);
            } catch (Exception ignored) {
            }
        } catch (RuntimeException ex) {
            // The script name and the full stack trace go to SLF4J, unlike the AGI branch, which
            // writes only a message to the Pline log.
            logger.error("FastAGI script '{}' failed", request.getScript(), ex);
            try {
                // Before hang-up, NoOp writes a failure marker into the dialplan trace, and
                // Congestion runs with the argument 45 so the caller hears a congestion signal
                // instead of a silent drop.
                channel.exec("NoOP", new String[]{"CTI FastAGI script failed"});
                channel.exec("Congestion", new String[]{"45"});
            } catch (Exception ignored) {
            }
            try {
                channel.hangup();
            } catch (AgiException ignored) {
            }
        }
    }

}
