/*
 * Serves REST CRUD for announcement records under /announces. Lists are sorted by id, and an
 * unknown id yields an empty record. Create enforces a license cap and case-insensitive unique
 * names, and update rejects a name held by a different id. Failures are gathered as messages in an
 * ApiResult: hasError is set from whether any message exists, and stack traces go to plineLogger
 * while user actions go to UserLogger.
 */
package ir.melvizo.pline.controllers;

import ir.melvizo.pline.models.TblAnnounces;
import ir.melvizo.pline.plineServer.LicenseService;
import ir.melvizo.pline.plineServer.PlineTools;
import ir.melvizo.pline.plineServer.UserLogger;
import ir.melvizo.pline.plineServer.apiResult.ApiResult;
import ir.melvizo.pline.repositories.AnnouncesRepository;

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
@RequestMapping("/announces")
public class AnnouncesController {

    private AnnouncesRepository announcesRepository;
    private PlineTools plineTools;
    private UserLogger userLogger;
    private LicenseService licenseService;

    @Autowired
    public void setLicenseService(LicenseService licenseService) {
        this.licenseService = licenseService;
    }

    @Autowired
    public void setAnnouncesRepository(AnnouncesRepository announcesRepository) {
        this.announcesRepository = announcesRepository;
    }

    @Autowired
    public void setUserLogger(UserLogger userLogger) {
        this.userLogger = userLogger;
    }

    @Autowired
    public void setPlineTools(PlineTools plineTools) {
        this.plineTools = plineTools;
    }

    @GetMapping
    public ResponseEntity<?> all() {
        List<TblAnnounces> data = this.announcesRepository.findAll()
                .stream()
                .sorted((a, b) -> a.getId().compareTo(b.getId())).toList();
        return ResponseEntity.ok(data);
    }

    @GetMapping(value = "/{id}")
    public ResponseEntity<?> get(@PathVariable("id") long id) {
        Optional<TblAnnounces> announces = this.announcesRepository.findById(id);
        // Missing ids fall back to a new empty TblAnnounces, so the response is always 200 with a
        // body.
        TblAnnounces data = new TblAnnounces();
        if (announces.isPresent()) {
            data = announces.get();
        }
        return ResponseEntity.ok(data);
    }

    @PostMapping
    public ResponseEntity<?> create(@Valid @RequestBody TblAnnounces announces) {
        ApiResult apiResult = new ApiResult();
        try {
            // The cap is compared with the count before saving, and the thrown message is what the
            // client sees.
            if (licenseService.exceedsLimit("announce", announcesRepository.count())) {
                throw new Exception("Announcement license limit exceeded");
            }
            // Names are compared trimmed and case-insensitively, and stored rows with a null name
            // are skipped. For example, " News " clashes with an existing "news".
            if (this.announcesRepository.findAll().stream().anyMatch(x -> x.getName() != null && x.getName().trim().equalsIgnoreCase(announces.getName().trim())))
                throw new Exception("Name already exists");
            // A save failure is rethrown with a generic message, so the outer catch reports that
            // message instead of the database error.
            try {
                this.announcesRepository.save(announces);
            } catch (Exception ex) {
                this.plineTools.plineLogger(ex.getStackTrace());
                this.userLogger.addLog("Failed to Create Announcement (" + announces.getName() + ")");
                throw new Exception("An error has occurred. Please try again.");
            }
        } catch (Exception e) {
            this.plineTools.plineLogger(e.getStackTrace());
            apiResult.addMessage(e.getMessage());
        }
        // hasError is derived from the message list, so any path that adds a message marks the
        // result as failed.
        apiResult.setHasError(!apiResult.getMessages().isEmpty());
        // The success log entry is written only when no message was added, so a failed create
        // leaves just the failure entry.
        if (apiResult.getMessages().isEmpty())
            this.userLogger.addLog("Created Announcement (" + announces.getName() + ")");
        return ResponseEntity.ok(apiResult);
    }

    @PatchMapping
    public ResponseEntity<?> update(@Valid @RequestBody TblAnnounces announces) {
        ApiResult apiResult = new ApiResult();
        try {
            // The lookup uses the trimmed name, and only a match with a different id counts as a
            // clash. Renaming a record to its own name therefore passes.
            Optional<TblAnnounces> data = this.announcesRepository.findByName(announces.getName().trim());
            if (data.isPresent() && !Objects.equals(data.get().getId(), announces.getId()))
                throw new Exception("Name already exists");

            try {
                // The success entry is logged before save. A failing save therefore leaves both an
                // "Updated" and a "Failed" entry.
                this.userLogger.addLog("Updated Announcement (" + announces.getName() + ")");
                this.announcesRepository.save(announces);
            } catch (Exception ex) {
                this.userLogger.addLog("Failed to Update Announcement (" + announces.getName() + ")");
                this.plineTools.plineLogger(ex.getStackTrace());
                throw new Exception("An error has occurred. Please try again.");
            }
        } catch (Exception e) {
            this.plineTools.plineLogger(e.getStackTrace());
            apiResult.addMessage(e.getMessage());
        }
        apiResult.setHasError(!apiResult.getMessages().isEmpty());
        return ResponseEntity.ok(apiResult);
    }

    @DeleteMapping(value = "/{id}")
    public ResponseEntity<?> delete(@PathVariable long id) {
        ApiResult apiResult = new ApiResult();
        // The name is captured before deletion so the log can still show it. An unknown id makes
        // get() throw outside the try, so no ApiResult is returned.
        String item = this.announcesRepository.findById(id).get().getName();
        try {
            this.announcesRepository.deleteById(id);
            this.userLogger.addLog("Announcement (" + item + ")" + " was Deleted");
        } catch (Exception e) {
            this.plineTools.plineLogger(e.getStackTrace());
            this.userLogger.addLog("Deleting Announcement (" + item + ")" + " was Failed");
            apiResult.addMessage("An error has occurred. Please try again.");
        }
        apiResult.setHasError(!apiResult.getMessages().isEmpty());
        return ResponseEntity.ok(apiResult);
    }

}
