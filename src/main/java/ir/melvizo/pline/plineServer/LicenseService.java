/*
 * Reads a license file from disk, checks it and turns it into the LicenseInformation that the
 * module-limit queries consult. checkLicense strips whitespace and splits the text into a
 * Base64URL payload and a hex signature. It validates the decoded JSON strictly against fixed
 * field sets and maps it onto LicenseInformation. The result is marked valid only when the
 * recomputed SHA-512 signature, the host UUID serial and the date window all agree. Every public
 * query calls checkLicense again, so each call rereads and re-verifies the file. A bad license is
 * returned with all modules disabled instead of thrown, and failures go to PlineTools when it has
 * been injected.
 */
package ir.melvizo.pline.plineServer;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import ir.melvizo.pline.models.licenseInfo.AccessModules;
import ir.melvizo.pline.models.licenseInfo.LicenseInformation;
import ir.melvizo.pline.plineServer.tools.GlobalTools;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Base64;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
public class LicenseService {
    /**
     * Format tried first by parseLicenseDate, e.g. "2030-01-31 23:59:59".
     */
    private static final DateTimeFormatter LICENSE_DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /**
     * The payload's appName must equal this exactly, with matching case, or validation throws.
     */
    private static final String EXPECTED_APP_NAME = "CTI";
    /**
     * Placed on both sides of the payload text before hashing to form the expected signature.
     */
    private final static String LICENSE_SECRET = "LICENSE_SECRET_PLACEHOLDER";
    /**
     * Accepts exactly 128 hex digits in either case; the signature is lower-cased before
     * comparison.
     */
    private static final Pattern SHA512_HEX = Pattern.compile("[0-9a-fA-F]{128}");

    /**
     * The top-level payload must contain exactly these keys, no more and no fewer.
     */
    private static final Set<String> LICENSE_FIELDS =
            Set.of("serial", "startTime", "expireTime", "personInfo", "accessModules", "appName", "generatedAt");
    /**
     * personInfo must contain exactly these keys, each holding a string that may be empty.
     */
    private static final Set<String> PERSON_FIELDS = Set.of(
            "fullName", "email", "mobile", "company_name", "f_name", "l_name", "phone_number", "address", "type_person",
            "type_job", "fax");

    /**
     * When this is null, failures are printed to standard error instead.
     */
    private PlineTools plineTools;

    @Autowired
    public void setPlineTools(PlineTools plineTools) {
        this.plineTools = plineTools;
    }

    /**
     * Rereads and re-verifies the license file on each call; no result is kept between calls.
     */
    public LicenseInformation getLicenseInformation() {
        return checkLicense();
    }

    public int getLimit(String module) {
        return getLicenseInformation().getAccessModules().limit(module);
    }

    public boolean exceedsLimit(String module, long currentCount) {
        return getLicenseInformation().getAccessModules().exceeds(module, currentCount);
    }

    /**
     * A negative limit (the payload allows -1) means unlimited and becomes Long.MAX_VALUE; e.g. -1
     * gives 9223372036854775807 while 25 stays 25.
     */
    public long generationLimit(String module) {
        int limit = getLimit(module);

        return limit < 0 ? Long.MAX_VALUE : limit;
    }

    /**
     * Requires a valid license, a known module name and a nonzero limit, so both -1 (unlimited)
     * and positive limits count as enabled.
     */
    public boolean isModuleEnabled(String module) {
        LicenseInformation license = getLicenseInformation();
        return license.isValid() && AccessModules.isLicenseModuleName(module)
                && license.getAccessModules().limit(module) != 0;
    }

    /**
     * Returns the digest as 128 lowercase hex characters, left-padded because BigInteger.toString
     * drops leading zeros; a digest whose first byte is 0x0a would otherwise yield only 127
     * characters.
     */
    private String encryptSha512String(String input) {

        try {
            // Static getInstance method is called with hashing SHA-512
            MessageDigest md = MessageDigest.getInstance("SHA-512");

            // Compute message digest of the input, returning the array of bytes
            byte[] messageDigest = md.digest(input.getBytes(StandardCharsets.UTF_8));

            // Convert byte array into signum representation
            BigInteger no = new BigInteger(1, messageDigest);

            // Convert message digest into a 128 character hex value
            StringBuilder hashText = new StringBuilder(no.toString(16));

            // Add preceding 0s to make the hex value a 128-character value
            while (hashText.length() < 128) {
                hashText.insert(0, "0");
            }

            return hashText.toString();
        } catch (NoSuchAlgorithmException e) {
            // For specifying wrong message digest algorithms
            throw new IllegalStateException("SHA-512 is not available", e);
        }
    }

    // بررسی اعتبار لایسنس
    public LicenseInformation checkLicense() {
        // Uses license.lic under the base directory.
        return checkLicense(null);
    }

    /**
     * Does not throw for a bad license: each failure is logged and yields an invalid result with
     * modules disabled.
     */
    public LicenseInformation checkLicense(String filename) {

        if (filename == null) {
            filename = GlobalTools.getBaseDir() + "/license.lic";
        }

        // Created up front so the catch block and the steps after it still have an object if
        // parsing fails before treeToValue replaces it.
        LicenseInformation licenseInformation = new LicenseInformation();

        try {
            File licenseFile = new File(filename);
            if (!licenseFile.isFile()) {
                throw new IllegalArgumentException("License file not found: " + filename);
            }

            // Whitespace anywhere in the token is ignored
            String token = Files.readString(licenseFile.toPath(), StandardCharsets.UTF_8)
                    .replaceAll("\\s+", "");
            // Limit -1 keeps trailing empty parts, so "abc." splits into two parts with an empty
            // signature; that and "a.b.c" are both rejected below.
            String[] data = token.split("\\.", -1);

            if (data.length != 2 || data[0].isBlank() || data[1].isBlank()) {
                throw new IllegalArgumentException("License must have exactly two parts: payload.signature");
            }

            if (!SHA512_HEX.matcher(data[1]).matches()) {
                throw new IllegalArgumentException(
                        "License signature must be a 128-character SHA-512 hex value");
            }

            final byte[] decodedBytes;
            try {
                // Uses the URL-safe alphabet with '-' and '_'; any other character makes the
                // payload fail here.
                decodedBytes = Base64.getUrlDecoder().decode(data[0]);
            } catch (IllegalArgumentException ex) {
                throw new IllegalArgumentException("License payload is not valid Base64URL", ex);
            }

            String body = new String(decodedBytes, StandardCharsets.UTF_8);

            // Unknown properties fail the mapping and duplicate keys fail readTree, so a payload
            // cannot carry two values for one field.
            ObjectMapper objectMapper = new ObjectMapper()
                    .enable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
                    .enable(DeserializationFeature.FAIL_ON_READING_DUP_TREE_KEY);
            JsonNode root = objectMapper.readTree(body);
            // Runs before mapping and also adds absent access modules to the tree as 0, so
            // treeToValue sees every module.
            validateLicenseDocument(root);
            licenseInformation = objectMapper.treeToValue(root, LicenseInformation.class);

            // The signature covers the Base64URL payload text as stored in the file, not the
            // decoded JSON, so re-encoding the same JSON changes the required signature.
            String expectedSignature = encryptSha512String(LICENSE_SECRET + "-" + data[0] + "-" + LICENSE_SECRET);
            // Lower-casing the supplied hex lets upper-case signatures match; isEqual compares the
            // full byte arrays without stopping at the first difference.
            boolean signatureMatches = MessageDigest.isEqual(
                    expectedSignature.getBytes(StandardCharsets.US_ASCII),
                    data[1].toLowerCase(Locale.ROOT).getBytes(StandardCharsets.US_ASCII));
            // Ties the license to this host, ignoring letter case.
            boolean serialMatches = GlobalTools.getHostUUID().equalsIgnoreCase(licenseInformation.getSerial());
            boolean validDates = isWithinValidityPeriod(licenseInformation);
            // All three checks are evaluated even if one fails; only the first failure in the
            // order signature, serial, dates is logged below.
            licenseInformation.setValid(signatureMatches && serialMatches && validDates);

            if (!signatureMatches) {
                logLicenseFailure("signature does not match");
            } else if (!serialMatches) {
                logLicenseFailure("serial does not match this host");
            } else if (!validDates) {
                logLicenseFailure("license is outside its validity period");
            }
        } catch (Exception ex) {
            // Falls back to the exception class name when there is no message, e.g. a bare
            // NullPointerException.
            logLicenseFailure(ex.getMessage() == null ? ex.getClass().getSimpleName() : ex.getMessage());
            licenseInformation.setValid(false);
        }

        if (!licenseInformation.isValid()) {
            // Replaces whatever limits the payload granted, so a well-formed but unsigned or
            // expired license enables nothing.
            licenseInformation.setAccessModules(AccessModules.disabled());
        }

        // The serial can only be empty here when the payload was never mapped, since validation
        // rejects a blank serial; the host UUID fills it so callers still see one.
        if (licenseInformation.getSerial() == null || licenseInformation.getSerial().isEmpty()) {
            licenseInformation.setSerial(GlobalTools.getHostUUID());
        }

        return licenseInformation;
    }

    /**
     * Enforces the schema on the raw tree: exact key sets, string types, the fixed appName and
     * integer module limits from -1 upward. It also writes missing modules into the tree as 0.
     */
    private void validateLicenseDocument(JsonNode root) {
        requireObject(root, "license");
        validateExactObject(root, LICENSE_FIELDS, "license");
        requireText(root, "serial", "license.serial", true);
        requireText(root, "startTime", "license.startTime", false);
        requireText(root, "expireTime", "license.expireTime", false);
        requireText(root, "appName", "license.appName", true);
        requireText(root, "generatedAt", "license.generatedAt", true);
        // requireText above ensures appName is a non-blank string by this point.
        if (!EXPECTED_APP_NAME.equals(root.get("appName").asText())) {
            throw new IllegalArgumentException("license.appName must be " + EXPECTED_APP_NAME);
        }

        JsonNode personInfo = root.get("personInfo");
        requireObject(personInfo, "license.personInfo");
        validateExactObject(personInfo, PERSON_FIELDS, "license.personInfo");
        for (String field : PERSON_FIELDS) {
            requireText(personInfo, field, "license.personInfo." + field, false);
        }

        JsonNode accessModules = root.get("accessModules");
        requireObject(accessModules, "license.accessModules");
        // Unlike the other objects, accessModules may omit modules; only unknown names are
        // rejected.
        validateKnownObjectFields(accessModules, AccessModules.licenseModuleNames(), "license.accessModules");
        // The cast holds because requireObject confirmed an object node.
        ObjectNode accessModulesObject = (ObjectNode) accessModules;
        for (String module : AccessModules.licenseModuleNames()) {
            JsonNode value = accessModules.get(module);
            if (value == null) {
                // A missing module gets limit 0, which isModuleEnabled treats as disabled.
                accessModulesObject.put(module, 0);
                continue;
            }
            // Rejects fractions like 1.5 and integers outside int range like 3000000000.
            if (!value.isIntegralNumber() || !value.canConvertToInt()) {
                throw new IllegalArgumentException("license.accessModules." + module + " must be a 32-bit integer");
            }
            // -1 passes as unlimited, as generationLimit shows; -2 fails.
            if (value.intValue() < -1) {
                throw new IllegalArgumentException("license.accessModules." + module
                        + " must be -1 or a non-negative integer");
            }
        }
    }

    /**
     * Combines the unknown-field check with a presence check, so the node's keys must equal the
     * expected set.
     */
    private void validateExactObject(JsonNode node, Set<String> expected, String path) {
        validateKnownObjectFields(node, expected, path);
        for (String field : expected) {
            if (!node.has(field)) {
                throw new IllegalArgumentException(path + " is missing field: " + field);
            }
        }
    }

    private void validateKnownObjectFields(JsonNode node, Set<String> expected, String path) {
        Iterator<String> fields = node.fieldNames();
        while (fields.hasNext()) {
            String field = fields.next();
            if (!expected.contains(field)) {
                throw new IllegalArgumentException(path + " contains unknown field: " + field);
            }
        }
    }

    /**
     * A null node covers a key that root.get did not find.
     */
    private void requireObject(JsonNode node, String path) {
        if (node == null || !node.isObject()) {
            throw new IllegalArgumentException(path + " must be a JSON object");
        }
    }

    /**
     * With nonBlank set, whitespace-only strings are rejected. Without it a string is still
     * required, so JSON null or a number fails even for startTime.
     */
    private void requireText(JsonNode parent, String field, String path, boolean nonBlank) {
        JsonNode value = parent.get(field);
        if (value == null || !value.isTextual() || (nonBlank && value.asText().isBlank())) {
            throw new IllegalArgumentException(path + " must be a string" + (nonBlank ? " and cannot be blank" : ""));
        }
    }

    private void logLicenseFailure(String message) {
        if (plineTools != null) {
            plineTools.plineLogger("License validation failed: " + message);
        } else {
            System.err.println("License validation failed: " + message);
        }
    }

    /**
     * A blank date leaves that side of the window open, and both blank means no time limit.
     */
    private boolean isWithinValidityPeriod(LicenseInformation licenseInformation) {
        String start = licenseInformation.getStartTime();
        String expire = licenseInformation.getExpireTime();
        if ((start == null || start.isBlank()) && (expire == null || expire.isBlank())) {
            return true;
        }

        try {
            // Compares in the server's default zone because license dates carry no zone.
            LocalDateTime now = LocalDateTime.now(ZoneId.systemDefault());
            // A start date alone begins at midnight, e.g. "2030-01-01" is valid from 00:00 that
            // day.
            if (start != null && !start.isBlank() && now.isBefore(parseLicenseDate(start, false))) {
                return false;
            }

            // Expiry is inclusive: with "2030-01-31" the license holds until the last nanosecond
            // of that day.
            return expire == null
                    || expire.isBlank()
                    || !now.isAfter(parseLicenseDate(expire, true));
        } catch (DateTimeParseException ex) {
            // A malformed date makes the license invalid rather than being ignored.
            logLicenseFailure("invalid license date: " + ex.getParsedString());
            return false;
        }
    }

    /**
     * Tries "yyyy-MM-dd HH:mm:ss" first, then a plain ISO date; anything else, e.g.
     * "2030-01-31T10:00", throws DateTimeParseException to the caller.
     */
    private LocalDateTime parseLicenseDate(String value, boolean endOfDay) {
        String normalized = value.trim();
        try {
            return LocalDateTime.parse(normalized, LICENSE_DATE_TIME);
        } catch (DateTimeParseException ignored) {
            // Accept ISO dates too; date-only is treated as a whole-day boundary.
        }

        LocalDate date = LocalDate.parse(normalized, DateTimeFormatter.ISO_LOCAL_DATE);
        // endOfDay picks LocalTime.MAX so an expiry date covers its whole day.
        return date.atTime(endOfDay ? LocalTime.MAX : LocalTime.MIN);
    }

}
