/*
 * Keeps built-in (SYSTEM) feature codes in the feature code table and tells callers which code to
 * use. A row is matched by its uniqueId, or by the default code when no uniqueId matches. Every
 * code goes through DialableNumberConflictService before it is saved or returned, and any conflict
 * gives an empty string, which callers should treat as no usable code. disableMissingSystemCodes
 * turns off system rows whose uniqueId is no longer in the active set.
 */
package ir.melvizo.pline.plineServer;

import ir.melvizo.pline.enums.FeatureCodeSource;
import ir.melvizo.pline.models.features.TblFeatureCode;
import ir.melvizo.pline.repositories.FeatureCodesRepository;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.springframework.stereotype.Service;

@Service
public class FeatureCodeRegistryService {

    private final FeatureCodesRepository featureCodesRepository;
    private final PlineTools plineTools;
    private final DialableNumberConflictService dialableNumberConflictService;

    public FeatureCodeRegistryService(FeatureCodesRepository featureCodesRepository,
                                      PlineTools plineTools,
                                      DialableNumberConflictService dialableNumberConflictService) {
        this.featureCodesRepository = featureCodesRepository;
        this.plineTools = plineTools;
        this.dialableNumberConflictService = dialableNumberConflictService;
    }

    public String syncSystemCode(String uniqueId, String defaultCode, String description, String functions) {
        try {
            // Falls back to the code lookup only when no row has this uniqueId. This is how a row
            // that holds the default code but has another uniqueId is found.
            Optional<TblFeatureCode> existing = featureCodesRepository.findByUniqueId(uniqueId)
                    .or(() -> featureCodesRepository.findByCode(defaultCode));

            TblFeatureCode row;
            if (existing.isEmpty()) {
                row = new TblFeatureCode();
                row.setUniqueId(uniqueId);
                row.setCode(defaultCode);
            } else {
                row = existing.get();
                // The row found by code belongs to another uniqueId, so it is not changed. The
                // fallback check is run with no id, so the existing row counts as a duplicate in
                // it.
                if (!uniqueId.equals(row.getUniqueId())) {
                    plineTools.plineLogger("System feature code conflicts with an existing code (" + defaultCode + ")");
                    return getSafeFallback(defaultCode, null);
                } else if (row.getCode() == null || row.getCode().isBlank()) {
                    row.setCode(defaultCode);
                }
            }

            row.setEnable(true);
            row.setBase(false);
            row.setSource(FeatureCodeSource.SYSTEM);
            row.setDescription(description);
            // Validation uses the row's id, so the row does not conflict with itself. A new row
            // has no id yet, so it is checked against all rows. On any conflict the method returns
            // before save, and the row is not saved.
            List<String> conflicts = dialableNumberConflictService.validateFeatureCode(row.getCode(), row.getId());
            if (!conflicts.isEmpty()) {
                plineTools.plineLogger("System feature code conflicts with another dialable number ("
                        + row.getCode()
                        + "): "
                        + String.join(", ", conflicts));
                return "";
            }
            row.setFunctions(functions);
            featureCodesRepository.save(row);
            return row.getCode();
        } catch (Exception ex) {
            plineTools.plineLogger("System feature code sync failed (" + defaultCode + "): " + ex.getMessage());
            // Any failure during lookup, validation or save is logged, and the method then returns
            // defaultCode only if it passes validation, otherwise an empty string.
            return getSafeFallback(defaultCode, null);
        }
    }

    /**
     * Only rows whose source is SYSTEM are used. A row with the same uniqueId but another source
     * is treated as absent.
     */
    public String getSystemCode(String uniqueId, String fallback) {
        Optional<TblFeatureCode> row = featureCodesRepository.findByUniqueId(uniqueId)
                .filter(item -> item.getSource() == FeatureCodeSource.SYSTEM);
        if (row.isPresent()) {
            TblFeatureCode item = row.get();
            List<String> conflicts = dialableNumberConflictService.validateFeatureCode(item.getCode(), item.getId());
            // The stored code is returned only when it is non-blank and has no conflicts.
            // Otherwise a conflict is logged and the fallback is tried.
            if (conflicts.isEmpty() && item.getCode() != null && !item.getCode().isBlank()) {
                return item.getCode();
            }
            plineTools.plineLogger("System feature code is disabled due to a number conflict ("
                    + item.getCode()
                    + ")");
        }
        // Passes the SYSTEM row's id, if there is one, so the fallback is not reported as a
        // duplicate of that row.
        Long currentId = row.map(TblFeatureCode::getId).orElse(null);
        return getSafeFallback(fallback, currentId);
    }

    private String getSafeFallback(String fallback, Long currentId) {
        // Returns the value unchanged only when it passes validation, otherwise an empty string.
        // An empty fallback always fails, because validateFeatureCode rejects empty codes.
        return dialableNumberConflictService.validateFeatureCode(fallback, currentId).isEmpty() ? fallback : "";
    }

    /**
     * Loads every feature code and disables SYSTEM rows whose uniqueId starts with the prefix, is
     * not in activeUniqueIds and is still enabled. Each changed row is saved on its own, and rows
     * are never deleted.
     */
    public void disableMissingSystemCodes(String uniqueIdPrefix, Set<String> activeUniqueIds) {
        featureCodesRepository.findAll().stream()
                .filter(row -> row.getSource() == FeatureCodeSource.SYSTEM)
                .filter(row -> row.getUniqueId() != null && row.getUniqueId().startsWith(uniqueIdPrefix))
                .filter(row -> !activeUniqueIds.contains(row.getUniqueId()))
                .filter(TblFeatureCode::isEnable)
                .forEach(row -> {
                    row.setEnable(false);
                    featureCodesRepository.save(row);
                });
    }
}
