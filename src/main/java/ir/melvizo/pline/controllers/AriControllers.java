/*
 * Serves REST CRUD for ARI accounts under /aris. Any password stored in SHA512 format is hashed
 * through PlineTools.ariCryptoPassCalc before saving and is blanked in every read response, while
 * other formats are stored and returned as given. Create and update reject the reserved "pline"
 * name and case-insensitive duplicate usernames, and create also enforces a license cap. Results
 * come back as an ApiResult whose hasError reflects whether any message was added.
 */
package ir.melvizo.pline.controllers;

import ir.melvizo.pline.enums.AriPasswordType;
import ir.melvizo.pline.models.TblAri;
import ir.melvizo.pline.plineServer.LicenseService;
import ir.melvizo.pline.plineServer.PlineTools;
import ir.melvizo.pline.plineServer.UserLogger;
import ir.melvizo.pline.plineServer.apiResult.ApiResult;
import ir.melvizo.pline.repositories.ArisRepository;

import jakarta.validation.Valid;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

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
@CrossOrigin(value = "*", maxAge = 3600)
@RequestMapping("/aris")
public class AriControllers {

    private ArisRepository arisRepository;
    private PlineTools plineTools;
    private UserLogger userLogger;
    private LicenseService licenseService;

    @Autowired
    public void setUserLogger(UserLogger userLogger) {
        this.userLogger = userLogger;
    }

    @Autowired
    public void setPlineTools(PlineTools plineTools) {
        this.plineTools = plineTools;
    }

    @Autowired
    public void setArisRepository(ArisRepository arisRepository) {
        this.arisRepository = arisRepository;
    }

    @Autowired
    public void setLicenseService(LicenseService licenseService) {
        this.licenseService = licenseService;
    }

    @GetMapping
    public ResponseEntity<?> all() {
        List<TblAri> data = this.arisRepository.findAll().stream().sorted((x, y) -> x.getId().compareTo(y.getId())).toList();
        data.forEach(x -> {
            // Only SHA512 entries are blanked, so the stored hash is never sent to the client.
            // Passwords in other formats are returned unchanged.
            if (x.getPasswordFormat() == AriPasswordType.SHA512) {
                x.setPassword("");
            }
        });
        return ResponseEntity.ok(data);
    }

    @GetMapping(value = "/{id}")
    public ResponseEntity<TblAri> get(@PathVariable("id") long id) {
        Optional<TblAri> data = this.arisRepository.findById(id);
        // An unknown id yields a new TblAri, which is returned after the same format check.
        TblAri result = data.orElseGet(TblAri::new);
        if (result.getPasswordFormat() == AriPasswordType.SHA512) {
            result.setPassword("");
        }
        return ResponseEntity.ok(result);
    }

    @PostMapping
    private ResponseEntity<?> create(@Valid @RequestBody TblAri ari) {
        ApiResult result = new ApiResult();
        try {
            // The license key "ARIIInterface" is used exactly as written here, and the cap is
            // compared with the count before saving.
            if (licenseService.exceedsLimit("ARIIInterface", arisRepository.count())) {
                throw new Exception("ARI interface license limit exceeded");
            }
            // A password is required on create, and one made only of whitespace counts as empty.
            if (ari.getPassword() == null || ari.getPassword().trim().isEmpty())
                throw new Exception("The Password cannot be Empty");
            if (ari.getUsername().equalsIgnoreCase("pline")
                    || this.arisRepository.findAll().stream().anyMatch(x -> x.getUsername().equalsIgnoreCase(ari.getUsername())))
                throw new Exception("The Username is duplicate");

            // Hashing happens after validation so that only the hashed form is saved for SHA512
            // accounts.
            if (ari.getPasswordFormat() == AriPasswordType.SHA512)
                ari.setPassword(plineTools.ariCryptoPassCalc(ari.getPassword()));

            // Save failures add a generic message instead of the database error. Validation
            // messages come through the outer catch.
            try {
                this.arisRepository.save(ari);
                this.userLogger.addLog("Created ARI (" + ari.getUsername() + ")");
            } catch (Exception ignore) {
                this.userLogger.addLog("Failed to Create ARI (" + ari.getUsername() + ")");
                result.addMessage("An error occurred. Contact the system administrator");
            }
        } catch (Exception ex) {
            result.addMessage(ex.getMessage());
        }
        result.setHasError(!result.getMessages().isEmpty());
        return ResponseEntity.ok(result);
    }

    @PatchMapping
    private ResponseEntity<?> update(@Valid @RequestBody TblAri ari) {
        ApiResult result = new ApiResult();
        try {
            // The existing record is found by username, not by id. It serves both the duplicate
            // check and the source of a kept password.
            Optional<TblAri> curAri = this.arisRepository.findAll().stream().filter(x -> x.getUsername().equalsIgnoreCase(ari.getUsername())).findFirst();
            // A match whose id differs from the submitted id means another account already owns
            // the username.
            if (ari.getUsername().equalsIgnoreCase("pline") || (curAri.isPresent() && !Objects.equals(curAri.get().getId(), ari.getId())))
                throw new Exception("The Username is duplicate");

            // A blank password keeps the stored one
            if (ari.getPassword() == null || ari.getPassword().trim().isEmpty()) {
                // When the username is changed, curAri is empty, so a blank password combined with
                // a rename fails with "The Ari not found".
                if (curAri.isEmpty())
                    throw new Exception("The Ari not found");
                // The stored value is copied as is and never rehashed, so a kept SHA512 hash stays
                // valid.
                ari.setPassword(curAri.get().getPassword());
            } else if (ari.getPasswordFormat() == AriPasswordType.SHA512) {
                ari.setPassword(plineTools.ariCryptoPassCalc(ari.getPassword()));
            }

            try {
                // The success entry is logged after save, so a failed save leaves only the
                // "Failed" entry.
                this.arisRepository.save(ari);
                this.userLogger.addLog("Updated ARI (" + ari.getUsername() + ")");
            } catch (Exception ignore) {
                this.userLogger.addLog("Failed to Update ARI (" + ari.getUsername() + ")");
                result.addMessage("An error occurred. Contact the system administrator");
            }
        } catch (Exception ex) {
            this.userLogger.addLog("Failed to Update ARI (" + ari.getUsername() + ")");
            result.addMessage(ex.getMessage());
        }
        result.setHasError(!result.getMessages().isEmpty());
        return ResponseEntity.ok(result);
    }

    @DeleteMapping(value = "/{id}")
    private ResponseEntity<?> delete(@PathVariable long id) {
        ApiResult result = new ApiResult();
        // The username is read before deletion for the log. An unknown id answers "The Ari not
        // found".
        String item = this.arisRepository.findById(id).map(TblAri::getUsername).orElse(null);
        if (item == null) {
            result.addMessage("The Ari not found");
            result.setHasError(true);
            return ResponseEntity.ok(result);
        }
        try {
            this.arisRepository.deleteById(id);
            this.userLogger.addLog("ARI (" + item + ") was Deleted");
        } catch (Exception ex) {
            result.addMessage("An error occurred. Contact the system administrator");
            this.userLogger.addLog("Deleting ARI (" + item + ") was Failed");
        }
        result.setHasError(!result.getMessages().isEmpty());
        return ResponseEntity.ok(result);
    }
}
