/*
 * Manages inbound routes themselves. It lists them in sequential order with per-route summary
 * counts, fetches one, creates and updates with name checks, saves a reordered list, and deletes a
 * route together with its patterns, trunks, caller ids and action. The five repositories come
 * through the constructor and the logger through a setter. Messages collect in an ApiResult and
 * hasError is set from whether any were added, so the endpoints answer 200 and the client reads
 * the flag.
 */
package ir.melvizo.pline.controllers.inboundRoutes;

import ir.melvizo.pline.models.inboundRoutes.TblInboundRoute;
import ir.melvizo.pline.plineServer.UserLogger;
import ir.melvizo.pline.plineServer.apiResult.ApiResult;
import ir.melvizo.pline.repositories.inboundRoutes.InboundRouteActionRepository;
import ir.melvizo.pline.repositories.inboundRoutes.InboundRouteCallerIdsRepository;
import ir.melvizo.pline.repositories.inboundRoutes.InboundRouteRepository;
import ir.melvizo.pline.repositories.inboundRoutes.InboundRouteTrunkRepository;
import ir.melvizo.pline.repositories.inboundRoutes.InboundRoutesPatternRepository;

import jakarta.validation.Valid;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.interceptor.TransactionAspectSupport;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@CrossOrigin(origins = "*", maxAge = 3600)
@RequestMapping("/inbound-routes")
public class InboundRoutesController {
    private final InboundRouteRepository inboundRouteRepository;
    private final InboundRoutesPatternRepository inboundRoutesPatternRepository;
    private final InboundRouteTrunkRepository inboundRouteTrunkRepository;
    private final InboundRouteActionRepository inboundRouteActionRepository;

    private final InboundRouteCallerIdsRepository inboundRouteCallerIdsRepository;

    private UserLogger userLogger;

    @Autowired
    public void setUserLogger(UserLogger userLogger) {
        this.userLogger = userLogger;
    }

    public InboundRoutesController(
            InboundRouteRepository inboundRouteRepository,
            InboundRoutesPatternRepository inboundRoutesPatternRepository,
            InboundRouteTrunkRepository inboundRouteTrunkRepository,
            InboundRouteActionRepository inboundRouteActionRepository,
            InboundRouteCallerIdsRepository inboundRouteCallerIdsRepository) {
        this.inboundRouteRepository = inboundRouteRepository;
        this.inboundRoutesPatternRepository = inboundRoutesPatternRepository;
        this.inboundRouteTrunkRepository = inboundRouteTrunkRepository;
        this.inboundRouteActionRepository = inboundRouteActionRepository;
        this.inboundRouteCallerIdsRepository = inboundRouteCallerIdsRepository;
    }

    @GetMapping
    public ResponseEntity<?> index() {
        // The routes are sorted by getSequential in ascending order, so sequentials 3, 1, 2 come
        // back as 1, 2, 3. Java's sorted is stable on this ordered stream, so ties keep repository
        // order.
        List<TblInboundRoute> table = inboundRouteRepository.findAll().stream()
                .sorted((x, y) -> Integer.compare(x.getSequential(), y.getSequential())).collect(Collectors.toList());
        // The counts are display fields filled on each listed route, which costs several
        // repository calls per route.
        table.forEach(r -> {
            r.setPatternCount(inboundRoutesPatternRepository.findAllByInboundRouteId(r.getId(), true).size());
            r.setTrunkCount(inboundRouteTrunkRepository.findAllByInboundRouteId(r.getId(), true).size());
            r.setActionSet(inboundRouteActionRepository.findByInboundRouteId(r.getId()).isPresent());
            // The caller ids are counted by loading the whole caller-id table for each route, then
            // keeping rows that are enabled and whose route id equals this one. Objects.equals
            // compares the boxed ids by value, not by reference.
            r.setCallerIdCount((int) inboundRouteCallerIdsRepository.findAll().stream()
                    .filter(x -> x.isEnable() && Objects.equals(x.getInboundRoute().getId(), r.getId())).count());
        });
        return ResponseEntity.ok(table);
    }

    @GetMapping("/{id}")
    public ResponseEntity<?> get(@PathVariable Long id) {
        // When the id is found, the Optional itself is handed to ok. A missing id yields a new
        // TblInboundRoute with status 200 instead of 404.
        var item = inboundRouteRepository.findById(id);
        if (item.isEmpty()) {
            return ResponseEntity.ok(new TblInboundRoute());
        }
        return ResponseEntity.ok(item);
    }

    @PostMapping
    public ResponseEntity<?> create(@Valid @RequestBody TblInboundRoute inboundRoute) {
        var result = new ApiResult();
        try {
            // A null name throws here; the catch below reports it as a save error.
            if (inboundRoute.getName().trim().isBlank()) {
                result.addMessage("The name is Empty");
            }
            // The duplicate lookup uses the name exactly as posted, not its trimmed form.
            if (inboundRouteRepository.findByName(inboundRoute.getName()).isPresent()) {
                result.addMessage("The name is duplicate");
            }
            // Both checks run before this guard, so a client can receive both messages in one
            // reply.
            if (result.getMessages().isEmpty()) {
                inboundRouteRepository.save(inboundRoute);
                userLogger.addLog("Created Inbound Route (" + inboundRoute.getName() + ")");
            }
        } catch (Exception ex) {
            userLogger.addLog("Failed to Create Inbound Route ");
            result.addMessage("An error occurred while saving information\n" + ex.getMessage());
        }
        // The flag is derived from the messages alone: no messages means success.
        result.setHasError(!result.getMessages().isEmpty());
        return ResponseEntity.ok(result);
    }

    @PatchMapping
    public ResponseEntity<?> update(@Valid @RequestBody TblInboundRoute inboundRoute) {
        var result = new ApiResult();
        try {
            if (inboundRoute.getName().trim().isBlank()) {
                result.addMessage("The name is Empty");
            }
            // On update, a name match counts as a duplicate only when it belongs to a different
            // id, so saving a route under its own name passes.
            var data = inboundRouteRepository.findByName(inboundRoute.getName());
            if (data.isPresent()) {
                if (!Objects.equals(data.get().getId(), inboundRoute.getId())) {
                    result.addMessage("The name is duplicate");
                }
            }
            if (result.getMessages().isEmpty()) {
                inboundRouteRepository.save(inboundRoute);
            }
            // This line is logged even when validation messages stopped the save.
            userLogger.addLog("Updated Inbound Route (" + inboundRoute.getName() + ")");
        } catch (Exception ex) {
            userLogger.addLog("Failed to Update Inbound Route (" + inboundRoute.getName() + ")");
            result.addMessage("An error occurred while saving information\n" + ex.getMessage());
        }
        result.setHasError(!result.getMessages().isEmpty());
        return ResponseEntity.ok(result);
    }

    @PatchMapping("/all")
    public ResponseEntity<?> updateAll(@Valid @RequestBody List<TblInboundRoute> inboundRoutes) {
        var result = new ApiResult();
        try {
            // The whole posted list is saved as it is, with no name checks; the log text marks
            // this as the sort path.
            inboundRouteRepository.saveAll(inboundRoutes);
            userLogger.addLog("Updated Inbound Routes (Sort)");
        } catch (Exception ex) {
            userLogger.addLog("Failed to Sort Inbound Routes");
            result.addMessage("An error occurred while saving information\n" + ex.getMessage());
        }
        result.setHasError(!result.getMessages().isEmpty());
        return ResponseEntity.ok(result);
    }

    @DeleteMapping("/{id}")
    @Transactional
    public ResponseEntity<ApiResult> delete(@PathVariable(name = "id") Long id) {

        var apiResult = new ApiResult();
        // The name is read before anything is removed so the log lines can still show it. It is
        // blank when the id matches no route.
        var target = inboundRouteRepository.findById(id).map(TblInboundRoute::getName).orElse("");
        try {
            // Child rows are removed in this order: patterns, trunks, caller ids, then the action.
            // The route row comes last, so nothing that references it remains when it is deleted.
            var patterns = inboundRoutesPatternRepository.findAllByInboundRouteId(id);
            if (!patterns.isEmpty())
                inboundRoutesPatternRepository.deleteAll(patterns);
            var trunks = inboundRouteTrunkRepository.findAllByInboundRouteId(id);
            if (!trunks.isEmpty())
                inboundRouteTrunkRepository.deleteAll(trunks);
            var callerIds = inboundRouteCallerIdsRepository.findAllByInboundRouteId(id);
            if (!callerIds.isEmpty())
                inboundRouteCallerIdsRepository.deleteAll(callerIds);
            var action = inboundRouteActionRepository.findByInboundRouteId(id);
            action.ifPresent(inboundRouteActionRepository::delete);
            var route = inboundRouteRepository.findById(id);
            // If the route row is missing, any child rows found for that id have still been
            // deleted, and the reply reports that the item was not found.
            if (route.isPresent()) {
                userLogger.addLog("Deleted Inbound Route (" + target + ")");
                inboundRouteRepository.delete(route.get());
                apiResult.setHasError(false);
            } else {
                apiResult.setHasError(true);
                apiResult.addMessage("This item not found");
            }
        } catch (Exception ex) {
            // Any failure during the deletes rolls back the deletions already done and yields a
            // generic message plus the exception text.
            TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
            apiResult.setHasError(true);
            userLogger.addLog("Failed to Delete Inbound Route (" + target + ")");
            apiResult.addMessage("This item Can't be deleted.");
            apiResult.addMessage(ex.getMessage());
        }
        return ResponseEntity.ok(apiResult);
    }
}
