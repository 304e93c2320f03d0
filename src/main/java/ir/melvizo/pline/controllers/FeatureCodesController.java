/*
 * Serves REST endpoints under /feature-codes to list, read, create, update and delete feature code
 * records held by FeatureCodesRepository. Every write runs the same chain before saving: trim the
 * code, check its characters and length, check the shape demanded by a system record's uniqueId
 * (updates only), then ask DialableNumberConflictService for clashes with other dialable numbers.
 * Created records are always forced to the CUSTOM source and counted against the "featurecodes"
 * license limit. Only CUSTOM records can be deleted or have their description, functions and
 * enable flag edited. Every outcome, including failures, comes back as an ApiResult inside a 200
 * response and is written to UserLogger.
 */
package ir.melvizo.pline.controllers;

import ir.melvizo.pline.enums.FeatureCodeSource;
import ir.melvizo.pline.models.features.TblFeatureCode;
import ir.melvizo.pline.plineServer.DialableNumberConflictService;
import ir.melvizo.pline.plineServer.LicenseService;
import ir.melvizo.pline.plineServer.UserLogger;
import ir.melvizo.pline.plineServer.apiResult.ApiResult;
import ir.melvizo.pline.repositories.FeatureCodesRepository;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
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
@RequestMapping("/feature-codes")
public class FeatureCodesController {
    /**
     * Characters any feature code may use: digits, *, #, letters, dot, ! and square brackets. For
     * example "*31[01]*X." passes, while "*7 2" fails on the space.
     */
    private static final Pattern VALID_FEATURE_CODE = Pattern.compile("[0-9#*A-Za-z.!\\[\\]]+");
    /**
     * Exactly one DTMF character, digit, A-D in either case, * or #. Only the sys-callback record
     * uses it.
     */
    private static final Pattern SINGLE_DTMF_DIGIT = Pattern.compile("[0-9A-Da-d*#]");
    /**
     * One or more DTMF characters with nothing else. Only the sys-atxfer- records use it.
     */
    private static final Pattern DTMF_SEQUENCE = Pattern.compile("[0-9A-Da-d*#]+");

    private LicenseService licenseService;
    private FeatureCodesRepository featureCodesRepository;
    private DialableNumberConflictService dialableNumberConflictService;
    private UserLogger userLogger;

    @Autowired
    public void setLicenseService(LicenseService licenseService) {
        this.licenseService = licenseService;
    }

    @Autowired
    public void setUserLogger(UserLogger userLogger) {
        this.userLogger = userLogger;
    }

    @Autowired
    public void setFeatureCodesRepository(FeatureCodesRepository featureCodesRepository) {
        this.featureCodesRepository = featureCodesRepository;
    }

    @Autowired
    public void setDialableNumberConflictService(DialableNumberConflictService dialableNumberConflictService) {
        this.dialableNumberConflictService = dialableNumberConflictService;
    }

    @GetMapping
    public ResponseEntity<?> all() {
        // Sorts in memory by ascending id so the list order does not depend on the repository's
        // order.
        return ResponseEntity.ok(featureCodesRepository.findAll().stream().sorted((a, b) -> a.getId().compareTo(b.getId())).toList());
    }

    @GetMapping("/{id}")
    public ResponseEntity<?> get(@PathVariable("id") final Long id) {
        // The Optional from the repository goes straight into the body; there is no separate
        // not-found branch here.
        return ResponseEntity.ok(this.featureCodesRepository.findById(id));
    }

    @PostMapping
    public ResponseEntity<?> add(@RequestBody TblFeatureCode featureCode) {
        ApiResult apiResult = new ApiResult();

        try {
            // Trims before validating so stray spaces around "*72" do not fail the pattern, and
            // the trimmed form is the one that gets stored.
            featureCode.setCode(featureCode.getCode() == null ? null : featureCode.getCode().trim());
            if (!isValidFeatureCode(featureCode.getCode())) {
                apiResult.setHasError(true);
                apiResult.addMessage("Feature code is invalid");
                return ResponseEntity.ok(apiResult);
            }

            // Passes null as the id because the new record has no id yet, whereas update passes
            // the record's own id.
            final List<String> conflicts = dialableNumberConflictService.validateFeatureCode(featureCode.getCode(), null);
            if (!conflicts.isEmpty()) {
                conflicts.forEach(apiResult::addMessage);
                apiResult.setHasError(true);
                return ResponseEntity.ok(apiResult);
            }

            // The client cannot choose the id, the source or the base flag on create, so nothing
            // made here replaces a stored record or can later count as a system or built-in code.
            featureCode.setId(null);
            featureCode.setSource(FeatureCodeSource.CUSTOM);
            featureCode.setBase(false);
            // A missing or blank uniqueId gets "custom-" plus a random UUID. A supplied one is
            // only trimmed and is not checked against existing records.
            if (featureCode.getUniqueId() == null || featureCode.getUniqueId().trim().isEmpty()) {
                featureCode.setUniqueId("custom-" + UUID.randomUUID());
            } else {
                featureCode.setUniqueId(featureCode.getUniqueId().trim());
            }

            // The count of CUSTOM records is taken before this one is saved. If exceedsLimit says
            // the count is over the limit, nothing is saved and only an error message is returned.
            if (licenseService.exceedsLimit("featurecodes", featureCodesRepository.countBySource(FeatureCodeSource.CUSTOM))) {
                apiResult.setHasError(true);
                apiResult.addMessage("Feature code license limit exceeded");
            } else {
                this.featureCodesRepository.save(featureCode);
                userLogger.addLog("Feature Code (" + featureCode.getCode() + ") Created");
            }
        } catch (Exception ex) {
            // The exception detail is not passed to the client. hasError is not set here because
            // the line after the try derives it from the message.
            apiResult.addMessage("An error occurred while saving data");
            userLogger.addLog("Failed to Create Feature Code (" + featureCode.getCode() + ")");
        }

        // Catches both the license branch and the catch block: any message at all means an error.
        // The early returns above skip this line and set hasError themselves.
        apiResult.setHasError(!apiResult.getMessages().isEmpty());
        return ResponseEntity.ok(apiResult);
    }

    @PatchMapping
    public ResponseEntity<?> update(@RequestBody TblFeatureCode featureCode) {
        ApiResult apiResult = new ApiResult();
        try {
            // The id in the body picks the stored record. All later checks and the save work on
            // that stored copy, not on the request object.
            final Optional<TblFeatureCode> current = featureCodesRepository.findById(featureCode.getId());
            if (current.isEmpty()) {
                apiResult.setHasError(true);
                apiResult.addMessage("Feature code not found");
                return ResponseEntity.ok(apiResult);
            }

            final TblFeatureCode existing = current.get();
            final String updatedCode = featureCode.getCode() == null ? null : featureCode.getCode().trim();
            if (!isValidFeatureCode(updatedCode)) {
                apiResult.setHasError(true);
                apiResult.addMessage("Feature code is invalid");
                return ResponseEntity.ok(apiResult);
            }

            // Runs only after isValidFeatureCode has passed, so updatedCode is known to be
            // non-null and non-blank inside the check.
            final String systemCodeError = validateManagedFeatureCode(existing, updatedCode);
            if (systemCodeError != null) {
                apiResult.setHasError(true);
                apiResult.addMessage(systemCodeError);
                return ResponseEntity.ok(apiResult);
            }

            // Passing the existing id lets the conflict check handle the record's own current
            // number differently from other records' numbers.
            final List<String> conflicts = dialableNumberConflictService.validateFeatureCode(updatedCode, existing.getId());
            if (!conflicts.isEmpty()) {
                conflicts.forEach(apiResult::addMessage);
                apiResult.setHasError(true);
                return ResponseEntity.ok(apiResult);
            }

            existing.setCode(updatedCode);
            // For system and built-in records only the code changes. Any description, functions or
            // enable value sent in the request is ignored for them.
            if (existing.getSource() == FeatureCodeSource.CUSTOM) {
                existing.setDescription(featureCode.getDescription());
                existing.setFunctions(featureCode.getFunctions());
                existing.setEnable(featureCode.isEnable());
            }

            this.featureCodesRepository.save(existing);
            userLogger.addLog("Feature Code (" + updatedCode + ") Updated");
        } catch (Exception ex) {
            userLogger.addLog("Failed to Update Feature Code (" + featureCode.getCode() + ") ");
            apiResult.addMessage("An error occurred while saving data");
        }

        apiResult.setHasError(!apiResult.getMessages().isEmpty());
        return ResponseEntity.ok(apiResult);
    }

    @DeleteMapping("/{id}")
    public ResponseEntity<?> delete(@PathVariable("id") final Long id) {
        ApiResult apiResult = new ApiResult();
        Optional<TblFeatureCode> tblFeatureCode = this.featureCodesRepository.findById(id);
        if (tblFeatureCode.isEmpty()) {
            apiResult.setHasError(true);
            apiResult.addMessage("Feature code not found");
            return ResponseEntity.ok(apiResult);
        }
        String item = tblFeatureCode.get().getCode();
        // Only CUSTOM records can be deleted. The code is read beforehand so the log line can name
        // it even after the row is gone.
        if (tblFeatureCode.get().getSource() != FeatureCodeSource.CUSTOM) {
            apiResult.setHasError(true);
            apiResult.addMessage("System and built-in feature codes cannot be deleted");
            return ResponseEntity.ok(apiResult);
        }

        try {
            this.featureCodesRepository.deleteById(id);
            userLogger.addLog("Feature Code (" + item + ") Deleted");
        } catch (Exception ex) {
            apiResult.addMessage("An error occurred while deleting data");
            userLogger.addLog("Failed to Delete Feature Code (" + item + ")");
        }

        apiResult.setHasError(!apiResult.getMessages().isEmpty());
        return ResponseEntity.ok(apiResult);
    }

    private boolean isValidFeatureCode(final String code) {
        // Returns false for null, blank, more than 64 characters or any character outside
        // VALID_FEATURE_CODE. The pattern must match the whole string.
        return code != null && !code.isBlank()
                && code.length() <= 64
                && VALID_FEATURE_CODE.matcher(code).matches();
    }

    private String validateManagedFeatureCode(final TblFeatureCode current, final String code) {
        // CUSTOM codes need no fixed shape. Each later rule applies only to the record whose
        // uniqueId it names, and a uniqueId no rule names passes.
        if (current.getSource() == FeatureCodeSource.CUSTOM) return null;

        final String uniqueId = current.getUniqueId();
        // "5" passes and "55" fails, because the callback code must be exactly one DTMF character.
        if ("sys-callback".equals(uniqueId) && !SINGLE_DTMF_DIGIT.matcher(code).matches()) {
            return "The callback feature code must be one DTMF digit";
        }
        // A DTMF prefix followed by the literal "X.". For example "**X." passes, while "**" and
        // "**5" fail.
        if ("sys-directed-pickup".equals(uniqueId) && !code.matches("[0-9A-Da-d*#]+X\\.")) {
            return "Directed pickup code must be a DTMF prefix followed by X.";
        }
        // All three spy records share one shape: a DTMF prefix followed by one dot, as in "*222.".
        // A code without the trailing dot, such as "*222", fails.
        if (("sys-spy-listen".equals(uniqueId) || "sys-spy-help".equals(uniqueId) || "sys-spy-conference".equals(uniqueId))
                && !code.matches("[0-9A-Da-d*#]+\\.")) {
            return "Spy feature code must be a DTMF prefix followed by a dot wildcard";
        }
        // A DTMF prefix, then the literal "[01]*X.". For example "*28[01]*X." passes.
        if ("sys-time-condition-manual".equals(uniqueId) && !code.matches("[0-9A-Da-d*#]+\\[01\\]\\*X\\.")) {
            return "Manual time-condition code must be a DTMF prefix followed by [01]*X.";
        }
        // A DTMF prefix, "*", one DTMF character, then "*X.". For example "*27*1*X." splits into
        // "*27", "*1" and "*X." and passes.
        if ("sys-time-condition-auto".equals(uniqueId) && !code.matches("[0-9A-Da-d*#]+\\*[0-9A-Da-d*#]\\*X\\.")) {
            return "Automatic time-condition code must be a DTMF prefix and digit followed by *X.";
        }
        // Unlike the exact matches above, this rule covers every uniqueId that starts with
        // "sys-atxfer-". Such codes may hold only DTMF characters, so "*2" passes and "*2X" fails.
        if (uniqueId != null && uniqueId.startsWith("sys-atxfer-") && !DTMF_SEQUENCE.matcher(code).matches()) {
            return "Asterisk transfer feature code must contain DTMF digits";
        }
        return null;
    }
}
