/*
 * Exposes create, read, update and delete endpoints for IVR records. The list endpoint sorts IVRs
 * by id and sets a key count on each by querying the key repository once per IVR, while the single
 * read falls back to an empty TblIvr for an unknown id. Create asks the license service about the
 * current IVR count before saving; update saves the body as sent. Create, update and delete each
 * write a user log entry and answer with an ApiResult at status 200, putting any exception's
 * message into it.
 */
package ir.melvizo.pline.controllers.ivrs;

import ir.melvizo.pline.models.ivr.TblIvr;
import ir.melvizo.pline.plineServer.LicenseService;
import ir.melvizo.pline.plineServer.UserLogger;
import ir.melvizo.pline.plineServer.apiResult.ApiResult;
import ir.melvizo.pline.repositories.ivrs.IvrKeyRepository;
import ir.melvizo.pline.repositories.ivrs.IvrRepository;

import java.util.List;
import java.util.Optional;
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
@RequestMapping("/ivrs")
@CrossOrigin(origins = "*", maxAge = 3600)
public class IvrsControllers {
    private LicenseService licenseService;
    private IvrRepository ivrRepository;
    private IvrKeyRepository ivrKeyRepository;
    private UserLogger userLogger;

    @Autowired
    public void setLicenseService(LicenseService licenseService) {
        this.licenseService = licenseService;
    }

    @Autowired
    public void setIvrKeyRepository(IvrKeyRepository ivrKeyRepository) {
        this.ivrKeyRepository = ivrKeyRepository;
    }

    @Autowired
    public void setUserLogger(UserLogger userLogger) {
        this.userLogger = userLogger;
    }

    @Autowired
    public void setIvrRepository(IvrRepository ivrRepository) {
        this.ivrRepository = ivrRepository;
    }

    @GetMapping
    public ResponseEntity<?> getAll() {
        // Loads every IVR and sorts them by ascending id in memory rather than in the query.
        List<TblIvr> data = ivrRepository.findAll()
                .stream().sorted((a, b) -> a.getId().compareTo(b.getId()))
                .collect(Collectors.toList());
        // Runs one key query per IVR and keeps only its size, so listing three IVRs costs three
        // extra queries; the count is set on each object being returned.
        data.forEach(i -> i.setIvrKeyCount(ivrKeyRepository.getAllByIvrId(i.getId()).size()));
        return ResponseEntity.ok(data);
    }

    @GetMapping("/{id}")
    public ResponseEntity<?> get(@PathVariable("id") Long id) {
        Optional<TblIvr> data = ivrRepository.findById(id);
        // An unknown id still answers 200, with a new empty TblIvr instead of a not-found status,
        // so callers must inspect the body.
        return data.map(ResponseEntity::ok).orElseGet(() -> ResponseEntity.ok(new TblIvr()));
    }

    @PostMapping
    public ResponseEntity<?> create(@Validated @RequestBody TblIvr ivr) {
        ApiResult apiResult = new ApiResult();
        try {
            // The count is taken before this save, so it is the number of IVRs that already exist.
            // A true answer becomes an exception, which sends the limit case down the same path as
            // a save error: error flag, failure log line and the exception's message.
            if (licenseService.exceedsLimit("IVR", ivrRepository.count())) {
                throw new Exception("IVR license limit exceeded");
            }
            ivrRepository.save(ivr);
            userLogger.addLog("Created IVR (: " + ivr.getName() + ")");
            apiResult.setHasError(false);
        } catch (Exception e) {
            apiResult.setHasError(true);
            userLogger.addLog("Failed to Create IVR (: " + ivr.getName() + ")");
            apiResult.addMessage(e.getMessage());
        }
        return ResponseEntity.ok(apiResult);
    }

    @PatchMapping
    public ResponseEntity<?> update(@Validated @RequestBody TblIvr ivr) {
        ApiResult apiResult = new ApiResult();
        try {
            // Saves the body as sent with no license check; as with any repository save, the id it
            // carries decides whether this inserts or updates.
            ivrRepository.save(ivr);
            userLogger.addLog("Updated IVR (: " + ivr.getName() + ")");
            apiResult.setHasError(false);
        } catch (Exception e) {
            apiResult.setHasError(true);
            userLogger.addLog("Failed to Update IVR (: " + ivr.getName() + ")");
            apiResult.addMessage(e.getMessage());
        }
        return ResponseEntity.ok(apiResult);
    }

    @DeleteMapping("/{id}")
    public ResponseEntity<?> delete(@PathVariable("id") Long id) {
        ApiResult apiResult = new ApiResult();
        // The name is read before deleting so both log lines can still show it after the row is
        // gone.
        String item = ivrRepository.findById(id).get().getName();
        try {
            ivrRepository.deleteById(id);
            userLogger.addLog("Deleted IVR (: " + item + ")");
            apiResult.setHasError(false);
        } catch (Exception e) {
            apiResult.setHasError(true);
            userLogger.addLog("Failed to Delete IVR (: " + item + ")");
            apiResult.addMessage(e.getMessage());
        }
        return ResponseEntity.ok(apiResult);
    }
}
