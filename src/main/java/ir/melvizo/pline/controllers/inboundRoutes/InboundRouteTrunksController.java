/*
 * Reads and replaces the SIP trunks linked to one inbound route. A GET lists the route's trunk
 * rows. A POST, in one transaction, deletes all rows stored under the path's route id and saves
 * the posted list, so the body must hold the full set and an empty body unlinks every trunk.
 * Results come back in an ApiResult with HTTP 200, and log lines name the route, which is read
 * from InboundRouteRepository.
 */
package ir.melvizo.pline.controllers.inboundRoutes;

import ir.melvizo.pline.models.inboundRoutes.TblInboundRouteTrunk;
import ir.melvizo.pline.plineServer.UserLogger;
import ir.melvizo.pline.plineServer.apiResult.ApiResult;
import ir.melvizo.pline.repositories.inboundRoutes.InboundRouteRepository;
import ir.melvizo.pline.repositories.inboundRoutes.InboundRouteTrunkRepository;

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
@RequestMapping("/inbound-route-trunks")
public class InboundRouteTrunksController {
    private final InboundRouteTrunkRepository inboundRouteTrunkRepository;
    private UserLogger userLogger;
    private InboundRouteRepository inboundRouteRepository;

    @Autowired
    public void setUserLogger(UserLogger userLogger) {
        this.userLogger = userLogger;
    }

    public InboundRouteTrunksController(InboundRouteTrunkRepository inboundRouteTrunkRepository) {
        this.inboundRouteTrunkRepository = inboundRouteTrunkRepository;
    }

    @GetMapping("/{id}")
    public ResponseEntity<?> index(@PathVariable("id") Long id) {
        // The path id identifies the inbound route, and every trunk row linked to it is returned.
        return ResponseEntity.ok(inboundRouteTrunkRepository.findAllByInboundRouteId(id));
    }

    @PostMapping("/{id}")
    @Transactional
    public ResponseEntity<?> deleteAndCreate(@PathVariable("id") Long id,
                                             @Valid @RequestBody List<TblInboundRouteTrunk> trunks) {
        var apiResult = new ApiResult();
        var route = inboundRouteRepository.findById(id).orElse(null);
        if (route == null) {
            apiResult.setHasError(true);
            apiResult.addMessage("Inbound route not found.");
            return ResponseEntity.ok(apiResult);
        }
        try {
            // The rows are removed first so that the saved list replaces the old links instead of
            // adding duplicates beside them.
            var items = inboundRouteTrunkRepository.findAllByInboundRouteId(id);
            if (!items.isEmpty())
                inboundRouteTrunkRepository.deleteAll(items);
            // The posted rows are saved as they are sent; the path id is not written into them.
            inboundRouteTrunkRepository.saveAll(trunks);
            apiResult.setHasError(false);
        } catch (Exception ex) {
            // On failure the delete is rolled back and a failure line is logged here with the
            // route's name; the update log line after the catch block then runs as well.
            TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
            apiResult.setHasError(true);
            apiResult.addMessage("These items are not valid. Error in updating.");
            userLogger.addLog("Failed to Update SIP Trunks of Inbound Route (" + route.getName() + ")");
            apiResult.addMessage(ex.getMessage());
        }
        // This log line runs after both outcomes of the try block.
        userLogger.addLog("Updated SIP Trunks of Inbound Route (" + route.getName() + ")");
        return ResponseEntity.ok(apiResult);
    }

    @Autowired
    public void setInboundRouteRepository(InboundRouteRepository inboundRouteRepository) {
        this.inboundRouteRepository = inboundRouteRepository;
    }
}
