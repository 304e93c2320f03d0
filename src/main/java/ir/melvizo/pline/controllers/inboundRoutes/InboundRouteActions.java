/*
 * Serves the single action attached to an inbound route: reading it by route id and replacing it.
 * Saving first checks that a SIPUser action points at an existing SIP user and that the route
 * exists. In one transaction it then deletes every action row stored for the route before
 * inserting the posted one, and records the change through UserLogger under the route's name,
 * which it reads from InboundRouteRepository. The action
 * repository arrives through the constructor; the logger and the other two repositories arrive
 * through setters.
 */
package ir.melvizo.pline.controllers.inboundRoutes;

import ir.melvizo.pline.enums.PlineActions;
import ir.melvizo.pline.models.inboundRoutes.TblInboundRouteAction;
import ir.melvizo.pline.plineServer.UserLogger;
import ir.melvizo.pline.plineServer.apiResult.ApiResult;
import ir.melvizo.pline.repositories.SipUsersRepository;
import ir.melvizo.pline.repositories.inboundRoutes.InboundRouteActionRepository;
import ir.melvizo.pline.repositories.inboundRoutes.InboundRouteRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.interceptor.TransactionAspectSupport;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/inbound-route-actions")
@CrossOrigin(origins = "*", maxAge = 3600)
public class InboundRouteActions {
    private final InboundRouteActionRepository inboundRouteActionRepository;
    private UserLogger userLogger;
    private InboundRouteRepository inboundRouteRepository;
    private SipUsersRepository sipUsersRepository;

    public InboundRouteActions(InboundRouteActionRepository inboundRouteActionRepository) {
        this.inboundRouteActionRepository = inboundRouteActionRepository;
    }

    @Autowired
    public void setUserLogger(UserLogger userLogger) {
        this.userLogger = userLogger;
    }

    @Autowired
    public void setInboundRouteRepository(InboundRouteRepository inboundRouteRepository) {
        this.inboundRouteRepository = inboundRouteRepository;
    }

    @Autowired
    public void setSipUsersRepository(SipUsersRepository sipUsersRepository) {
        this.sipUsersRepository = sipUsersRepository;
    }

    @GetMapping("/{id}")
    public ResponseEntity<TblInboundRouteAction> get(@PathVariable("id") Long id) {
        var data = inboundRouteActionRepository.findByInboundRouteId(id);
        if (data.isPresent()) {
            return ResponseEntity.ok(data.get());
        } else {
            return ResponseEntity.ok(new TblInboundRouteAction());
        }
    }

    @PostMapping
    @Transactional
    public ResponseEntity<ApiResult> save(@RequestBody TblInboundRouteAction routeAction) {
        ApiResult result = new ApiResult();
        // Only SIPUser actions are checked here. The value must be non-null and must be the id of
        // a stored SIP user; the null test comes first, so existsById is never given null. On
        // failure nothing is deleted and the message goes back in the body with status 200.
        if (routeAction.getAction() == PlineActions.SIPUser && (routeAction.getValue() == null
                || !sipUsersRepository.existsById(routeAction.getValue()))) {
            result.setHasError(true);
            result.addMessage("The selected SIP user does not exist.");
            return ResponseEntity.ok(result);
        }
        var route = inboundRouteRepository.findById(routeAction.getInboundRoute().getId()).orElse(null);
        if (route == null) {
            result.setHasError(true);
            result.addMessage("Inbound route not found.");
            return ResponseEntity.ok(result);
        }
        try {
            // The action is replaced, not edited: all of the route's existing action rows are
            // removed before the posted one is saved, so older actions for the route do not linger
            // beside the new one.
            var data = inboundRouteActionRepository.findAllByInboundRouteId(routeAction.getInboundRoute().getId());
            if (!data.isEmpty()) {
                inboundRouteActionRepository.deleteAll(data);
            }
            inboundRouteActionRepository.save(routeAction);
            // The name in the log line is read from InboundRouteRepository by the route id, not
            // taken from the posted object.
            userLogger.addLog("Update Inbound Route Action (" + route.getName() + ")");
            result.setHasError(false);
        } catch (Exception ex) {
            // Any exception thrown by the delete or the save ends here: the delete is rolled back,
            // the error flag and the exception text go into the ApiResult, and the HTTP status
            // stays 200.
            TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
            result.setHasError(true);
            userLogger.addLog("Failed to Update Action of Inbound Route (" + route.getName() + ")");
            result.addMessage(ex.getMessage());
        }
        return ResponseEntity.ok(result);
    }
}
