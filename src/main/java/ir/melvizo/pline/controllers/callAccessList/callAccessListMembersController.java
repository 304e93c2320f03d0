/*
 * Reads the members of one call access list for one list type, and replaces them wholesale,
 * through CallAccessListMembersRepository. The replacement runs in one transaction: the existing
 * members for the id and type are deleted, each submitted member is stamped with the type, and the
 * whole list is saved. On any failure the transaction is marked rollback-only, so the old members
 * stay.
 */
package ir.melvizo.pline.controllers.callAccessList;

import ir.melvizo.pline.enums.CallAccessListType;
import ir.melvizo.pline.models.callAccessList.TblCallAccessListMember;
import ir.melvizo.pline.plineServer.UserLogger;
import ir.melvizo.pline.plineServer.apiResult.ApiResult;
import ir.melvizo.pline.repositories.callAccessList.CallAccessListMembersRepository;

import jakarta.validation.Valid;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.interceptor.TransactionAspectSupport;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@CrossOrigin(origins = "*", maxAge = 3600)
@RequestMapping("/call-access-list-members")
@Validated
public class callAccessListMembersController {

    private CallAccessListMembersRepository callAccessListMembersRepository;
    private UserLogger userLogger;

    @Autowired
    public void setUserLogger(UserLogger userLogger) {
        this.userLogger = userLogger;
    }

    @Autowired
    public void setCallAccessListMembersRepository(CallAccessListMembersRepository callAccessListMembersRepository) {
        this.callAccessListMembersRepository = callAccessListMembersRepository;
    }

    /**
     * type is passed to the query as a raw int, whereas updateAll first maps it through
     * CallAccessListType.fromInteger.
     */
    @GetMapping("/{id}/{type}")
    public ResponseEntity<?> getAll(@PathVariable("id") long id, @PathVariable("type") int type) {
         return ResponseEntity.ok(callAccessListMembersRepository.findAllMemberCal(id, type));
    }

    /**
     * The path id only selects the members to delete; the saved members are not assigned this id
     * here, so each must already reference its list in the body.
     */
    @PostMapping("/{id}/{type}")
    @Transactional
    public ResponseEntity<?> updateAll(@Valid @PathVariable("id") long id, @Valid @PathVariable("type") int type, @RequestBody List<@Valid TblCallAccessListMember> list) {
        ApiResult result = new ApiResult();
        try {

            // The type is converted before any deletion, so if fromInteger throws, nothing has
            // changed yet.
            CallAccessListType accessListType = CallAccessListType.fromInteger(type);

            List<TblCallAccessListMember> allMem = callAccessListMembersRepository.findAllMemberCal(id, type);
            // Delete then insert: an empty request body clears every member of this list and type.
            if (!allMem.isEmpty())
                callAccessListMembersRepository.deleteAll(allMem);

            list.forEach(q -> q.setAccessListType(accessListType));

            callAccessListMembersRepository.saveAll(list);

            userLogger.addLog("Updated Call Access Lists Members");
            result.setHasError(false);
        } catch (Exception ex) {
            // The exception is caught and does not propagate, so Spring would otherwise commit;
            // marking rollback-only undoes the deletions and any partial saves.
            TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
            result.setHasError(true);
            userLogger.addLog("Failed to Update Call Access Lists Members");
            // The exception's own message is returned to the client.
            result.addMessage(ex.getMessage());
        }
        return ResponseEntity.ok(result);
    }
}
