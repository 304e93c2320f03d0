/*
 * Lists and replaces the SIP-user members of a ring group. The POST handler checks the submitted
 * entries for repeated SIP users and adds one message per repeated user. Only when no message was
 * added does it delete the ring group's stored members and save the body in their place. Results
 * go back as an ApiResult inside a 200 response, and the ring group's name is fetched through
 * RingGroupRepository for the log entries.
 */
package ir.melvizo.pline.controllers.ringGroups;

import ir.melvizo.pline.models.ringGroups.TblRingGroup;
import ir.melvizo.pline.models.ringGroups.TblRingGroupUsers;
import ir.melvizo.pline.models.sipUsers.TblSipUser;
import ir.melvizo.pline.plineServer.UserLogger;
import ir.melvizo.pline.plineServer.apiResult.ApiResult;
import ir.melvizo.pline.repositories.SipUsersRepository;
import ir.melvizo.pline.repositories.ringGroups.RingGroupRepository;
import ir.melvizo.pline.repositories.ringGroups.RingGroupUsersRepository;

import jakarta.validation.Valid;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.interceptor.TransactionAspectSupport;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@CrossOrigin(origins = "*", maxAge = 3600)
@RequestMapping("/ring-group-users")
public class RingGroupUsersController {
    /**
     * Starts as a locally constructed UserLogger and is replaced when Spring calls setUserLogger.
     */
    private UserLogger userLogger = new UserLogger();
    private RingGroupUsersRepository ringGroupUsersRepository;
    private SipUsersRepository sipUsersRepository;
    private RingGroupRepository ringGroupRepository;


    @Autowired
    public void setUserLogger(UserLogger userLogger) {
        this.userLogger = userLogger;
    }

    @Autowired
    public void setSipUsersRepository(SipUsersRepository sipUsersRepository) {
        this.sipUsersRepository = sipUsersRepository;
    }

    @Autowired
    public void setRingGroupUsersRepository(RingGroupUsersRepository ringGroupUsersRepository) {
        this.ringGroupUsersRepository = ringGroupUsersRepository;
    }

    @GetMapping("/{id}")
    public ResponseEntity<?> getAll(@PathVariable("id") long id) {
        // Passes null as the second argument, whereas the member counts in RingGroupsController
        // pass true.
        return ResponseEntity.ok(this.ringGroupUsersRepository.getAllByRingGroupId(id, null));
    }

    @PostMapping("/{id}")
    @Transactional
    public ResponseEntity<?> updateAll(
            @PathVariable("id") Long id, @Valid @RequestBody List<TblRingGroupUsers> ringGroupUsers) {
        ApiResult apiResult = new ApiResult();
        // Read before the writes: after a failed write the transaction takes no more queries.
        String name = ringGroupRepository.findById(id).map(TblRingGroup::getName).orElse(null);
        try {
            // Retrieve the list of distinct users from the ringGroupUsers list
            List<TblSipUser> users = ringGroupUsers.stream()
                    .flatMap(m -> Stream.of(m.getSipUser()))
                    .distinct()
                    .collect(Collectors.toList());

            // Check for duplicate users if the size of the users list is not equal to the size of the ringGroupUsers list
            if (users.size() != ringGroupUsers.size()) {
                // This loop runs only when distinct() dropped SIP users, which depends on
                // TblSipUser equality. It then counts each user's occurrences by SIP user
                // id; for example, a user found in three entries gives cnt 3 and one message.
                users.forEach(k -> {
                    long cnt = ringGroupUsers.stream()
                            .filter(m -> m.getSipUser().getId() == k.getId())
                            .count();
                    if (cnt > 1) {
                        // The user is reloaded from the repository so the message can show its uid
                        // and caller ID number.
                        TblSipUser sipUser = sipUsersRepository.findById(k.getId()).get();
                        apiResult.addMessage("SIP User '" + sipUser.getUid() + " (" + sipUser.getCallerIdNumber() + ") is duplicate.");
                    }
                });
            }

            // Replace the stored members only when no duplicates were reported
            apiResult.setHasError(!apiResult.getMessages().isEmpty());
            if (apiResult.getMessages().size() == 0) {
                // The same null-argument query as the GET handler selects the rows to delete, so
                // the stored set is replaced wholesale by the body.
                List<TblRingGroupUsers> data = this.ringGroupUsersRepository.getAllByRingGroupId(id, null);
                if (data.size() > 0) this.ringGroupUsersRepository.deleteAll(data);
                // Entries are saved as sent, and the path id is never written into them, so each
                // entry's ring group comes from the body.
                this.ringGroupUsersRepository.saveAll(ringGroupUsers);
                apiResult.setHasError(false);
                // Log the result to the user logger
                userLogger.addLog("Updated Member of RingGroup (" + ringGroupRepository.findById(id).get().getName() + ")");
            }
        } catch (Exception ex) {
            TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
            // The fixed message is added before the exception text, so it comes first in the
            // message list.
            apiResult.setHasError(true);
            apiResult.addMessage("These items are not valid. Error in updating.");
            userLogger.addLog("Updated Member of RingGroup (" + name + ") was Failed");
            apiResult.addMessage(ex.getMessage());
        }
        // Return the API result
        return ResponseEntity.ok(apiResult);
    }

    /**
     * Injected like the other dependencies; updateAll reads ringGroupRepository only to fetch
     * names for the log.
     */
    @Autowired
    public void setRingGroupRepository(RingGroupRepository ringGroupRepository) {
        this.ringGroupRepository = ringGroupRepository;
    }
}
