/*
 * Manages call access lists, each tied to one SIP user, along with their member counts. Listing
 * sorts the lists by the SIP user's uid, ignoring case, and fills four counts per list by loading
 * its members for each CallAccessListType. add checks the license and that the user has no list
 * yet; update checks that no other list holds the user; delete removes the list's members before
 * the list itself. Each change is logged through UserLogger, and a failure comes back as an
 * ApiResult carrying the thrown exception's message.
 */
package ir.melvizo.pline.controllers.callAccessList;

import ir.melvizo.pline.enums.CallAccessListType;
import ir.melvizo.pline.models.callAccessList.TblCallAccessList;
import ir.melvizo.pline.plineServer.LicenseService;
import ir.melvizo.pline.plineServer.UserLogger;
import ir.melvizo.pline.plineServer.apiResult.ApiResult;
import ir.melvizo.pline.repositories.SipUsersRepository;
import ir.melvizo.pline.repositories.callAccessList.CallAccessListMembersRepository;
import ir.melvizo.pline.repositories.callAccessList.CallAccessListsRepository;

import jakarta.validation.Valid;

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
@RequestMapping("/call-access-lists")
@Validated
public class callAccessListsController {
    private CallAccessListsRepository callAccessListsRepository;
    private CallAccessListMembersRepository accessListMembersRepository;
    private UserLogger userLogger;
    private SipUsersRepository sipUsersRepository;
    private LicenseService licenseService;

    @Autowired
    public void setUserLogger(UserLogger userLogger) {
        this.userLogger = userLogger;
    }

    @Autowired
    public void setAccessListMembersRepository(CallAccessListMembersRepository accessListMembersRepository) {
        this.accessListMembersRepository = accessListMembersRepository;
    }

    @Autowired
    public void setCallAccessListsRepository(CallAccessListsRepository callAccessListsRepository) {
        this.callAccessListsRepository = callAccessListsRepository;
    }

    @GetMapping
    public ResponseEntity<?> getAll() {
        // The sort happens in memory after findAll; every list needs a SIP user with a non-null
        // uid, or the comparator throws.
        List<TblCallAccessList> data = callAccessListsRepository
                .findAll()
                .stream()
                .sorted((a, b) -> a.getSipUser().getUid().compareToIgnoreCase(b.getSipUser().getUid()))
                .collect(Collectors.toList());

        // Each list triggers four member queries whose results are used only for their size, e.g.
        // 10 lists cost 40 member queries after the single findAll.
        data.forEach(x -> {
            x.setCountInputBlackList(accessListMembersRepository.findAllMemberCal(x.getId(), CallAccessListType.InputCallBlackList.mode).size());
            x.setCountInputWhiteList(accessListMembersRepository.findAllMemberCal(x.getId(), CallAccessListType.InputCallWhiteList.mode).size());

            x.setCountOutputBlackList(accessListMembersRepository.findAllMemberCal(x.getId(), CallAccessListType.OutputCallBlackList.mode).size());
            x.setCountOutputWhiteList(accessListMembersRepository.findAllMemberCal(x.getId(), CallAccessListType.OutputCallWhiteList.mode).size());
        });

        return ResponseEntity.ok(data);
    }

    @GetMapping("/{id}")
    public ResponseEntity<?> get(@PathVariable("id") long id) {
        Optional<TblCallAccessList> data = callAccessListsRepository.findById(id);
        // A missing id yields an empty TblCallAccessList with status 200, so a client cannot tell
        // not-found from the status alone.
        TblCallAccessList result = data.orElseGet(TblCallAccessList::new);
        return ResponseEntity.ok(result);
    }

    @PostMapping
    public ResponseEntity<?> add(@Valid @RequestBody TblCallAccessList accessList) {
        ApiResult apiResult = new ApiResult();

        // This lookup sits outside the try, so an unknown SIP user id makes Optional.get throw
        // before any ApiResult is built.
        String item = sipUsersRepository.findById(accessList.getSipUser().getId()).get().getCallerIdName();
        try {
            // The license is checked against the existing count before duplicates, so when over
            // the limit the license message is returned even for a duplicate user.
            if (licenseService.exceedsLimit("call_access", callAccessListsRepository.count()))
                throw new Exception("Call access license limit exceeded");
            // One list per SIP user: a second add for the same user is refused.
            if (callAccessListsRepository.findBySipUser(accessList.getSipUser()).isPresent())
                throw new Exception("This user is duplicated");

            callAccessListsRepository.save(accessList);

            userLogger.addLog("Created Call Access List" + item);
            apiResult.setHasError(false);
        } catch (Exception ex) {
            apiResult.setHasError(true);
            userLogger.addLog("Failed to Create Call Access List" + item);
            apiResult.addMessage(ex.getMessage());
        }
        return ResponseEntity.ok(apiResult);
    }

    /**
     * Unlike add, an update does not check the license.
     */
    @PatchMapping
    public ResponseEntity<?> update(@Valid @RequestBody TblCallAccessList accessList) {
        ApiResult apiResult = new ApiResult();

        String item = sipUsersRepository.findById(accessList.getSipUser().getId()).get().getCallerIdName();
        try {

            Optional<TblCallAccessList> data = callAccessListsRepository.findBySipUser(accessList.getSipUser());
            // A list held by the same user counts as a duplicate unless it is this list, matched
            // by id. Objects.equals also handles a null request id, which counts as a duplicate
            // whenever the user already has a list.
            if (data.isPresent() && !Objects.equals(data.get().getId(), accessList.getId()))
                throw new Exception("This user is duplicated");

            userLogger.addLog("Updated Call Access List (" + item + ")");
            callAccessListsRepository.save(accessList);
            apiResult.setHasError(false);
        } catch (Exception ex) {
            apiResult.setHasError(true);
            userLogger.addLog("Failed to Update Call Access List (" + item + ")");
            apiResult.addMessage(ex.getMessage());
        }
        return ResponseEntity.ok(apiResult);
    }

    @DeleteMapping("/{id}")
    public ResponseEntity<?> delete(@PathVariable("id") long id) {
        ApiResult apiResult = new ApiResult();

        // The name for the log is read before deletion, since the row is gone afterwards; a
        // missing id gives null, which appears as "null" in the failure entry.
        String item = callAccessListsRepository.findById(id).map(c -> c.getSipUser().getCallerIdName()).orElse(null);
        try {

            // The list is loaded again to supply the entity for member deletion, and its members
            // are removed before the list itself is deleted by id.
            Optional<TblCallAccessList> cal = callAccessListsRepository.findById(id);
            if (cal.isEmpty()) throw new Exception("This item not found");
            cal.ifPresent(tblCallAccessList -> accessListMembersRepository.deleteAllByCallAccessList(tblCallAccessList));

            userLogger.addLog("Deleted Call Access List (" + item + ")");
            callAccessListsRepository.deleteById(id);
            apiResult.setHasError(false);
        } catch (Exception ex) {
            apiResult.setHasError(true);
            userLogger.addLog("Failed to Delete Call Access List (" + item + ")");
            apiResult.addMessage(ex.getMessage());
        }
        return ResponseEntity.ok(apiResult);
    }

    @Autowired
    public void setSipUsersRepository(SipUsersRepository sipUsersRepository) {
        this.sipUsersRepository = sipUsersRepository;
    }

    @Autowired
    public void setLicenseService(LicenseService licenseService) {
        this.licenseService = licenseService;
    }
}
