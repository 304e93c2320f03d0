/*
 * Reads and replaces the caller-id list of one inbound route. Reading returns the route's rows
 * sorted by caller id. Replacing deletes, in one transaction, every row stored for the route id in
 * the path and then saves the posted list, so the client must send the whole desired list; an
 * empty list clears the route. Errors come back inside an ApiResult with HTTP 200, and each update
 * is logged with the route's name when the route exists.
 */
package ir.melvizo.pline.controllers.inboundRoutes;

import ir.melvizo.pline.models.inboundRoutes.TblInboundRouteCallerId;
import ir.melvizo.pline.plineServer.UserLogger;
import ir.melvizo.pline.plineServer.apiResult.ApiResult;
import ir.melvizo.pline.repositories.inboundRoutes.InboundRouteCallerIdsRepository;
import ir.melvizo.pline.repositories.inboundRoutes.InboundRouteRepository;

import jakarta.validation.Valid;

import java.util.List;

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
@CrossOrigin(origins = "*", maxAge = 3600)
@RequestMapping("/inbound-route-caller-id")
public class InboundRouteCallerIdsController {
    private final InboundRouteCallerIdsRepository inboundRouteCallerIdsRepository;
    private UserLogger userLogger;
    private InboundRouteRepository inboundRouteRepository;

    @Autowired
    public void setInboundRouteRepository(InboundRouteRepository inboundRouteRepository) {
        this.inboundRouteRepository = inboundRouteRepository;
    }

    @Autowired
    public void setUserLogger(UserLogger userLogger) {
        this.userLogger = userLogger;
    }

    public InboundRouteCallerIdsController(InboundRouteCallerIdsRepository inboundRouteCallerIdsRepository) {
        this.inboundRouteCallerIdsRepository = inboundRouteCallerIdsRepository;
    }

    @GetMapping("/{id}")
    public ResponseEntity<?> index(@PathVariable("id") Long id) {
        // The path id is the inbound route id, and the rows come back ordered by caller id.
        return ResponseEntity.ok(inboundRouteCallerIdsRepository.findAllByInboundRouteIdOrderByCallerId(id));
    }

    @PostMapping("/{id}")
    @Transactional
    public ResponseEntity<?> deleteAndCreate(@PathVariable("id") Long id,
            @Valid @RequestBody List<TblInboundRouteCallerId> callerIds) {
        var apiResult = new ApiResult();
        // Read before the writes: after a failed write the transaction takes no more queries.
        var route = inboundRouteRepository.findById(id);
        try {
            // The ordered finder is reused here only to collect the rows to delete, so its
            // ordering has no effect.
            var items = inboundRouteCallerIdsRepository.findAllByInboundRouteIdOrderByCallerId(id);
            if (!items.isEmpty())
                inboundRouteCallerIdsRepository.deleteAll(items);
            // The posted items are saved exactly as sent. Their route link comes from each item
            // itself; the path id is not applied to them.
            inboundRouteCallerIdsRepository.saveAll(callerIds);
            apiResult.setHasError(false);
        } catch (Exception ex) {
            // A validation or persistence failure rolls the delete back and yields a fixed message
            // followed by the exception text, and the request still answers 200.
            TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
            apiResult.setHasError(true);
            apiResult.addMessage("These items are not valid. Error in updating.");
            apiResult.addMessage(ex.getMessage());
        }
        // This runs after success and after failure alike. When the id matches no route, a generic
        // line without a name is logged.
        route.ifPresentOrElse(
                x -> userLogger.addLog("Updated CallerId of Inbound Route (" + x.getName() + ")"),
                () -> userLogger.addLog("Error Updated CallerId of Inbound Route"));
        return ResponseEntity.ok(apiResult);
    }
}
