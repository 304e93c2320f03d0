/*
 * Provides REST create, read, update and delete for call center records through
 * CallCentersRepository. Reads return the stored entities directly, while every write returns an
 * ApiResult whose hasError flag is set from its message list. Failures are reported inside that
 * body with HTTP 200, not as error status codes. Create and update both reject a name that another
 * record already uses, compared without regard to case, and create also asks LicenseService
 * whether the current number of records exceeds the licensed limit.
 */
package ir.melvizo.pline.controllers.crm;

import ir.melvizo.pline.models.TblCallCenter;
import ir.melvizo.pline.plineServer.LicenseService;
import ir.melvizo.pline.plineServer.apiResult.ApiResult;
import ir.melvizo.pline.repositories.CallCentersRepository;

import jakarta.validation.Valid;

import java.util.Objects;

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
@RequestMapping("/call-centers")
public class CallCenterController {

    private LicenseService licenseService;
    @Autowired
    public void setLicenseService(LicenseService licenseService) {
        this.licenseService = licenseService;
    }

    private CallCentersRepository callCentersRepository;
    @Autowired
    public void setCallCentersRepository(CallCentersRepository callCentersRepository) {
        this.callCentersRepository = callCentersRepository;
    }

    @GetMapping
    public ResponseEntity<?> all() {
        // Loads every row and orders it by id ascending in memory, not in the query.
        return ResponseEntity.ok(callCentersRepository
                .findAll()
                .stream()
                .sorted((a, b) -> a.getId().compareTo(b.getId()))
        );
    }

    @GetMapping("/{id}")
    public ResponseEntity<?> get(@PathVariable("id") Long id) {
        // An unknown id still answers 200, with a freshly constructed empty TblCallCenter instead
        // of a 404, so callers must check for unset fields.
        TblCallCenter result = callCentersRepository.findById(id).orElse(new TblCallCenter());
        return ResponseEntity.ok(result);
    }

    @PostMapping
    public ResponseEntity<?> create(@Valid @RequestBody TblCallCenter callCenter) {
        ApiResult apiResult = new ApiResult();
        try {
            // The count passed in is taken before the new row is saved; LicenseService decides
            // whether that count exceeds the limit named "callCenterConnections".
            if (licenseService.exceedsLimit("callCenterConnections", this.callCentersRepository.count()))
                throw new Exception("Call center license limit exceeded");

            // The uniqueness check scans all rows and ignores case, so an existing "Sales" blocks
            // a new "SALES".
            if (this.callCentersRepository.findAll().stream().anyMatch(c -> c.getName().equalsIgnoreCase(callCenter.getName())))
                throw new Exception("Call center Name already exists");
            this.callCentersRepository.save(callCenter);
        } catch (Exception ex) {
            apiResult.addMessage(ex.getMessage());
        }
        // The thrown exception's message is the only error signal, so hasError is true exactly
        // when a message was added.
        apiResult.setHasError(!apiResult.getMessages().isEmpty());
        return ResponseEntity.ok(apiResult);
    }

    @PatchMapping
    public ResponseEntity<?> update(@Valid @RequestBody TblCallCenter callCenter) {
        ApiResult apiResult = new ApiResult();
        try {
            // Rows with the same id are skipped so that saving a record under its own unchanged
            // name passes; if the incoming id is null, no stored row matches it and every row is
            // compared.
            if (this.callCentersRepository.findAll().stream().anyMatch(c ->
                    !Objects.equals(c.getId(), callCenter.getId())
                            && c.getName().equalsIgnoreCase(callCenter.getName())))
                throw new Exception("Call center Name already exists");
            this.callCentersRepository.save(callCenter);
        } catch (Exception ex) {
            apiResult.addMessage(ex.getMessage());
        }
        apiResult.setHasError(!apiResult.getMessages().isEmpty());
        return ResponseEntity.ok(apiResult);
    }

    @DeleteMapping("{id}")
    public ResponseEntity<?> delete(@PathVariable("id") Long id) {
        ApiResult apiResult = new ApiResult();
        try {
            // The existence check comes first so that a missing id produces this message instead
            // of depending on how deleteById handles absent ids.
            if (this.callCentersRepository.findById(id).isEmpty())
                throw new Exception("Call center Name does not exist");
            this.callCentersRepository.deleteById(id);
        } catch (Exception ex) {
            apiResult.addMessage(ex.getMessage());
        }
        apiResult.setHasError(!apiResult.getMessages().isEmpty());
        return ResponseEntity.ok(apiResult);
    }
}
