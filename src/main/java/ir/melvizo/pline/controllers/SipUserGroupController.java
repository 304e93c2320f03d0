/*
 * Serves REST endpoints under /sip-group-users that list, fetch, create, update and delete SIP
 * user group records through SipUserGroupsRepository. Create and update collect validation
 * messages into an ApiResult, write only when no message was added, and then record the change
 * through UserLogger. hasError is always derived from whether any message exists. Every endpoint
 * answers HTTP 200, so callers must read hasError and messages rather than the status code.
 */
package ir.melvizo.pline.controllers;

import ir.melvizo.pline.models.TblSipUserGroup;
import ir.melvizo.pline.plineServer.UserLogger;
import ir.melvizo.pline.plineServer.apiResult.ApiResult;
import ir.melvizo.pline.repositories.SipUserGroupsRepository;

import jakarta.validation.Valid;

import java.util.List;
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
@RequestMapping("/sip-group-users")
@CrossOrigin(origins = "*", maxAge = 3600)
public class SipUserGroupController {


    /**
     * Set by Spring through the setter below; every endpoint reads from and writes to this
     * repository.
     */
    private SipUserGroupsRepository sipUserGroupsRepository;

    @Autowired
    public void setSipUserGroupsRepository(SipUserGroupsRepository sipUserGroupsRepository) {
        this.sipUserGroupsRepository = sipUserGroupsRepository;
    }

    private UserLogger userLogger;

    @Autowired
    public void setUserLogger(UserLogger userLogger) {
        this.userLogger = userLogger;
    }


    @GetMapping
    public ResponseEntity<?> index() {
        // The sort runs in memory on the whole table, ordering by id ascending through
        // Long.compareTo, so the list order does not depend on the order the repository returns.
        List<TblSipUserGroup> data = sipUserGroupsRepository.findAll().stream().sorted((a, b) -> a.getId().compareTo(b.getId())).toList();
        return ResponseEntity.ok(data);
    }

    @GetMapping("/{id}")
    public ResponseEntity<?> get(@PathVariable(name = "id") Long id) {
        Optional<TblSipUserGroup> data = sipUserGroupsRepository.findById(id);
        // An unknown id gets an empty entity with status 200, not a 404, so the client sees
        // default field values.
        if (data.isEmpty())
            return ResponseEntity.ok(new TblSipUserGroup());
        return ResponseEntity.ok(data);
    }


    @PostMapping
    public ResponseEntity<ApiResult> create(@Valid @RequestBody TblSipUserGroup sipUserGroup) {
        ApiResult result = new ApiResult();
        // A name of only whitespace, such as "   ", trims to empty and is rejected; both checks
        // run, so one request can return two messages.
        if (sipUserGroup.getName().trim().isEmpty()) {
            result.addMessage("'Name' cannot be Empty");
        }
        // The duplicate lookup uses the name exactly as sent, untrimmed.
        if (sipUserGroupsRepository.countAllByName(sipUserGroup.getName()) > 0) {
            result.addMessage("The name is duplicate");
        }
        if (result.getMessages().isEmpty()) {
            sipUserGroupsRepository.save(sipUserGroup);
            userLogger.addLog("Created SIP User Group (" + sipUserGroup.getName() + ")");
        }
        result.setHasError(!result.getMessages().isEmpty());
        return ResponseEntity.ok(result);
    }

    @PatchMapping
    public ResponseEntity<ApiResult> update(@Valid @RequestBody TblSipUserGroup sipUserGroup) {
        ApiResult result = new ApiResult();
        if (sipUserGroup.getName().trim().isEmpty()) {
            result.addMessage("'Name' cannot be Empty");
        }
        // A name match is only a conflict when it belongs to another row. If id 5 is named "Sales"
        // and is saved again as "Sales", findByName returns id 5 itself and no message is added.
        // If "Sales" belongs to id 7, the update is refused.
        TblSipUserGroup data = sipUserGroupsRepository.findByName(sipUserGroup.getName());
        if (data != null && !data.getId().equals(sipUserGroup.getId()))
            result.addMessage("The name is duplicate");
        if (result.getMessages().isEmpty()) {
            userLogger.addLog("Updated SIP User Group (" + sipUserGroup.getName() + ")");
            sipUserGroupsRepository.save(sipUserGroup);
        }

        result.setHasError(!result.getMessages().isEmpty());
        return ResponseEntity.ok(result);
    }

    @DeleteMapping("/{id}")
    public ResponseEntity<ApiResult> delete(@PathVariable(name = "id") Long id) {
        // The name is read before deletion so the log entry can still name the removed group.
        String item = sipUserGroupsRepository.findById(id).map(TblSipUserGroup::getName).orElse(null);
        ApiResult apiResult = new ApiResult();
        if (item == null) {
            apiResult.setHasError(true);
            apiResult.addMessage("This item not found");
            return ResponseEntity.ok(apiResult);
        }
        try {
            sipUserGroupsRepository.deleteById(id);
            userLogger.addLog("Deleted SIP User Group (" + item + ")");
            apiResult.setHasError(false);
        } catch (Exception ex) {
            apiResult.setHasError(true);
            userLogger.addLog("Failed to Delete SIP User Group (" + sipUserGroupsRepository.findById(id).get().getName() + ")");
            apiResult.addMessage("This item was deleted with an error.\n" + ex.getMessage());
        }
        return ResponseEntity.ok(apiResult);
    }


}
