/*
 * Provides create, read, update and delete endpoints for queues, and enriches the list view with
 * member counts and dial codes. Create and update enforce a case-insensitive unique name by
 * scanning every stored queue. Both also consult LicenseService with the current queue count
 * before a new row would be added. Deleting a queue first removes each queue member that points at
 * it, then the queue row. Write handlers answer 200 with an ApiResult whose hasError flag carries
 * the outcome, and log each attempt through UserLogger.
 */
package ir.melvizo.pline.controllers.queue;

import ir.melvizo.pline.models.queues.TblQueue;
import ir.melvizo.pline.plineServer.LicenseService;
import ir.melvizo.pline.plineServer.UserLogger;
import ir.melvizo.pline.plineServer.apiResult.ApiResult;
import ir.melvizo.pline.repositories.queue.QueueMembersRepository;
import ir.melvizo.pline.repositories.queue.QueuesRepository;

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
@RequestMapping("/queues")
@CrossOrigin(origins = "*", maxAge = 3600)

public class QueuesController {
    private QueuesRepository queuesRepository;
    private QueueMembersRepository queueMembersRepository;
    private UserLogger userLogger;
    private LicenseService licenseService;

    @Autowired
    public void setLicenseService(LicenseService licenseService) {
        this.licenseService = licenseService;
    }

    @Autowired
    public void setUserLogger(UserLogger userLogger) {
        this.userLogger = userLogger;
    }

    @Autowired
    public void setQueueMembersRepository(QueueMembersRepository queueMembersRepository) {
        this.queueMembersRepository = queueMembersRepository;
    }

    @Autowired
    public void setQueuesRepository(QueuesRepository queuesRepository) {
        this.queuesRepository = queuesRepository;
    }

    @GetMapping()
    public ResponseEntity<?> getAll() {
        // Sorts in memory by id, ascending, so the list order does not depend on the order findAll
        // returns.
        List<TblQueue> data =
                this.queuesRepository.findAll().stream()
                        .sorted((a, b) -> a.getId().compareTo(b.getId())).collect(Collectors.toList());
        // Each queue costs two member queries, so the work grows with the number of queues. The
        // counts and feature codes are set on the returned entities for this response.
        data.forEach(q -> {
            q.setDynamicCount(this.queueMembersRepository.findAllDynamic(q.getId(), true).size());
            q.setStaticCount(this.queueMembersRepository.findAllStatics(q.getId(), true).size());
            // Codes are the prefix concatenated with the id; for example, queue 7 gives *457 and
            // *467.
            q.setFeatureCodeAddRemoveMember("*45" + q.getId());
            q.setFeatureCodePauseUnpause("*46" + q.getId());
        });
        return ResponseEntity.ok(
                data
        );
    }

    @GetMapping("/{id}")
    public ResponseEntity<?> get(@Validated @PathVariable("id") Long id) {
        Optional<TblQueue> data =
                this.queuesRepository.findById(id);
        // A missing id still returns 200, with an empty TblQueue rather than an error status.
        return data.map(ResponseEntity::ok).orElseGet(() -> ResponseEntity.ok(new TblQueue()));
    }

    @PostMapping()
    public ResponseEntity<?> create(@Validated @RequestBody TblQueue queue) {
        ApiResult apiResult = new ApiResult();
        try {
            // The count is taken before saving, so exceedsLimit sees only the queues that already
            // exist, not the one being created.
            if (licenseService.exceedsLimit("queue", queuesRepository.count())) {
                throw new Exception("Queue license limit exceeded");
            }
            // Names are compared with equalsIgnoreCase against every stored queue, so 'Sales'
            // collides with an existing 'SALES'.
            Optional<TblQueue> data =
                    this.queuesRepository.findAll().stream()
                            .filter(q -> q.getName().equalsIgnoreCase(queue.getName())).findFirst();
            if (data.isPresent()) throw new Exception("This Queue name is duplicate");
            this.queuesRepository.save(queue);
            userLogger.addLog("Created  Queue (" + queue.getName() + ")");
            // The same queue object that was passed to save is returned under the key result.
            apiResult.addResult("result", queue);
            apiResult.setHasError(false);
        } catch (Exception ex) {
            apiResult.setHasError(true);
            userLogger.addLog("Failed Create Queue (" + queue.getName() + ")");
            apiResult.addMessage(ex.getMessage());
        }
        return ResponseEntity.ok(apiResult);
    }


    @PatchMapping()
    public ResponseEntity<?> update(@Validated @RequestBody TblQueue queue) {
        ApiResult apiResult = new ApiResult();
        try {
            Optional<TblQueue> data =
                    this.queuesRepository.findAll().stream()
                            .filter(q -> q.getName().equalsIgnoreCase(queue.getName())).findFirst();
            // A name match is allowed only when it is the same row. Renaming id 3 to 'sales' while
            // id 3 is 'Sales' passes, but giving id 5 the name 'sales' fails.
            if (data.isPresent() && !Objects.equals(data.get().getId(), queue.getId())) throw new Exception("This Queue name is duplicate");
            // A body with no id, or with an id not in the repository, is treated as a new queue
            // and checked against the license limit. Edits of existing queues skip this check.
            if ((queue.getId() == null || !queuesRepository.existsById(queue.getId()))
                    && licenseService.exceedsLimit("queue", queuesRepository.count())) {
                throw new Exception("Queue license limit exceeded");
            }
            this.queuesRepository.save(queue);
            userLogger.addLog("Updated Queue (" + queue.getName() + ")");
            apiResult.setHasError(false);
        } catch (Exception ex) {
            apiResult.setHasError(true);
            userLogger.addLog("Failed Update Queue (" + queue.getName() + ")");
            apiResult.addMessage(ex.getMessage());
        }
        return ResponseEntity.ok(apiResult);
    }

    @DeleteMapping("/{id}")
    public ResponseEntity<?> delete(@PathVariable("id") Long id) {
        ApiResult apiResult = new ApiResult();
        // The name is read before the try block so both log messages can use it; an exception
        // thrown here is not captured into the ApiResult.
        String item = queuesRepository.findById(id).get().getName();
        try {
            // Members are removed before the queue row, each matched by its queue id among all
            // stored members. toList collects the matches before any delete runs.
            queueMembersRepository.findAll().stream()
                    .filter(x -> Objects.equals(x.getQueue().getId(), id))
                    .toList()
                    .forEach(queueMembersRepository::delete);
            this.queuesRepository.deleteById(id);
            userLogger.addLog("Deleted Queue (" + item + ")");
            apiResult.setHasError(false);
        } catch (Exception ex) {
            apiResult.setHasError(true);
            userLogger.addLog("Failed Delete Queue (" + item + ")");
            // Unlike the other handlers, this one returns a fixed message rather than the
            // exception text.
            apiResult.addMessage("Failed Delete Queue");
        }
        return ResponseEntity.ok(apiResult);
    }
}
