/*
 * Serves REST endpoints under /hotlines to list, read, create, update and delete hot extension
 * numbers kept in HotExtensionRepository. On create and update the number is first normalized by
 * DialableNumberConflictService, rejected if it ends up empty, and checked against other dialable
 * numbers before saving. Only create checks the "hotExtension" license limit. Results go back as
 * an ApiResult, with exception messages passed through to the client, and each action is logged
 * through UserLogger.
 */
package ir.melvizo.pline.controllers;

import ir.melvizo.pline.models.TblHotExtensions;
import ir.melvizo.pline.plineServer.DialableNumberConflictService;
import ir.melvizo.pline.plineServer.LicenseService;
import ir.melvizo.pline.plineServer.UserLogger;
import ir.melvizo.pline.plineServer.apiResult.ApiResult;
import ir.melvizo.pline.repositories.HotExtensionRepository;

import java.util.List;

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
@CrossOrigin(origins = "*", maxAge = 3600)
@RequestMapping("/hotlines")
public class HotExtensionsController {

    private LicenseService licenseService;
    private HotExtensionRepository hotExtensionRepository;
    private DialableNumberConflictService dialableNumberConflictService;

    @Autowired
    public void setLicenseService(LicenseService licenseService) {
        this.licenseService = licenseService;
    }

    private UserLogger userLogger;

    @Autowired
    public void setUserLogger(UserLogger userLogger) {
        this.userLogger = userLogger;
    }

    @Autowired
    public void setHotExtensionRepository(HotExtensionRepository hotExtensionRepository) {
        this.hotExtensionRepository = hotExtensionRepository;
    }

    @Autowired
    public void setDialableNumberConflictService(DialableNumberConflictService dialableNumberConflictService) {
        this.dialableNumberConflictService = dialableNumberConflictService;
    }

    @GetMapping
    public ResponseEntity<?> all() {
        return ResponseEntity.ok(hotExtensionRepository.findAll());
    }

    @GetMapping("/{id}")
    public ResponseEntity<?> get(@PathVariable("id") final Long id) {
        return ResponseEntity.ok(hotExtensionRepository.findById(id));
    }

    @PostMapping
    public ResponseEntity<?> create(@Validated @RequestBody TblHotExtensions hotLine) {
        final ApiResult apiResult = new ApiResult();
        try {
            // Normalizes before the empty check, so the empty check and the conflict check both
            // see the same normalized form that gets saved.
            hotLine.setNumber(dialableNumberConflictService.normalize(hotLine.getNumber()));
            if (hotLine.getNumber().isEmpty()) {
                apiResult.setHasError(true);
                apiResult.addMessage("Number cannot be Empty");
                return ResponseEntity.ok(apiResult);
            }
            // Uses the total count of all hot extensions, taken before this one is saved. Update
            // does not repeat this check.
            if (licenseService.exceedsLimit("hotExtension", hotExtensionRepository.count())) {
                apiResult.setHasError(true);
                apiResult.addMessage("Hot extension license limit exceeded");
                return ResponseEntity.ok(apiResult);
            }

            // Passes null as the id because a new record has no id to compare against.
            final List<String> conflicts = dialableNumberConflictService.validateHotExtension(hotLine.getNumber(), null);
            if (!conflicts.isEmpty()) {
                conflicts.forEach(apiResult::addMessage);
                apiResult.setHasError(true);
                return ResponseEntity.ok(apiResult);
            }

            hotExtensionRepository.save(hotLine);
            userLogger.addLog("Created HotExtension (" + hotLine.getNumber() + ")");
            apiResult.setHasError(false);
        } catch (Exception ex) {
            apiResult.setHasError(true);
            userLogger.addLog("Failed to Create HotExtension (" + hotLine.getNumber() + ")");
            // The raw exception message becomes the client-facing error text.
            apiResult.addMessage(ex.getMessage());
        }
        return ResponseEntity.ok(apiResult);
    }

    @PatchMapping
    public ResponseEntity<?> update(@Validated @RequestBody TblHotExtensions hotLine) {
        final ApiResult apiResult = new ApiResult();
        try {
            hotLine.setNumber(dialableNumberConflictService.normalize(hotLine.getNumber()));
            if (hotLine.getNumber().isEmpty()) {
                apiResult.setHasError(true);
                apiResult.addMessage("Number cannot be Empty");
                return ResponseEntity.ok(apiResult);
            }

            // Passes the incoming id so the conflict check can handle the record's own current
            // number differently from other records' numbers.
            final List<String> conflicts = dialableNumberConflictService.validateHotExtension(hotLine.getNumber(), hotLine.getId());
            if (!conflicts.isEmpty()) {
                conflicts.forEach(apiResult::addMessage);
                apiResult.setHasError(true);
                return ResponseEntity.ok(apiResult);
            }

            userLogger.addLog("HotExtension (" + hotLine.getNumber() + ") Updated");
            // The whole request object is saved as sent, so every field of the stored record is
            // replaced, not just the number.
            hotExtensionRepository.save(hotLine);
            apiResult.setHasError(false);
        } catch (Exception ex) {
            apiResult.setHasError(true);
            userLogger.addLog("Failed to Update HotExtension (" + hotLine.getNumber() + ")");

            apiResult.addMessage(ex.getMessage());
        }
        return ResponseEntity.ok(apiResult);
    }

    @DeleteMapping("/{id}")
    public ResponseEntity<?> delete(@PathVariable("id") Long id) {
        final ApiResult apiResult = new ApiResult();
        // Reads the number before deleting so both log lines can name it. An unknown id answers
        // "HotExtension not found".
        String item = hotExtensionRepository.findById(id).map(TblHotExtensions::getNumber).orElse(null);
        if (item == null) {
            apiResult.setHasError(true);
            apiResult.addMessage("HotExtension not found");
            return ResponseEntity.ok(apiResult);
        }

        try {
            hotExtensionRepository.deleteById(id);
            userLogger.addLog("HotExtension (" + item + ") was Deleted");
            apiResult.setHasError(false);
        } catch (Exception ex) {
            apiResult.setHasError(true);
            userLogger.addLog("Deleting HotExtension (" + item + ")was Failed");
            apiResult.addMessage(ex.getMessage());
        }

        return ResponseEntity.ok(apiResult);
    }
}
