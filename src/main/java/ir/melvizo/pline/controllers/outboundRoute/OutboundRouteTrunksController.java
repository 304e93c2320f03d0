/*
 * Reads and replaces the SIP trunk assignments of one outbound route. Before writing, the replace
 * checks that the route exists, that each submitted row references an existing SIP trunk and that
 * no row names a different route. Any failed check returns an error with nothing written. The
 * stored assignments are then deleted and the submitted rows, bound to the route, are saved inside
 * one transaction that is marked rollback-only when an exception is caught. Responses are
 * ApiResult bodies at status 200, and outcomes go to the user log.
 */
package ir.melvizo.pline.controllers.outboundRoute;

import ir.melvizo.pline.models.TblSipTrunk;
import ir.melvizo.pline.models.outbounRoutes.TblOutboundRoute;
import ir.melvizo.pline.models.outbounRoutes.TblOutboundRouteTrunk;
import ir.melvizo.pline.plineServer.UserLogger;
import ir.melvizo.pline.plineServer.apiResult.ApiResult;
import ir.melvizo.pline.repositories.SipTrunksRepository;
import ir.melvizo.pline.repositories.outboundRoutes.OutboundRouteRepository;
import ir.melvizo.pline.repositories.outboundRoutes.OutboundRouteTrunksRepository;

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
@RequestMapping("/outbound-route-trunks")
public class OutboundRouteTrunksController {
    private final OutboundRouteTrunksRepository outboundRouteTrunksRepository;
    private OutboundRouteRepository outboundRouteRepository;
    private SipTrunksRepository sipTrunksRepository;
    private UserLogger userLogger;

    @Autowired
    public void setUserLogger(UserLogger userLogger) {
        this.userLogger = userLogger;
    }

    /**
     * The trunk-assignment repository comes through this constructor; the other dependencies are
     * set through the setters.
     */
    public OutboundRouteTrunksController(OutboundRouteTrunksRepository outboundRouteTrunksRepository) {
        this.outboundRouteTrunksRepository = outboundRouteTrunksRepository;
    }

    @Autowired
    public void setOutboundRouteRepository(OutboundRouteRepository outboundRouteRepository) {
        this.outboundRouteRepository = outboundRouteRepository;
    }

    @Autowired
    public void setSipTrunksRepository(SipTrunksRepository sipTrunksRepository) {
        this.sipTrunksRepository = sipTrunksRepository;
    }

    @GetMapping("/{id}")
    public ResponseEntity<?> index(
            @PathVariable("id") Long id
    ) {
        return ResponseEntity.ok(outboundRouteTrunksRepository.findAllByOutboundRouteId(id));
    }

    @PostMapping("/{id}")
    @Transactional
    public ResponseEntity<?> create(@PathVariable("id") Long id, @Valid @RequestBody List<TblOutboundRouteTrunk> trunks) {
        var apiResult = new ApiResult();
        try {
            TblOutboundRoute route = outboundRouteRepository.findById(id).orElse(null);
            if (route == null) {
                apiResult.setHasError(true);
                apiResult.addMessage("Outbound route not found.");
                return ResponseEntity.ok(apiResult);
            }
            for (TblOutboundRouteTrunk assignment : trunks) {
                // A null row, or a row with no trunk or no trunk id, reduces to a null id, which
                // fails the check below just as an unknown id does.
                TblSipTrunk sipTrunk = assignment == null ? null : assignment.getSipTrunk();
                Long sipTrunkId = sipTrunk == null ? null : sipTrunk.getId();
                // existsById costs one query per row, so n assignments mean n lookups before any
                // write.
                if (sipTrunkId == null || !sipTrunksRepository.existsById(sipTrunkId)) {
                    apiResult.setHasError(true);
                    apiResult.addMessage("Each outbound route trunk must reference an existing SIP trunk.");
                    return ResponseEntity.ok(apiResult);
                }
                TblOutboundRoute assignmentRoute = assignment.getOutboundRoute();
                // A row may omit its route or the route's id; only a non-null id that differs from
                // the path is rejected, for example path 4 with a row naming route 9.
                if (assignmentRoute != null
                        && assignmentRoute.getId() != null
                        && !id.equals(assignmentRoute.getId())) {
                    apiResult.setHasError(true);
                    apiResult.addMessage("Outbound route trunk belongs to a different route.");
                    return ResponseEntity.ok(apiResult);
                }
                // Binds each row to the loaded route entity, so the save uses the path's route
                // even when the row left it out.
                assignment.setOutboundRoute(route);
            }
            // Only after every row passes are all stored assignments deleted and the submitted
            // list saved as the route's full set.
            List<TblOutboundRouteTrunk> items = outboundRouteTrunksRepository.findAllByOutboundRouteId(id);
            if (!items.isEmpty()) {
                outboundRouteTrunksRepository.deleteAll(items);
            }
            outboundRouteTrunksRepository.saveAll(trunks);
            apiResult.setHasError(false);
            userLogger.addLog("Updated SIP Trunks of Outbound Route (" + route.getName() + ")");
        } catch (Exception ex) {
            // The caught exception would not roll the transaction back on its own, so the deletion
            // is undone by marking it rollback-only.
            TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
            apiResult.setHasError(true);
            apiResult.addMessage("These items are not valid. Error in updating.");
            userLogger.addLog("Failed Updated SIP Trunks of Outbound Route id " + id);
            apiResult.addMessage(ex.getMessage());
        }
        return ResponseEntity.ok(apiResult);
    }
}
