/*
 * Makes sure a dialable string is used by only one of SIP users, feature codes and hot extensions.
 * Every check first trims the input, and lookups ignore case, so " 100 " and "100" count as the
 * same number. The validate methods return a list of messages, where an empty list means the value
 * may be saved. They take the id of the record being edited so that it does not conflict with
 * itself. findExistingConflicts scans all three tables to report clashes already stored in the
 * database.
 */
package ir.melvizo.pline.plineServer;

import ir.melvizo.pline.repositories.FeatureCodesRepository;
import ir.melvizo.pline.repositories.HotExtensionRepository;
import ir.melvizo.pline.repositories.SipUsersRepository;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class DialableNumberConflictService {

    private final HotExtensionRepository hotExtensionRepository;
    private final SipUsersRepository sipUsersRepository;
    private final FeatureCodesRepository featureCodesRepository;

    public DialableNumberConflictService(HotExtensionRepository hotExtensionRepository,
                                         SipUsersRepository sipUsersRepository,
                                         FeatureCodesRepository featureCodesRepository) {
        this.hotExtensionRepository = hotExtensionRepository;
        this.sipUsersRepository = sipUsersRepository;
        this.featureCodesRepository = featureCodesRepository;
    }

    /**
     * Maps null to an empty string so that callers can use isEmpty instead of checking for null.
     */
    public String normalize(String value) {
        return value == null ? "" : value.trim();
    }

    public boolean isUsedByHotExtension(String value) {
        String normalized = normalize(value);
        // A blank value never counts as taken, and no query is run for it.
        if (normalized.isEmpty()) {
            return false;
        }
        return hotExtensionRepository.findByNumberIgnoreCase(normalized).isPresent();
    }

    public boolean isUsedBySipUser(String value) {
        String normalized = normalize(value);
        if (normalized.isEmpty()) {
            return false;
        }
        return sipUsersRepository.existsByUidIgnoreCase(normalized);
    }

    public boolean isUsedByFeatureCode(String value) {
        String normalized = normalize(value);
        return !normalized.isEmpty() && featureCodesRepository.existsByCodeIgnoreCase(normalized);
    }

    /**
     * Unlike the other two validators, an empty number gives no errors here, so a blank hot
     * extension number passes. For a new record (currentId null), any row with the same number
     * counts as a duplicate. For an edit, the record's own row is excluded.
     */
    public List<String> validateHotExtension(String number, Long currentId) {
        String normalized = normalize(number);
        List<String> errors = new ArrayList<>();
        if (normalized.isEmpty()) {
            return errors;
        }

        boolean duplicateHotExtension;
        if (currentId == null) {
            duplicateHotExtension = hotExtensionRepository.findByNumberIgnoreCase(normalized).isPresent();
        } else {
            duplicateHotExtension = hotExtensionRepository.existsByNumberIgnoreCaseAndIdNot(normalized, currentId);
        }

        if (duplicateHotExtension) {
            errors.add("The entered number is duplicate");
        }
        // The normalized value is passed on, and the helpers trim it again, which has no effect on
        // an already trimmed value.
        if (isUsedBySipUser(normalized)) {
            errors.add("The entered number is already used by a SIP User");
        }
        if (isUsedByFeatureCode(normalized)) {
            errors.add("The entered number is already used by a Feature Code");
        }
        return errors;
    }

    /**
     * An empty UID returns at once with a single error, so no conflict queries run.
     */
    public List<String> validateSipUser(String uid, Long currentId) {
        String normalized = normalize(uid);
        List<String> errors = new ArrayList<>();
        if (normalized.isEmpty()) {
            errors.add("'UID' cannot be Empty");
            return errors;
        }

        // currentId null means a new record, so any matching UID is a duplicate. Otherwise rows
        // with that id are ignored, so saving an unchanged UID passes.
        boolean duplicateSipUser = currentId == null
                ? sipUsersRepository.existsByUidIgnoreCase(normalized)
                : sipUsersRepository.existsByUidIgnoreCaseAndIdNot(normalized, currentId);
        if (duplicateSipUser) {
            errors.add("The SIP User UID is duplicate");
        }
        if (isUsedByHotExtension(normalized)) {
            errors.add("The SIP User UID is already used by a Hot Extension");
        }
        if (isUsedByFeatureCode(normalized)) {
            errors.add("The SIP User UID is already used by a Feature Code");
        }
        return errors;
    }

    /**
     * Follows the same steps as validateSipUser but checks the code against the other two tables.
     * FeatureCodeRegistryService also uses this to decide whether a system code can be used.
     */
    public List<String> validateFeatureCode(String code, Long currentId) {
        String normalized = normalize(code);
        List<String> errors = new ArrayList<>();
        if (normalized.isEmpty()) {
            errors.add("Feature code cannot be Empty");
            return errors;
        }

        boolean duplicateFeatureCode = currentId == null
                ? featureCodesRepository.existsByCodeIgnoreCase(normalized)
                : featureCodesRepository.existsByCodeIgnoreCaseAndIdNot(normalized, currentId);
        if (duplicateFeatureCode) {
            errors.add("The code cannot be repeated");
        }
        if (isUsedBySipUser(normalized)) {
            errors.add("The Feature Code is already used by a SIP User");
        }
        // Searches the hot extension table directly, which matches isUsedByHotExtension here
        // because the value is already non-empty.
        if (hotExtensionRepository.findByNumberIgnoreCase(normalized).isPresent()) {
            errors.add("The Feature Code is already used by a Hot Extension");
        }
        return errors;
    }

    /**
     * Returns one message for each number used more than once across all three tables, including
     * repeats inside a single table. For example, SIP user "100" and hot extension " 100" give:
     * Duplicate dialable number '100' is used by: SIP User ('100'), Hot Extension ('100').
     */
    public List<String> findExistingConflicts() {
        Map<String, List<String>> recordsByNumber = new LinkedHashMap<>();
        Map<String, String> displayNumberByKey = new LinkedHashMap<>();

        sipUsersRepository.findAll().forEach(user ->
                addExistingRecord(recordsByNumber, displayNumberByKey, user.getUid(), "SIP User"));
        featureCodesRepository.findAll().forEach(featureCode ->
                addExistingRecord(recordsByNumber, displayNumberByKey, featureCode.getCode(), "Feature Code"));
        hotExtensionRepository.findAll().forEach(hotExtension ->
                addExistingRecord(recordsByNumber, displayNumberByKey, hotExtension.getNumber(), "Hot Extension"));

        List<String> conflicts = new ArrayList<>();
        // LinkedHashMap keeps numbers in the order they were first seen. Tables are loaded as SIP
        // users, then feature codes, then hot extensions, and each record list keeps that same
        // order.
        recordsByNumber.forEach((key, records) -> {
            if (records.size() > 1) {
                conflicts.add("Duplicate dialable number '"
                        + displayNumberByKey.get(key)
                        + "' is used by: "
                        + String.join(", ", records));
            }
        });
        return conflicts;
    }

    private void addExistingRecord(Map<String, List<String>> recordsByNumber,
                                   Map<String, String> displayNumberByKey,
                                   String value,
                                   String type) {
        String normalized = normalize(value);
        if (normalized.isEmpty()) {
            return;
        }
        // Locale.ROOT keeps the lowercase key the same whatever the server's default locale is, so
        // that "ABC" and "abc" group together.
        String key = normalized.toLowerCase(Locale.ROOT);
        // The first spelling seen is the one shown in messages; later spellings with different
        // case are only listed with their records.
        displayNumberByKey.putIfAbsent(key, normalized);
        recordsByNumber
                .computeIfAbsent(key, ignored -> new ArrayList<>())
                .add(type + " ('" + normalized + "')");
    }
}
