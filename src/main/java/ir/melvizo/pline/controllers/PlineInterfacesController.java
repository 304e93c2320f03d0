/*
 * CRUD endpoints for API interface records stored through PlineInterfacesRepository, with each
 * change written to the user log. Create enforces the licensed count and a case-insensitive unique
 * name; update repeats the name check but skips the record with the same id; delete looks up the
 * name first so it can be logged. Failures come back as an ApiResult with HTTP 200, and reading a
 * missing id yields an empty object rather than an error.
 */
package ir.melvizo.pline.controllers;

import ir.melvizo.pline.models.TblPlineInterface;
import ir.melvizo.pline.plineServer.LicenseService;
import ir.melvizo.pline.plineServer.UserLogger;
import ir.melvizo.pline.plineServer.apiResult.ApiResult;
import ir.melvizo.pline.repositories.PlineInterfacesRepository;

import java.util.Objects;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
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
@CrossOrigin(value = "*", maxAge = 3600L)
@RequestMapping("/interfaces")
public class PlineInterfacesController {
    private PlineInterfacesRepository plineInterfacesRepository;
    private UserLogger userLogger;
    private LicenseService licenseService;

    @Autowired
    public void setUserLogger(UserLogger userLogger) {
        this.userLogger = userLogger;
    }

    @Autowired
    public void setPlineInterfacesRepository(PlineInterfacesRepository plineInterfacesRepository) {
        this.plineInterfacesRepository = plineInterfacesRepository;
    }

    @Autowired
    public void setLicenseService(LicenseService licenseService) {
        this.licenseService = licenseService;
    }

    @GetMapping
    public ResponseEntity<?> all() {
        // Sorting by id is passed to the repository query instead of being done in memory.
        Sort sort = Sort.by(Sort.Order.asc("id"));
        return ResponseEntity.ok(plineInterfacesRepository.findAll(sort));
    }

    @GetMapping("/{id}")
    public ResponseEntity<?> get(@PathVariable long id) {
        Optional<TblPlineInterface> data = plineInterfacesRepository.findById(id);
        // An unknown id returns a fresh empty TblPlineInterface, so clients must inspect its
        // fields rather than the status code.
        return ResponseEntity.ok(data.orElseGet(TblPlineInterface::new));
    }

    //POST
    @PostMapping
    public ResponseEntity<?> create(@Validated @RequestBody TblPlineInterface plineInterface) {
        // Rejects the record when the license count is reached or its name is taken, otherwise
        // saves it and logs the creation.
        ApiResult apiResult = new ApiResult();
        try {
            // The limit error is thrown rather than returned so it goes through the catch and is
            // logged as a failed create.
            if (licenseService.exceedsLimit("APIInterface", plineInterfacesRepository.count())) {
                throw new Exception("API interface license limit exceeded");
            }

            var plineInterfaces = plineInterfacesRepository.findAll();
            // Duplicates are found by loading every row and comparing names ignoring case, so an
            // existing "Gateway" blocks "gateway".
            var duplicateName = plineInterfaces.stream().anyMatch(
                    (m) -> m.getName().equalsIgnoreCase(plineInterface.getName()));

            if (duplicateName) {
                apiResult.setHasError(true);
                apiResult.addMessage("The entered Name is duplicate");
                return ResponseEntity.ok(apiResult);
            }

            plineInterfacesRepository.save(plineInterface);
            userLogger.addLog("Created API Interface (" + plineInterface.getName() + ")");
            apiResult.setHasError(false);


        } catch (Exception ex) {
            apiResult.setHasError(true);
            userLogger.addLog("Failed to Create API Interface (" + plineInterface.getName() + ")");
            apiResult.addMessage(ex.getMessage());
        }

        return ResponseEntity.ok(apiResult);

    }

    /**
     * The id comes from the body, not the path; the name check ignores the row whose id equals it,
     * so keeping the same name passes.
     */
    @PatchMapping
    public ResponseEntity<?> update(@Validated @RequestBody TblPlineInterface plineInterface) {
        ApiResult apiResult = new ApiResult();
        try {
            var plineInterfaces = plineInterfacesRepository.findAll();
            var duplicateName = plineInterfaces.stream().anyMatch(
                    (m) -> m.getName().equalsIgnoreCase(plineInterface.getName())
                            && !Objects.equals(m.getId(), plineInterface.getId())
            );

            if (duplicateName) {
                apiResult.setHasError(true);
                apiResult.addMessage("The entered Name is duplicate");
                return ResponseEntity.ok(apiResult);
            }

            // The log uses the stored name read before saving, so a rename is logged under the old
            // name; an unknown id makes get() throw NoSuchElementException, which the catch turns
            // into the fixed failure message.
            userLogger.addLog("updated API Interface (" + plineInterfacesRepository.findById(plineInterface.getId()).get().getName() + ")");
            plineInterfacesRepository.save(plineInterface);
            apiResult.setHasError(false);
        } catch (Exception ex) {
            apiResult.setHasError(true);
            userLogger.addLog("Failed to Update API Interface (" + plineInterface.getName() + ")");
            // Unlike create, the exception text is not passed to the client, only this fixed
            // message.
            apiResult.addMessage("An error has occurred. try again");
        }

        return ResponseEntity.ok(apiResult);

    }

    //DELETE
    @DeleteMapping("/{id}")
    public ResponseEntity<?> delete(@PathVariable(name = "id") Long id) {
        ApiResult apiResult = new ApiResult();
        // The name is read before deleting because the log needs it and the row is gone
        // afterwards.
        String item = plineInterfacesRepository.findById(id).map(TblPlineInterface::getName).orElse(null);
        if (item == null) {
            apiResult.setHasError(true);
            apiResult.addMessage("This item not found");
            return ResponseEntity.ok(apiResult);
        }
        try {
            plineInterfacesRepository.deleteById(id);
            userLogger.addLog("Deleted API Interface (" + item + ")");
            apiResult.setHasError(false);
        } catch (Exception ex) {
            apiResult.setHasError(true);
            userLogger.addLog("Failed to Delete API Interface (" + plineInterfacesRepository.findById(id).get().getName() + ")");
            apiResult.addMessage(ex.getMessage());
        }

        return ResponseEntity.ok(apiResult);
    }
}
