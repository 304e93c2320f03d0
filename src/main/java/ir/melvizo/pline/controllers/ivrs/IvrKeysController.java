/*
 * Serves the keys of one IVR: a read that lists them by IVR id, and a replace-all write that
 * rejects duplicate keys, then deletes the stored keys and saves the submitted list inside one
 * transaction. The repositories and the user logger arrive by setter injection. The write logs
 * both success and failure, and every outcome goes back as an ApiResult with status 200, with
 * errors carried in its flag and messages.
 */
package ir.melvizo.pline.controllers.ivrs;

import ir.melvizo.pline.models.ivr.TblIvr;
import ir.melvizo.pline.models.ivr.TblIvrKey;
import ir.melvizo.pline.plineServer.UserLogger;
import ir.melvizo.pline.plineServer.apiResult.ApiResult;
import ir.melvizo.pline.repositories.ivrs.IvrKeyRepository;
import ir.melvizo.pline.repositories.ivrs.IvrRepository;

import jakarta.validation.Valid;

import java.util.List;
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
@RequestMapping("/ivr-keys")
@CrossOrigin(origins = "*", maxAge = 3600)
public class IvrKeysController {

    private IvrKeyRepository ivrKeyRepository;
    private UserLogger userLogger;
    private IvrRepository ivrRepository;

    @Autowired
    public void setUserLogger(UserLogger userLogger) {
        this.userLogger = userLogger;
    }

    @Autowired
    public void setIvrRepository(IvrRepository ivrRepository) {
        this.ivrRepository = ivrRepository;
    }

    @Autowired
    public void setIvrKeyRepository(IvrKeyRepository ivrKeyRepository) {
        this.ivrKeyRepository = ivrKeyRepository;
    }

    @GetMapping("/{id}")
    public ResponseEntity<?> getAll(@PathVariable("id") long ivrId) {
        // Passes the repository's list straight through; the IVR itself is not looked up first.
        return ResponseEntity.ok(ivrKeyRepository.getAllByIvrId(ivrId));
    }

    @PostMapping("/{id}")
    @Transactional
    public ResponseEntity<?> updateAll(@PathVariable("id") Long id, @Valid @RequestBody List<TblIvrKey> ivrKeys) {
        ApiResult apiResult = new ApiResult();
        // Read before the writes: after a failed write the transaction takes no more queries.
        String name = ivrRepository.findById(id).map(TblIvr::getName).orElse(null);
        try {
            // Keeps each key once by exact string equality, so a shorter list means at least one
            // key repeats. Example: keys 1, 2, 1 give two distinct keys against three rows.
            List<String> keys = ivrKeys.stream().flatMap(m -> Stream.of(m.getKey()))
                    .distinct()
                    .toList();
            if (keys.size() != ivrKeys.size()) {
                // For each distinct key, counts the rows matching it ignoring case and reports
                // those seen more than once, so keys 1, 2, 1 yield one message, for key 1.
                keys.forEach(k -> {
                    long cnt = ivrKeys.stream().filter(m -> m.getKey().equalsIgnoreCase(k)).count();
                    if (cnt > 1) {
                        apiResult.addMessage("Key '" + k + "' is duplicate.");
                    }
                });
            }
            // The flag mirrors whether any duplicate message was added; the write branch below
            // runs only when none was.
            apiResult.setHasError(!apiResult.getMessages().isEmpty());
            if (apiResult.getMessages().isEmpty()) {
                // Every stored key of this IVR is deleted before saving, so keys left out of the
                // request disappear and the submitted list becomes the full set.
                List<TblIvrKey> data = ivrKeyRepository.getAllByIvrId(id);
                if (!data.isEmpty()) {
                    ivrKeyRepository.deleteAll(data);
                }
                ivrKeyRepository.saveAll(ivrKeys);
                // Reads the IVR again for the log line; the name read before the try is used only
                // on the failure path.
                userLogger.addLog("Updated Keys of IVR (" + ivrRepository.findById(id).get().getName() + "):");
                apiResult.setHasError(false);
            }
        } catch (Exception ex) {
            // The exception is caught here, so rollback must be requested explicitly to undo a
            // delete that ran before a failing save.
            TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
            apiResult.setHasError(true);
            apiResult.addMessage("These items are not valid. Error in updating.");
            userLogger.addLog("Failed to Update Keys of IVR (" + name + "):");
            apiResult.addMessage(ex.getMessage());
        }
        return ResponseEntity.ok(apiResult);
    }

}
