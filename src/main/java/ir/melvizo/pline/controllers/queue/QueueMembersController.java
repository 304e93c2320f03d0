/*
 * Exposes HTTP endpoints that read and replace the members of one queue, split into static and
 * dynamic sets by the staticAgent flag. The GET handlers return repository lists directly. The
 * POST handlers delete every stored member of the chosen kind for the queue, then save the request
 * body in its place, stamping each entry with the matching flag. The repositories and logger
 * arrive through the annotated setters and must be set before any handler runs. Replace outcomes
 * go back as an ApiResult inside a 200 response and are recorded through UserLogger.
 */
package ir.melvizo.pline.controllers.queue;

import ir.melvizo.pline.models.queues.TblQueue;
import ir.melvizo.pline.models.queues.TblQueueMember;
import ir.melvizo.pline.plineServer.UserLogger;
import ir.melvizo.pline.plineServer.apiResult.ApiResult;
import ir.melvizo.pline.repositories.queue.QueueMembersRepository;
import ir.melvizo.pline.repositories.queue.QueuesRepository;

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
@RequestMapping("/queue-members")
@CrossOrigin(origins = "*", maxAge = 3600)

public class QueueMembersController {
    private QueueMembersRepository queueMembersRepository;
    private UserLogger userLogger;
    private QueuesRepository queuesRepository;


    @Autowired
    public void setQueuesRepository(QueuesRepository queuesRepository) {
        this.queuesRepository = queuesRepository;
    }

    @Autowired
    public void setUserLogger(UserLogger userLogger) {
        this.userLogger = userLogger;
    }

    @Autowired
    public void setQueueMembersRepository(QueueMembersRepository queueMembersRepository) {
        this.queueMembersRepository = queueMembersRepository;
    }


    /**
     * Passes the path id and true to findAllStatics; the dynamic GET below does the same with
     * findAllDynamic.
     */
    @GetMapping("/statics/{id}")
    public ResponseEntity<?> getAllStatics(@PathVariable("id") long id) {
        return ResponseEntity.ok(this.queueMembersRepository.findAllStatics(id, true));
    }

    @GetMapping("/dynamics/{id}")
    public ResponseEntity<?> getAllDynamics(@PathVariable("id") long id) {
        return ResponseEntity.ok(this.queueMembersRepository.findAllDynamic(id, true));
    }

    @PostMapping("/statics/{id}")
    @Transactional
    public ResponseEntity<?> saveStatics(
            @Validated @PathVariable("id") long id, @RequestBody List<TblQueueMember> queueMembers) {
        var result = new ApiResult();
        // Read before the writes: after a failed write the transaction takes no more queries.
        String name = queuesRepository.findById(id).map(TblQueue::getName).orElse(null);
        try {
            // Called with null where the GET handler passes true, so the rows deleted here come
            // from the repository's null-argument query.
            var allMem = this.queueMembersRepository.findAllStatics(id, null);
            if (!allMem.isEmpty())
                this.queueMembersRepository.deleteAll(
                        allMem
                );
            // The flag is forced on every incoming entry, so a body item marked dynamic is stored
            // as static. The path id is never written into the entries, so each entry's queue
            // comes from the body itself.
            queueMembers.forEach(q -> q.setStaticAgent(true));
            this.queueMembersRepository.saveAll(
                    queueMembers
            );
            // The queue name is looked up only for the log text, after the members are saved.
            userLogger.addLog("Updated Static Member of Queue (" + queuesRepository.findById(id).get().getName() + ")");
            result.setHasError(false);
        } catch (Exception ex) {
            TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
            result.setHasError(true);
            userLogger.addLog("Failed to Update Static Member of Queue (" + name + ")");
            result.addMessage(ex.getMessage());
        }
        return ResponseEntity.ok(result);
    }

    @PostMapping("/dynamics/{id}")
    @Transactional
    public ResponseEntity<?> saveDynamics(
            @Valid @PathVariable("id") long id, @RequestBody List<TblQueueMember> queueMembers) {
        var result = new ApiResult();
        // Read before the writes: after a failed write the transaction takes no more queries.
        String name = queuesRepository.findById(id).map(TblQueue::getName).orElse(null);
        try {
            var allMem = this.queueMembersRepository.findAllDynamic(id, null);
            if (!allMem.isEmpty())
                this.queueMembersRepository.deleteAll(
                        allMem
                );
            // Same replace sequence as saveStatics, but with the flag cleared. For example,
            // posting two members to /dynamics/4 removes all dynamic members found for queue 4 and
            // stores these two with staticAgent false.
            queueMembers.forEach(q -> q.setStaticAgent(false));
            this.queueMembersRepository.saveAll(
                    queueMembers
            );
            userLogger.addLog("Updated Dynamic Member of Queue (" + queuesRepository.findById(id).get().getName() + ")");

            result.setHasError(false);
        } catch (Exception ex) {
            TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
            result.setHasError(true);
            userLogger.addLog("Failed to Update Dynamic Member of Queue (" + name + ")");
            result.addMessage(ex.getMessage());
        }
        return ResponseEntity.ok(result);
    }
}
