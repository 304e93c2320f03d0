/*
 * Exposes REST endpoints under /outbound-routes to list, read, create, update, reorder and delete
 * outbound routes. Routes live in one repository, and their patterns, trunks and users live in
 * three child repositories keyed by the route id. The listing sorts routes and fills in counts of
 * enabled child rows. Create and update gather validation problems as messages in an ApiResult and
 * save only when there are none. Delete removes the child rows and then the route inside one
 * transaction. Handlers answer through ResponseEntity.ok and report failures through the
 * ApiResult's hasError flag and messages, logging outcomes through UserLogger.
 */
package ir.melvizo.pline.controllers.outboundRoute;

import ir.melvizo.pline.models.outbounRoutes.TblOutboundRoute;
import ir.melvizo.pline.models.outbounRoutes.TblOutboundRoutePattern;
import ir.melvizo.pline.models.outbounRoutes.TblOutboundRouteTrunk;
import ir.melvizo.pline.models.outbounRoutes.TblOutboundRouteUser;
import ir.melvizo.pline.plineServer.UserLogger;
import ir.melvizo.pline.plineServer.apiResult.ApiResult;
import ir.melvizo.pline.repositories.outboundRoutes.OutboundRoutePatternsRepository;
import ir.melvizo.pline.repositories.outboundRoutes.OutboundRouteRepository;
import ir.melvizo.pline.repositories.outboundRoutes.OutboundRouteTrunksRepository;
import ir.melvizo.pline.repositories.outboundRoutes.OutboundRouteUsersRepository;

import jakarta.validation.Valid;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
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
@CrossOrigin(value = "*", maxAge = 3600L)
@RequestMapping("/outbound-routes")
public class OutboundRoutesController {

    /**
     * The repositories are final and come in through the constructor, so they are set before any
     * request is handled.
     */
    private final OutboundRouteRepository outboundRouteRepository;
    private final OutboundRoutePatternsRepository outboundRoutePatternsRepository;
    private final OutboundRouteTrunksRepository outboundRouteTrunksRepository;
    private final OutboundRouteUsersRepository outboundRouteUsersRepository;
    private UserLogger userLogger;
    @Autowired
    public void setUserLogger(UserLogger userLogger)
    {
        this.userLogger =userLogger;
    }
    public OutboundRoutesController(OutboundRouteRepository outboundRouteRepository, OutboundRoutePatternsRepository outboundRoutePatternsRepository, OutboundRouteTrunksRepository outboundRouteTrunksRepository, OutboundRouteUsersRepository outboundRouteUsersRepository) {
        this.outboundRouteRepository = outboundRouteRepository;
        this.outboundRoutePatternsRepository = outboundRoutePatternsRepository;
        this.outboundRouteTrunksRepository = outboundRouteTrunksRepository;
        this.outboundRouteUsersRepository = outboundRouteUsersRepository;
    }

    /**
     * Returns every route in ascending getSequential order, with transient counts of enabled
     * patterns, trunks and, for private routes, users.
     */
    @GetMapping
    public ResponseEntity<?> index() {
        List<TblOutboundRoute> table = outboundRouteRepository.findAll()
                .stream().sorted(Comparator.comparing(TblOutboundRoute::getSequential)).collect(Collectors.toList());
        // Each route costs two or three extra queries, so the work grows with the number of
        // routes. Only the sizes of the returned lists are kept.
        table.forEach(r -> {
            r.setPatternCount(outboundRoutePatternsRepository.findAllByOutboundRouteIdAndEnable(r.getId(), true).size());
            r.setTrunkCount(outboundRouteTrunksRepository.findAllByOutboundRouteIdAndEnable(r.getId(), true).size());
            // Public routes report a user count of 0 whatever user rows exist for them. Only
            // private routes query the users repository.
            if (r.isPrivateRoute()) {
                r.setUserCount(outboundRouteUsersRepository.findAllByOutboundRouteIdAndEnable(r.getId(), true).size());
            } else {
                r.setUserCount(0);
            }

        });

        return ResponseEntity.ok(table);
    }

    @GetMapping("/{id}")
    public ResponseEntity<?> get(@PathVariable Long id) {
        Optional<TblOutboundRoute> item = outboundRouteRepository.findById(id);
        // An unknown id still gets a 200 reply, with a freshly constructed empty route, so clients
        // detect absence from its empty fields rather than from the status.
        if (item.isEmpty()) {
            return ResponseEntity.ok(new TblOutboundRoute());
        }
        return ResponseEntity.ok(item);
    }


    @PostMapping
    public ResponseEntity<?> create(@Valid @RequestBody TblOutboundRoute outboundRoute) {
        ApiResult result = new ApiResult();
        try {
            // A null name makes trim throw a NullPointerException. The catch below turns it into
            // an error message instead of a server error.
            if (outboundRoute.getName().trim().isBlank()) {
                result.addMessage("The name is Empty");
            }
            // The lookup uses the name as sent, not trimmed, so " Out1" and "Out1" are different
            // query arguments here.
            if (outboundRouteRepository.findByName(outboundRoute.getName()).isPresent()) {
                result.addMessage("The name is duplicate");
            }
            // Both checks run before this decision, so a reply can carry both the empty and the
            // duplicate message at once.
            if (result.getMessages().isEmpty()) {
                outboundRouteRepository.save(outboundRoute);
                userLogger.addLog("Created Outbound Route ("+outboundRoute.getName()+")");
            }
        } catch (Exception ex) {
            userLogger.addLog("Failed to Create OutBoundRoute");
            result.addMessage("An error occurred while saving information\n" + ex.getMessage());
        }
        // hasError is derived from the messages, so it is true exactly when a validation or
        // exception message was added.
        result.setHasError(!result.getMessages().isEmpty());
        return ResponseEntity.ok(result);
    }

    /**
     * Saves the whole list as sent, which is how a new route order is stored. No blank or
     * duplicate name check runs here.
     */
    @PatchMapping("/all")
    public ResponseEntity<?> updateAll(@Valid @RequestBody List<TblOutboundRoute> outboundRoutes) {
        ApiResult result = new ApiResult();
        try {
            outboundRouteRepository.saveAll(outboundRoutes);
        } catch (Exception ex) {
            result.addMessage("An error occurred while saving information\n" + ex.getMessage());
            userLogger.addLog("Failed to Sort Outbound Routes");
        }

        result.setHasError(!result.getMessages().isEmpty());
        // This runs whether or not saveAll failed, so a failed save records both the failure entry
        // and this one.
        userLogger.addLog("Updated Outbound Routes (Sort)");
        return ResponseEntity.ok(result);
    }

    @PatchMapping
    public ResponseEntity<?> update(@Valid @RequestBody TblOutboundRoute outboundRoute) {
        ApiResult result = new ApiResult();
        try {
            if (outboundRoute.getName().trim().isBlank()) {
                result.addMessage("The name is Empty");
            }
            Optional<TblOutboundRoute> data = outboundRouteRepository.findByName(outboundRoute.getName());
            // A name match counts as a duplicate only when it belongs to another id. For example,
            // if "Out1" has id 5, saving id 5 as "Out1" passes, while id 7 as "Out1" fails. A
            // route with a null id also fails, since Objects.equals(5, null) is false.
            if (data.isPresent() && !Objects.equals(data.get().getId(), outboundRoute.getId())) {
                result.addMessage("The name is duplicate");
            }
            if (result.getMessages().isEmpty()) {
                outboundRouteRepository.save(outboundRoute);
            }
        } catch (Exception ex) {
            result.addMessage("An error occurred while saving information\n" + ex.getMessage());
            userLogger.addLog("Failed to Updated Outbound Route ("+outboundRoute.getName()+")");
        }
        result.setHasError(!result.getMessages().isEmpty());
        userLogger.addLog("Updated Outbound Route ("+outboundRoute.getName()+")");
        return ResponseEntity.ok(result);
    }


    /**
     * Child rows go first, so no pattern, trunk or user row is left with a deleted route's id. The
     * transaction lets a failure undo every step together.
     */
    @DeleteMapping("/{id}")
    @Transactional
    public ResponseEntity<ApiResult> delete(@PathVariable(name = "id") Long id) {
        ApiResult apiResult = new ApiResult();
        // The name is read before anything is deleted, so the log entry can still name the route.
        // For an unknown id it is null and the log shows "null".
        String target = outboundRouteRepository.findById(id).map(TblOutboundRoute::getName).orElse(null);
        try {
            List<TblOutboundRoutePattern> patterns = outboundRoutePatternsRepository.findAllByOutboundRouteId(id);
            if (!patterns.isEmpty()) {
                outboundRoutePatternsRepository.deleteAll(patterns);
            }
            List<TblOutboundRouteTrunk> trunks = outboundRouteTrunksRepository.findAllByOutboundRouteId(id);
            if (!trunks.isEmpty()) {
                outboundRouteTrunksRepository.deleteAll(trunks);
            }
            List<TblOutboundRouteUser> users = outboundRouteUsersRepository.findAllByOutboundRouteId(id);
            if (!users.isEmpty()) {
                outboundRouteUsersRepository.deleteAll(users);
            }
            // If the route is missing, its child rows for this id are still removed and committed,
            // because no exception is thrown. Only the reply reports the error.
            Optional<TblOutboundRoute> route = outboundRouteRepository.findById(id);
            if (route.isPresent()) {
                outboundRouteRepository.delete(route.get());
                apiResult.setHasError(false);
            } else {
                apiResult.setHasError(true);
                apiResult.addMessage("This item not found");
            }
        } catch (Exception ex) {
            // The exception is caught here, so Spring would not roll back on its own. Marking the
            // transaction rollback-only restores any child rows already deleted.
            TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
            apiResult.setHasError(true);
            apiResult.addMessage("This item Can't be deleted.");
            apiResult.addMessage(ex.getMessage());
        }
        userLogger.addLog("Deleted Outbound Route ("+target+")");
        return ResponseEntity.ok(apiResult);
    }
}
