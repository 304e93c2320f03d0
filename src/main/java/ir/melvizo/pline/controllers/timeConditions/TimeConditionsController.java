/*
 * Exposes create, read, update and delete endpoints for time conditions, plus the dial patterns
 * used to trigger them. Listing sorts conditions by id and fills in each one's timing count from
 * the timings repository. Creation is gated by a license limit checked against the current number
 * of conditions. Deletion removes a condition's timings before the condition itself. Write
 * endpoints always answer HTTP 200 with an ApiResult whose hasError flag depends only on whether
 * any message was collected.
 */
package ir.melvizo.pline.controllers.timeConditions;

import ir.melvizo.pline.models.timeConditions.TblTimeCondition;
import ir.melvizo.pline.models.timeConditions.TblTimeConditionTiming;
import ir.melvizo.pline.plineServer.FeatureCodeRegistryService;
import ir.melvizo.pline.plineServer.LicenseService;
import ir.melvizo.pline.plineServer.UserLogger;
import ir.melvizo.pline.plineServer.apiResult.ApiResult;
import ir.melvizo.pline.repositories.timeConditions.TimeConditionTimingsRepository;
import ir.melvizo.pline.repositories.timeConditions.TimeConditionsRepository;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.validation.annotation.Validated;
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
@RequestMapping(value = "/time-conditions", produces = "application/json")
@CrossOrigin(origins = "*", maxAge = 3600)
public class TimeConditionsController {

    private UserLogger userLogger;
    /**
     * conditionsRepository and timeConditionsRepository have the same type, and each is filled by
     * its own setter. delete reads the name through timeConditionsRepository but deletes through
     * conditionsRepository.
     */
    private TimeConditionsRepository conditionsRepository;
    private TimeConditionTimingsRepository timeConditionTimingsRepository;
    private TimeConditionsRepository timeConditionsRepository;
    private LicenseService licenseService;
    private FeatureCodeRegistryService featureCodeRegistryService;

    @Autowired
    public void setFeatureCodeRegistryService(FeatureCodeRegistryService featureCodeRegistryService) {
        this.featureCodeRegistryService = featureCodeRegistryService;
    }

    @Autowired
    public void setLicenseService(LicenseService licenseService) {
        this.licenseService = licenseService;
    }

    @Autowired
    public void setTimeConditionTimingsRepository(TimeConditionTimingsRepository timeConditionTimingsRepository) {
        this.timeConditionTimingsRepository = timeConditionTimingsRepository;
    }

    @Autowired
    public void setTimeConditionsRepository(TimeConditionsRepository timeConditionsRepository) {
        this.timeConditionsRepository = timeConditionsRepository;
    }

    @Autowired
    public void setUserLogger(UserLogger userLogger) {
        this.userLogger = userLogger;
    }

    @Autowired
    public void setConditionsRepository(TimeConditionsRepository conditionsRepository) {
        this.conditionsRepository = conditionsRepository;
    }

    @GetMapping
    public ResponseEntity<?> all() {
        List<TblTimeCondition> data = conditionsRepository.findAll().stream()
                .sorted((a, b) -> (a.getId().compareTo(b.getId()))).collect(Collectors.toList());
        // Runs one timings query per condition, so listing n conditions costs n extra queries. The
        // flag passed is true, not the null that TimeConditionTimingController.getAll uses.
        data.forEach((c) -> c.setTimingCount(this.timeConditionTimingsRepository.findAllByTimeConditionId(c.getId(), true).size()));
        return ResponseEntity.ok(data);
    }

    @GetMapping("/{id}")
    public ResponseEntity<?> get(@PathVariable("id") Long id) {
        // The Optional from findById is returned as it is, so the caller gets whatever the JSON
        // mapper produces for a present or empty Optional.
        return ResponseEntity.ok(conditionsRepository.findById(id));
    }

    @GetMapping("/feature-code-patterns")
    public ResponseEntity<?> getFeatureCodePatterns() {
        // Each lookup passes a key and a pattern string. The replacements below only change the
        // result if the returned pattern contains the [01] placeholder and the trailing X. token.
        String manualCode = featureCodeRegistryService.getSystemCode("sys-time-condition-manual", "*2*[01]*X.");
        String autoCode = featureCodeRegistryService.getSystemCode("sys-time-condition-auto", "*2*2*X.");

        // Worked example: if the manual pattern comes back as *2*[01]*X., alwaysFalse becomes
        // *2*0*{id} and alwaysTrue becomes *2*1*{id}. An auto pattern of *2*2*X. becomes
        // *2*2*{id}. The {id} token is left for the client to fill in, and a placeholder that is
        // absent leaves the string unchanged.
        return ResponseEntity.ok(Map.of(
                "alwaysFalse", manualCode.replace("[01]", "0").replace("X.", "{id}"),
                "alwaysTrue", manualCode.replace("[01]", "1").replace("X.", "{id}"),
                "auto", autoCode.replace("X.", "{id}")
        ));
    }

    @PostMapping
    public ResponseEntity<?> create(@Validated @RequestBody TblTimeCondition timeCondition) {
        ApiResult apiResult = new ApiResult();
        try {
            // The limit is compared with the count before this save. When exceedsLimit returns
            // true, the thrown message is collected by the catch below and nothing is saved.
            if (licenseService.exceedsLimit("timeCondition", conditionsRepository.count())) {
                throw new Exception("Time condition license limit exceeded");
            }
            conditionsRepository.save(timeCondition);
            userLogger.addLog("Created  Time Condition (" + timeCondition.getName() + ")");
        } catch (Exception ex) {
            userLogger.addLog("Failed to Create Time Condition (" + timeCondition.getName() + ")");
            apiResult.addMessage(ex.getMessage());
        }
        // hasError is set after the try block, so it is true exactly when a message was added, and
        // in this method only the catch adds one.
        apiResult.setHasError(!apiResult.getMessages().isEmpty());
        return ResponseEntity.ok(apiResult);
    }

    @PatchMapping
    public ResponseEntity<?> update(@Validated @RequestBody TblTimeCondition timeCondition) {
        ApiResult apiResult = new ApiResult();
        try {
            // The request body is saved as a whole entity, so any field left out of the request is
            // stored with whatever value the deserialized object holds for it.
            conditionsRepository.save(timeCondition);
            userLogger.addLog("Updated Time Condition (" + timeCondition.getName() + ")");
        } catch (Exception ex) {
            userLogger.addLog("Filed to Update Time Condition (" + timeCondition.getName() + ")");
            apiResult.addMessage(ex.getMessage());
        }
        apiResult.setHasError(!apiResult.getMessages().isEmpty());
        return ResponseEntity.ok(apiResult);
    }

    @DeleteMapping("/{id}")
    public ResponseEntity<?> delete(@PathVariable("id") Long id) {
        // The name is read before the try block so that both the success log entry and the failure
        // log entry can include it.
        String item = timeConditionsRepository.findById(id).map(TblTimeCondition::getName).orElse(null);
        ApiResult apiResult = new ApiResult();
        try {
            if (item == null) throw new Exception("This item not found");

            // Detecting Time Conditions Timings
            List<TblTimeConditionTiming> timings = timeConditionTimingsRepository
                    .findAll()
                    .stream()
                    .filter(m -> m.getTimeCondition().getId().equals(id)).toList();

            if(!timings.isEmpty()) timeConditionTimingsRepository.deleteAll(timings);

            conditionsRepository.deleteById(id);
            userLogger.addLog("Time Condition (" + item + ") Deleted");
        } catch (Exception ex) {
            apiResult.addMessage(ex.getMessage());
            userLogger.addLog("Deleting Time Condition (" + item + ") was Failed");
        }
        apiResult.setHasError(!apiResult.getMessages().isEmpty());
        return ResponseEntity.ok(apiResult);
    }
}
