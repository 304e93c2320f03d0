/*
 * Reads and rewrites the dial patterns of one outbound route. The write merges by id. Submitted
 * rows without an id are inserted. A row with an id must match a stored pattern of the same route
 * that no earlier row has claimed, and its editable fields are copied onto that stored pattern.
 * Stored patterns the request does not name are deleted. Each validation failure returns before
 * anything is written, and the merge runs in one transaction that is marked rollback-only when an
 * exception is caught. Results are ApiResult bodies at status 200.
 */
package ir.melvizo.pline.controllers.outboundRoute;

import ir.melvizo.pline.models.outbounRoutes.TblOutboundRoute;
import ir.melvizo.pline.models.outbounRoutes.TblOutboundRoutePattern;
import ir.melvizo.pline.plineServer.UserLogger;
import ir.melvizo.pline.plineServer.apiResult.ApiResult;
import ir.melvizo.pline.repositories.outboundRoutes.OutboundRoutePatternsRepository;
import ir.melvizo.pline.repositories.outboundRoutes.OutboundRouteRepository;

import jakarta.validation.Valid;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
@RequestMapping("/outbound-route-patterns")
public class OutboundRoutePatternsController {
    private final OutboundRoutePatternsRepository outboundRoutePatternsRepository;
    private UserLogger userLogger;
    private OutboundRouteRepository outboundRouteRepository;

    @Autowired
    public void setUserLogger(UserLogger userLogger) {
        this.userLogger = userLogger;
    }

    @Autowired
    public void setOutboundRouteRepository(OutboundRouteRepository outboundRouteRepository) {
        this.outboundRouteRepository = outboundRouteRepository;
    }

    /**
     * Spring supplies the pattern repository through this constructor, while the logger and route
     * repository come through the setters above.
     */
    public OutboundRoutePatternsController(OutboundRoutePatternsRepository outboundRoutePatternsRepository) {
        this.outboundRoutePatternsRepository = outboundRoutePatternsRepository;
    }

    @GetMapping("/{id}")
    public ResponseEntity<?> index(
            @PathVariable("id") Long id
    ) {
        return ResponseEntity.ok(outboundRoutePatternsRepository.findAllByOutboundRouteId(id));
    }

    @PostMapping("/{id}")
    @Transactional
    public ResponseEntity<?> create(@PathVariable("id") Long id, @Valid @RequestBody List<TblOutboundRoutePattern> patterns) {
        var apiResult = new ApiResult();
        try {
            // Resolving the route first stops a request for an unknown id before any pattern is
            // read or written.
            TblOutboundRoute route = outboundRouteRepository.findById(id).orElse(null);
            if (route == null) {
                apiResult.setHasError(true);
                apiResult.addMessage("Outbound route not found.");
                return ResponseEntity.ok(apiResult);
            }
            List<TblOutboundRoutePattern> existing = outboundRoutePatternsRepository.findAllByOutboundRouteId(id);
            // Indexes the route's current patterns by id, so a submitted id matches only a pattern
            // owned by this route.
            Map<Long, TblOutboundRoutePattern> existingById = new HashMap<>();
            existing.forEach(pattern -> existingById.put(pattern.getId(), pattern));
            List<TblOutboundRoutePattern> toSave = new ArrayList<>();
            // Holds the ids matched so far. It detects an id repeated within the request and later
            // decides which stored patterns survive.
            Set<Long> retainedIds = new HashSet<>();
            for (TblOutboundRoutePattern submitted : patterns) {
                // A null element in the JSON array ends the whole request; nothing has been
                // written yet, so there is nothing to roll back.
                if (submitted == null) {
                    apiResult.setHasError(true);
                    apiResult.addMessage("Outbound route patterns cannot contain empty rows.");
                    return ResponseEntity.ok(apiResult);
                }
                TblOutboundRoutePattern pattern;
                if (submitted.getId() == null) {
                    pattern = submitted;
                } else {
                    pattern = existingById.get(submitted.getId());
                    // Rejects an id that is not among this route's patterns, or one already
                    // matched earlier in the list. Example: with stored ids 5 and 6 and submitted
                    // ids 5, 5, the second 5 fails the add and the request ends with no changes.
                    if (pattern == null || !retainedIds.add(submitted.getId())) {
                        apiResult.setHasError(true);
                        apiResult.addMessage("A pattern is stale, duplicated, or belongs to another outbound route. Reload the patterns and try again.");
                        return ResponseEntity.ok(apiResult);
                    }
                    // Only these five fields are copied onto the stored pattern, so any other
                    // field sent on an existing row is ignored.
                    pattern.setPattern(submitted.getPattern());
                    pattern.setPrefixNum(submitted.getPrefixNum());
                    pattern.setDropNumber(submitted.getDropNumber());
                    pattern.setSequential(submitted.getSequential());
                    pattern.setEnable(submitted.getEnable());
                }
                // Every saved row is tied to the route from the path, replacing any route the
                // client sent.
                pattern.setOutboundRoute(route);
                toSave.add(pattern);
            }
            // Example: with stored ids 5, 6, 7 and a request holding ids 5 and 7 plus one row
            // without an id, pattern 6 is deleted, 5 and 7 are updated and one row is inserted.
            List<TblOutboundRoutePattern> removed = existing.stream()
                    .filter(pattern -> !retainedIds.contains(pattern.getId()))
                    .toList();
            if (!removed.isEmpty()) {
                outboundRoutePatternsRepository.deleteAll(removed);
            }
            outboundRoutePatternsRepository.saveAll(toSave);
            userLogger.addLog("Updated Patterns Of Outbound Route (" + route.getName() + ")");
            apiResult.setHasError(false);
        } catch (Exception ex) {
            // The exception is caught to build the response, so rollback is requested explicitly
            // to undo any delete or save already done.
            TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
            apiResult.setHasError(true);
            // The route variable belongs to the try block, so the failure log can only cite the
            // path id.
            userLogger.addLog("Failed to Update Patterns Of Outbound Route (" + id + ")");
            apiResult.addMessage("These items are not valid. Error in updating.");
            apiResult.addMessage(ex.getMessage());
        }
        return ResponseEntity.ok(apiResult);
    }
}
