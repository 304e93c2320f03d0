/*
 * Exposes REST endpoints under /sip-profiles for creating, listing, reading, updating and deleting
 * SIP profiles, each of which owns a set of typed key/value detail rows. Creation rejects a
 * duplicate name; otherwise it stores the profile and then seeds default details that point back
 * to it. Deletion removes a profile's details before the profile itself. Each successful change
 * and each failed delete is logged through the shared user logger. The three collaborators are set
 * by Spring through setter injection, so the handlers rely on that wiring having run first.
 */
package ir.melvizo.pline.controllers;

import ir.melvizo.pline.models.TblSipProfile;
import ir.melvizo.pline.models.TblSipProfileDetails;
import ir.melvizo.pline.plineServer.UserLogger;
import ir.melvizo.pline.plineServer.apiResult.ApiResult;
import ir.melvizo.pline.repositories.SipProfileDetailsRepository;
import ir.melvizo.pline.repositories.SipProfilesRepository;

import jakarta.validation.Valid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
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
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@CrossOrigin(value = "*", maxAge = 3600)
@RequestMapping("/sip-profiles")
public class SipProfilesController {

    /**
     * The application name from configuration. It is the value of several default endpoint details
     * and the prefix of the subscribe context, so a name of X gives X-subscribe.
     */
    @Value("${pline.app_name}")
    private String appName;

    private SipProfilesRepository sipProfilesRepository;
    private SipProfileDetailsRepository sipProfileDetailsRepository;
    private UserLogger userLogger;


    @Autowired
    public void setUserLogger(UserLogger userLogger) {
        this.userLogger = userLogger;
    }

    @Autowired
    public void setSipProfilesRepository(SipProfilesRepository sipProfilesRepository) {
        this.sipProfilesRepository = sipProfilesRepository;
    }

    @Autowired
    public void setSipProfileDetailsRepository(SipProfileDetailsRepository sipProfileDetailsRepository) {
        this.sipProfileDetailsRepository = sipProfileDetailsRepository;
    }

    @PostMapping
    public Map<String, Object> saveProfile(@Valid @RequestBody TblSipProfile tblSipProfile) {
        Map<String, Object> result = new HashMap<>();
        ArrayList<String> errors = new ArrayList<>();
        if (sipProfilesRepository.existsByName(tblSipProfile.getName())) {
            errors.add("The name is duplicate");
        } else {
            // The profile is saved before the details so that every detail row refers to a stored
            // profile.
            sipProfilesRepository.save(tblSipProfile);
            // default details for a new profile: profile, type, key, value
            Object[][] defaults = new Object[][]{
            {tblSipProfile, "endpoint", "context", "default"},
            {tblSipProfile, "endpoint", "allow", "[\"ulaw\",\"alaw\",\"gsm\",\"h264\",\"h263\"]"},
            {tblSipProfile, "endpoint", "device_state_busy_at", "2"},
            {tblSipProfile, "endpoint", "dtmf_mode", "auto"},
            {tblSipProfile, "endpoint", "subscribe_context", appName + "-subscribe"},
            {tblSipProfile, "endpoint", "sdp_owner", appName},
            {tblSipProfile, "endpoint", "sdp_session", appName},
            {tblSipProfile, "endpoint", "t38_udptl_maxdatagram", "400"},
            {tblSipProfile, "endpoint", "fax_detect", "yes"},
            {tblSipProfile, "endpoint", "t38_udptl_ec", "redundancy"},
            {tblSipProfile, "endpoint", "direct_media", "no"},
            {tblSipProfile, "endpoint", "rewrite_contact", "no"},
            {tblSipProfile, "endpoint", "force_rport", "no"},
            {tblSipProfile, "auth", "auth_type", "userpass"},
            {tblSipProfile, "aor", "qualify_frequency", "60"},
            {tblSipProfile, "aor", "qualify_timeout", "3"},
            {tblSipProfile, "aor", "default_expiration", "3600"},
            {tblSipProfile, "aor", "max_contacts", "1"},
            {tblSipProfile, "aor", "remove_existing", "no"},
            };

            List<TblSipProfileDetails> profileDetailsList = new ArrayList<>();

            // Each row of defaults becomes one detail: column 0 is cast back to the profile, and
            // columns 1 to 3 are turned into strings for type, key and value.
            Arrays.stream(defaults).forEach(row -> {
                TblSipProfileDetails details = new TblSipProfileDetails();
                details.setSipProfile((TblSipProfile) row[0]);
                details.setType(row[1].toString());
                details.setKey(row[2].toString());
                details.setValue(row[3].toString());
                profileDetailsList.add(details);
            });

            // All default details are written in a single batch call once the loop has built the
            // whole list.
            sipProfileDetailsRepository.saveAll(profileDetailsList);

            userLogger.addLog("Created SIP Profiles (" + tblSipProfile.getName() + ")");

        }
        result.put("error", !errors.isEmpty());
        result.put("errorsDesc", errors);
        return result;
    }


    @GetMapping
    public ResponseEntity<?> index(@RequestParam(required = false) Map<String, String> params) {
        // Profiles are returned in ascending id order, so stored ids 3, 1, 2 come back as 1, 2, 3.
        return ResponseEntity.ok(
                sipProfilesRepository.findAll().stream()
                        .sorted((a, b) -> (a.getId().compareTo(b.getId())))
        );
    }

    @GetMapping("/{id}")
    public ResponseEntity<?> get(@PathVariable Long id) {
        Optional<TblSipProfile> profile = sipProfilesRepository.findById(id);
        // The Optional goes into the body as it is, and the status is 200 whether or not the id
        // was found.
        return ResponseEntity.ok(profile);
    }

    @PatchMapping
    public ResponseEntity<Object> update(@Valid @RequestBody TblSipProfile tblSipProfile) {
        Map<String, Object> result = new HashMap<>();
        userLogger.addLog("Updated SIP Profile (" + tblSipProfile.getName() + ")");
        sipProfilesRepository.save(tblSipProfile);
        result.put("error", false);
        return ResponseEntity.ok(result);
    }

    @DeleteMapping("/{id}")
    @Transactional
    public ResponseEntity<Object> delete(@PathVariable Long id) {
        ApiResult result = new ApiResult();
        // The name is read before anything is deleted so that both log messages can still name the
        // profile once its row is gone.
        String item = sipProfilesRepository.findById(id).map(TblSipProfile::getName).orElse(null);
        if (item == null) {
            result.setHasError(true);
            result.addMessage("This item not found");
            return ResponseEntity.ok(result);
        }
        try {

            // Details go first because they refer to the profile. If either delete throws, the
            // catch reports the item as in use, rolls the details back and logs the failure.
            sipProfileDetailsRepository.deleteBySipProfileId(id);
            sipProfilesRepository.deleteById(id);
            sipProfilesRepository.flush();
            userLogger.addLog("Deleted SIP Profile (" + item + ")");

        } catch (Exception ex) {
            TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
            System.out.println(ex.getMessage());
            result.addMessage("This item is in use and cannot be deleted");
            userLogger.addLog("Deleted SIP Profile (" + item + ") was Failed");
        }
        // hasError is true exactly when the catch block added its message. The status is 200
        // either way.
        result.setHasError(!result.getMessages().isEmpty());
        return ResponseEntity.ok(result);
    }

}
