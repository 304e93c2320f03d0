/*
 * Provides create, read, update and delete endpoints for ring groups, adding to the list view the
 * number of users in each group. Create, and any update whose id is absent or unknown, consult
 * LicenseService with the current ring group count before a new row would be saved. Deleting a
 * group first removes every ring group user linked to it, then the group row. Write handlers
 * return 200 with an ApiResult whose hasError flag carries the outcome, and each attempt is logged
 * through UserLogger. Dependencies are set through the annotated setters.
 */
package ir.melvizo.pline.controllers.ringGroups;

import ir.melvizo.pline.models.ringGroups.TblRingGroup;
import ir.melvizo.pline.plineServer.LicenseService;
import ir.melvizo.pline.plineServer.UserLogger;
import ir.melvizo.pline.plineServer.apiResult.ApiResult;
import ir.melvizo.pline.repositories.ringGroups.RingGroupRepository;
import ir.melvizo.pline.repositories.ringGroups.RingGroupUsersRepository;

import java.util.List;
import java.util.Objects;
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
@CrossOrigin(origins = "*", maxAge = 3600)
@RequestMapping("/ring-groups")
public class RingGroupsController {
    private LicenseService licenseService;

    private RingGroupRepository ringGroupRepository;
    private RingGroupUsersRepository ringGroupUsersRepository;

    private UserLogger userLogger;


    @Autowired
    public void setLicenseService(LicenseService licenseService) {
        this.licenseService = licenseService;
    }

    @Autowired
    public void setUserLogger(UserLogger userLogger) {
        this.userLogger = userLogger;
    }

    @Autowired
    public void setRingGroupUsersRepository(RingGroupUsersRepository ringGroupUsersRepository) {
        this.ringGroupUsersRepository = ringGroupUsersRepository;
    }

    @Autowired
    public void setRingGroupRepository(RingGroupRepository ringGroupRepository) {
        this.ringGroupRepository = ringGroupRepository;
    }


    @GetMapping
    public ResponseEntity<?> getAll() {
        // Sorted by id, ascending, in memory so the response order is stable whatever order
        // findAll returns.
        List<TblRingGroup> table = this.ringGroupRepository.findAll().stream()
                .sorted((a, b) -> a.getId().compareTo(b.getId()))
                .collect(Collectors.toList());
        // Each group gets its count from a separate getAllByRingGroupId call with true, so there
        // is one query per group.
        table.forEach(r -> r.setRingGroupUserCount(this.ringGroupUsersRepository.getAllByRingGroupId(r.getId(), true).size()));
        return ResponseEntity.ok(
                table
        );
    }


    @GetMapping("/{id}")
    public ResponseEntity<?> get(@PathVariable("id") Long id) {
        // A missing id returns 200 with an empty TblRingGroup instead of an error status.
        Optional<TblRingGroup> data = ringGroupRepository.findById(id);
        if (data.isPresent()) {
            return ResponseEntity.ok(data.get());
        }
        return ResponseEntity.ok(new TblRingGroup());
    }

    @PostMapping
    public ResponseEntity<?> create(@RequestBody TblRingGroup ringGroup) {
        ApiResult apiResult = new ApiResult();
        try {
            if (licenseService.exceedsLimit("ringgroup", ringGroupRepository.count())) {
                throw new Exception("Ring group license limit exceeded");
            }
            this.ringGroupRepository.save(ringGroup);
            userLogger.addLog("Created  RingGroup (" + ringGroup.getName() + ")");
            // The entity passed to save is returned under the key result.
            apiResult.addResult("result", ringGroup);
            apiResult.setHasError(false);
        } catch (Exception e) {
            apiResult.setHasError(true);
            userLogger.addLog("Failed to Create  RingGroup (" + ringGroup.getName() + ")");
            apiResult.addMessage(e.getMessage());
        }
        return ResponseEntity.ok(apiResult);
    }

    @PatchMapping
    public ResponseEntity<?> update(@Validated @RequestBody TblRingGroup ringGroup) {
        ApiResult apiResult = new ApiResult();
        try {
            // Only a body with a null id, or an id not yet stored, is counted against the license
            // limit; edits of existing groups skip the check.
            if ((ringGroup.getId() == null || !ringGroupRepository.existsById(ringGroup.getId()))
                    && licenseService.exceedsLimit("ringgroup", ringGroupRepository.count())) {
                throw new Exception("Ring group license limit exceeded");
            }
            this.ringGroupRepository.save(ringGroup);
            userLogger.addLog("Updating  RingGroup (" + ringGroup.getName() + ")");
            apiResult.setHasError(false);
        } catch (Exception e) {
            apiResult.setHasError(true);
            userLogger.addLog("Failed Update RingGroup (" + ringGroup.getName() + ")");
            apiResult.addMessage(e.getMessage());
        }
        return ResponseEntity.ok(apiResult);
    }

    @DeleteMapping("/{id}")
    public ResponseEntity<?> delete(@PathVariable("id") Long id) {
        ApiResult apiResult = new ApiResult();
        // The name is read before the try block so both log lines can use it; an exception thrown
        // here is not captured into the ApiResult.
        var item = ringGroupRepository.findById(id).get().getName();
        try {
            // Linked users are removed before the group row, each matched by its ring group id
            // among all stored entries. toList collects the matches before deleting.
            this.ringGroupUsersRepository.findAll().stream()
                    .filter(x -> Objects.equals(x.getRingGroup().getId(), id))
                    .toList().forEach(x -> ringGroupUsersRepository.delete(x));
            this.ringGroupRepository.deleteById(id);
            userLogger.addLog("Updating  RingGroup (" + item + ")");
            apiResult.setHasError(false);
        } catch (Exception e) {
            apiResult.setHasError(true);
            userLogger.addLog("Failed to Update  RingGroup (" + item + ")");
            // The exception text is passed through to the caller in the messages list.
            apiResult.addMessage(e.getMessage());
        }
        return ResponseEntity.ok(apiResult);
    }

}
