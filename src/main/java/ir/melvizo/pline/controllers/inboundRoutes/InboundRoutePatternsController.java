/*
 * Reads and replaces the dial patterns of one inbound route. A GET returns the route's pattern
 * rows. A POST, in one transaction, deletes every pattern stored under the path's route id and
 * then saves the posted list in their place, so the list sent must be complete and an empty list
 * removes all patterns. Failures are reported in an ApiResult with HTTP 200, and every update
 * attempt on an existing route is logged with the route's name.
 */
package ir.melvizo.pline.controllers.inboundRoutes;

import ir.melvizo.pline.models.inboundRoutes.TblInboundRoutePattern;
import ir.melvizo.pline.plineServer.UserLogger;
import ir.melvizo.pline.plineServer.apiResult.ApiResult;
import ir.melvizo.pline.repositories.inboundRoutes.InboundRouteRepository;
import ir.melvizo.pline.repositories.inboundRoutes.InboundRoutesPatternRepository;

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
@RequestMapping("/inbound-route-patterns")
public class InboundRoutePatternsController {
    private final InboundRoutesPatternRepository inboundRoutesPatternRepository;
    private UserLogger userLogger;
    private InboundRouteRepository inboundRouteRepository;

    @Autowired
    public void setUserLogger(UserLogger userLogger) {
        this.userLogger = userLogger;
    }

    public InboundRoutePatternsController(InboundRoutesPatternRepository inboundRoutesPatternRepository) {
        this.inboundRoutesPatternRepository = inboundRoutesPatternRepository;
    }

    @GetMapping("/{id}")
    public ResponseEntity<?> index(@PathVariable("id") Long id) {
        // This one-argument finder returns every pattern row of the route. InboundRoutesController
        // calls a two-argument overload of the same name, passing true, when it builds its counts.
        return ResponseEntity.ok(inboundRoutesPatternRepository.findAllByInboundRouteId(id));
    }

    @PostMapping("/{id}")
    @Transactional
    public ResponseEntity<?> deleteAndCreate(@PathVariable("id") Long id,
            @Valid @RequestBody List<TblInboundRoutePattern> patterns) {
        var apiResult = new ApiResult();
        var route = inboundRouteRepository.findById(id).orElse(null);
        if (route == null) {
            apiResult.setHasError(true);
            apiResult.addMessage("Inbound route not found.");
            return ResponseEntity.ok(apiResult);
        }
        try {
            // Deleting the stored rows before saving makes the posted list the whole new set
            // rather than an addition to it.
            var items = inboundRoutesPatternRepository.findAllByInboundRouteId(id);
            if (!items.isEmpty())
                inboundRoutesPatternRepository.deleteAll(items);
            // The items are saved as posted; the path id is not copied into them.
            inboundRoutesPatternRepository.saveAll(patterns);
            apiResult.setHasError(false);
        } catch (Exception ex) {
            // The delete is rolled back. Both the fixed message and the exception's own message
            // are returned so the client can show the cause.
            TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
            apiResult.setHasError(true);
            apiResult.addMessage("These items are not valid. Error in updating.");
            apiResult.addMessage(ex.getMessage());
        }
        // This log line is written whether or not the save succeeded, using the name of the route
        // looked up by the path id.
        userLogger.addLog("Updated Patterns of Inbound Route (" + route.getName() + ")");
        return ResponseEntity.ok(apiResult);
    }

    @Autowired
    public void setInboundRouteRepository(InboundRouteRepository inboundRouteRepository) {
        this.inboundRouteRepository = inboundRouteRepository;
    }
}
