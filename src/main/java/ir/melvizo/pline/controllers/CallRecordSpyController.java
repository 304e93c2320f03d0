/*
 * Maintains call-recording and spy settings for each SIP user, with at most one TblCallRecordSpy
 * row per user. Endpoints list all rows, fetch a user's settings, update one user, or apply a
 * template to a range of users. Before a new row is created, both write paths ask LicenseService
 * whether the current row count exceeds the "callrecordspy" limit. Changing an existing row never
 * triggers that check. Results come back as an ApiResult with HTTP 200, and outcomes are logged
 * through UserLogger.
 */
package ir.melvizo.pline.controllers;

import ir.melvizo.pline.models.callRecordSpy.CallRecordSpy;
import ir.melvizo.pline.models.callRecordSpy.TblCallRecordSpy;
import ir.melvizo.pline.models.sipUsers.TblSipUser;
import ir.melvizo.pline.plineServer.LicenseService;
import ir.melvizo.pline.plineServer.UserLogger;
import ir.melvizo.pline.plineServer.apiResult.ApiResult;
import ir.melvizo.pline.plineServer.tools.GlobalTools;
import ir.melvizo.pline.repositories.CallRecordSpysRepository;
import ir.melvizo.pline.repositories.SipUsersRepository;

import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@CrossOrigin(origins = "*", maxAge = 3600)
@RequestMapping("/callrecord-spys")
public class CallRecordSpyController {

    private CallRecordSpysRepository callRecordSpysRepository;
    private SipUsersRepository sipUsersRepository;
    private UserLogger userLogger;
    private LicenseService licenseService;

    @Autowired
    public void setUserLogger(UserLogger userLogger) {
        this.userLogger = userLogger;
    }

    @Autowired
    public void setSipUsersRepository(SipUsersRepository sipUsersRepository) {
        this.sipUsersRepository = sipUsersRepository;
    }

    @Autowired
    public void setCallRecordSpysRepository(CallRecordSpysRepository callRecordSpysRepository) {
        this.callRecordSpysRepository = callRecordSpysRepository;
    }

    @Autowired
    public void setLicenseService(LicenseService licenseService) {
        this.licenseService = licenseService;
    }

    @GetMapping
    public ResponseEntity<?> all() {
        return ResponseEntity.ok(callRecordSpysRepository.findAll());
    }

    @GetMapping("/{id}")
    public ResponseEntity<?> get(@PathVariable("id") TblSipUser sipUser) {
        Optional<TblCallRecordSpy> data = callRecordSpysRepository.findBySipUser(sipUser);
        if (data.isPresent())
            return ResponseEntity.ok(data.get());

        // When the user has no settings yet, an unsaved object with only the SIP user set is
        // returned. It has no id, so the client gets defaults without a row being written.
        TblCallRecordSpy newData = new TblCallRecordSpy();
        newData.setSipUser(sipUser);
        return ResponseEntity.ok(newData);
    }

    @PatchMapping
    public ResponseEntity<?> update(@Validated @RequestBody TblCallRecordSpy callRecordSpy) {
        ApiResult apiResult = new ApiResult();
        // Looked up before the try block so that both the success log and the failure log can name
        // the user.
        String item = sipUsersRepository.findById(callRecordSpy.getSipUser().getId()).get().getCallerIdName();
        try {
            Optional<TblCallRecordSpy> data = callRecordSpysRepository.findBySipUser(callRecordSpy.getSipUser());
            // The limit is checked only when the user has no row yet, against the current total
            // row count.
            if (data.isEmpty() && licenseService.exceedsLimit("callrecordspy", callRecordSpysRepository.count()))
                throw new Exception("Call record spy license limit exceeded");
            // Reusing the existing row's id makes save overwrite that row. Without it, save would
            // treat the entity as new and add a second row for the same user.
            data.ifPresent(tblCallRecordSpy -> callRecordSpy.setId(tblCallRecordSpy.getId()));
            callRecordSpysRepository.save(callRecordSpy);
            userLogger.addLog("Updated Call Record Spy Setting User (" + item + ")");
        } catch (Exception ex) {
            // The exception's text is replaced by a generic message.
            apiResult.setHasError(true);
            userLogger.addLog("Failed to Update Call Record Spy Setting User (" + item + ")");
            apiResult.addMessage("An error has occurred. try again");
        }
        return ResponseEntity.ok(apiResult);
    }

    @PostMapping("/all-apply")
    public ResponseEntity<?> applyAll(@RequestBody CallRecordSpy callRecordSpy) {
        ApiResult result = new ApiResult();
        StringBuilder errResult = new StringBuilder();
        try {
            // Expands the range string into individual user names, each of which is then looked up
            // by name.
            List<String> users = GlobalTools.convertRangeToElements(callRecordSpy.getSipUsersRange());
            users.forEach(u -> {
                Optional<TblSipUser> sipUser = sipUsersRepository.findByName(u);
                if (sipUser.isPresent()) {
                    Optional<TblCallRecordSpy> data = callRecordSpysRepository.findBySipUser(sipUser.get());
                    TblCallRecordSpy spy;
                    if (data.isPresent()) {
                        spy = data.get();
                    } else {
                        // Checked per new user against the live count, which grows as earlier
                        // users in this loop are saved. A range can therefore be applied only in
                        // part. The return exits this lambda call only, so this user is skipped
                        // and the loop goes on.
                        if (licenseService.exceedsLimit("callrecordspy", callRecordSpysRepository.count())) {
                            errResult.append("Call record spy license limit exceeded. ");
                            return;
                        }
                        spy = new TblCallRecordSpy();
                        spy.setSipUser(sipUser.get());
                    }

                    // Each field is copied only when its chk flag is set, so unchecked fields keep
                    // their stored values, or the defaults for a new row. With only chkLocalIn
                    // set, only localIn changes.
                    if (callRecordSpy.isChkLocalIn())
                        spy.setLocalIn(callRecordSpy.getLocalIn());

                    if (callRecordSpy.isChkLocalOut())
                        spy.setLocalOut(callRecordSpy.getLocalOut());

                    if (callRecordSpy.isChkExternalIn())
                        spy.setExternalIn(callRecordSpy.getExternalIn());

                    if (callRecordSpy.isChkExternalOut())
                        spy.setExternalOut(callRecordSpy.getExternalOut());

                    if (callRecordSpy.isChkHelpMode())
                        spy.setHelpMode(callRecordSpy.isHelpMode());

                    if (callRecordSpy.isChkListeningMode())
                        spy.setListeningMode(callRecordSpy.isListeningMode());

                    if (callRecordSpy.isChkConferenceMode())
                        spy.setConferenceMode(callRecordSpy.isConferenceMode());

                    callRecordSpysRepository.save(spy);
                } else
                    errResult.append("SIP User ").append(u).append(" not found. \n");
            });

            // Any collected error marks the whole request as failed, even though users processed
            // earlier are already saved. The joined error text becomes the returned message.
            if (!errResult.toString().isEmpty()) {
                userLogger.addLog("Failed Bulk Update Call Record Spy Setting for Users (" + callRecordSpy.getSipUsersRange() + ")");
                throw new Exception(errResult.toString());
            }
            userLogger.addLog("Bulk Updated Call Record Spy Setting for Users (" + callRecordSpy.getSipUsersRange() + ")");
        } catch (Exception ex) {
            result.addMessage(ex.getMessage());
        }
        result.setHasError(!result.getMessages().isEmpty());

        return ResponseEntity.ok(result);
    }
}
