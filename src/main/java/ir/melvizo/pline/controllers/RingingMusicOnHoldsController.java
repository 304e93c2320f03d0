/*
 * Exposes REST endpoints under /ringing-music-on-holds that read and store each SIP user's ringing
 * music settings, meaning internal and external music. A read returns the user's stored row, or an
 * unsaved default bound to that user. A single update and a bulk apply both reuse the user's
 * existing row, so saving updates it rather than adding another. A new row is created only after
 * LicenseService accepts the current row count. Outcomes go back in an ApiResult and are logged
 * through UserLogger.
 */
package ir.melvizo.pline.controllers;

import ir.melvizo.pline.models.ringingMusicOnHold.RingingMusicOnHold;
import ir.melvizo.pline.models.ringingMusicOnHold.TblRingingMusicOnHold;
import ir.melvizo.pline.models.sipUsers.TblSipUser;
import ir.melvizo.pline.plineServer.LicenseService;
import ir.melvizo.pline.plineServer.UserLogger;
import ir.melvizo.pline.plineServer.apiResult.ApiResult;
import ir.melvizo.pline.plineServer.tools.GlobalTools;
import ir.melvizo.pline.repositories.RingingMusicOnHoldsRepository;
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
@RequestMapping("/ringing-music-on-holds")
public class RingingMusicOnHoldsController {

    /**
     * Rows are looked up per SIP user with findBySipUser; count() supplies the current total for
     * the license check.
     */
    private RingingMusicOnHoldsRepository ringingMusicOnHoldsRepository;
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
    public void setRingingMusicOnHoldsRepository(RingingMusicOnHoldsRepository ringingMusicOnHoldsRepository) {
        this.ringingMusicOnHoldsRepository = ringingMusicOnHoldsRepository;
    }


    @Autowired
    public void setLicenseService(LicenseService licenseService) {
        this.licenseService = licenseService;
    }


    @GetMapping
    public ResponseEntity<?> all(){
        return ResponseEntity.ok(ringingMusicOnHoldsRepository.findAll());
    }


    @GetMapping("/{id}")
    public ResponseEntity<?> get(@PathVariable("id") TblSipUser sipUser){
        Optional<TblRingingMusicOnHold> data = ringingMusicOnHoldsRepository.findBySipUser(sipUser);
        // The explicit type witness lets map and orElseGet both yield ResponseEntity<?>.
        return data.<ResponseEntity<?>>map(ResponseEntity::ok).orElseGet(() -> {
            TblRingingMusicOnHold hold = new TblRingingMusicOnHold();
            hold.setSipUser(sipUser);
            return ResponseEntity.ok(hold);
        });
    }


    @PatchMapping
    public ResponseEntity<?> update(@Validated @RequestBody TblRingingMusicOnHold onHold){
        ApiResult apiResult = new ApiResult();
        try {
            // The license limit is consulted only when the user has no row yet, so edits to
            // existing settings are never blocked by it.
            Optional<TblRingingMusicOnHold> userHold = ringingMusicOnHoldsRepository.findBySipUser(onHold.getSipUser());

            // Check license limit for ringing music
            if (userHold.isEmpty() && licenseService.exceedsLimit("ringnig_music", ringingMusicOnHoldsRepository.count())) {
                throw new Exception("Ringing music license limit exceeded");
            }

            // Copying the stored id into the posted entity makes save update that row instead of
            // inserting a second one for the same user.
            userHold.ifPresent(tblRingingMusicOnHold -> onHold.setId(tblRingingMusicOnHold.getId()));

            userLogger.addLog("Updated Ringing Music On Holds Setting For User  (" + onHold.getSipUser().getCallerIdName() + ")");

            ringingMusicOnHoldsRepository.save(onHold);

        } catch (Exception ex) {

            // Every exception, including the license one, ends here; the client only sees the
            // generic message, not the cause.
            apiResult.setHasError(true);

            userLogger.addLog("Failed Update Ringing Music On Holds Setting For User  (" + onHold.getSipUser().getCallerIdName() + ")");

            apiResult.addMessage("An error has occurred. try again");
        }

        // The HTTP status is 200 on both paths; failure is signalled only by hasError in the body.
        return ResponseEntity.ok(apiResult);
    }


    @PostMapping("/all-apply")
    public ResponseEntity<?> applyAll(@RequestBody RingingMusicOnHold hold){
        ApiResult result = new ApiResult();
        StringBuilder errResult = new StringBuilder();
        try {

            // The range text is expanded into individual SIP user names, and each one is processed
            // independently.
            List<String> users = GlobalTools.convertRangeToElements(hold.getSipUsersRange());

            for (String u : users)
            {
                // A name with no matching SIP user is recorded in errResult and the loop moves on
                // to the next name.
                Optional<TblSipUser> sipUser = sipUsersRepository.findByName(u);
                if (sipUser.isPresent())
                {
                    TblRingingMusicOnHold ringingMusicOnHold;
                    Optional<TblRingingMusicOnHold> data = ringingMusicOnHoldsRepository.findBySipUser(sipUser.get());

                    if (data.isPresent())
                    {
                        ringingMusicOnHold = data.get();
                    }
                    else
                    {
                        // Check license limit before creating new
                        if (licenseService.exceedsLimit("ringnig_music", ringingMusicOnHoldsRepository.count())) {
                            // The count is re-read for every new row, so rows saved earlier in
                            // this loop count toward the limit. Each user skipped this way appends
                            // the same sentence again.
                            errResult.append("Ringing music license limit exceeded. ");
                            continue;
                        }
                        ringingMusicOnHold = new TblRingingMusicOnHold();
                        ringingMusicOnHold.setSipUser(sipUser.get());
                    }

                    // Only fields whose checkbox is set are overwritten. Unchecked fields keep
                    // their stored values, or stay unset on a new row.
                    if (hold.isChkExternalMusic())
                    {
                        ringingMusicOnHold.setExternalMusic(hold.getExternalMusic());
                    }

                    if (hold.isChkInternalMusic())
                    {
                        ringingMusicOnHold.setInternalMusic(hold.getInternalMusic());
                    }

                    ringingMusicOnHoldsRepository.save(ringingMusicOnHold);
                }
                else
                {
                    errResult.append("SIP User ").append(u).append(" not found. \n");
                }
            }

            // Any recorded error makes the whole request fail, even though users processed
            // successfully were already saved. The accumulated text becomes the exception message
            // and is passed to the client through the catch.
            if (!errResult.toString().isEmpty()) {

                userLogger.addLog("Failed Bulk Update on Ringing Music on Hold of  (" + hold.getSipUsersRange() + ")");

                throw  new Exception(errResult.toString());

            }

            userLogger.addLog("Bulk Updated on Ringing Music on Hold of  (" + hold.getSipUsersRange() + ")");

        } catch (Exception ex) {
            result.addMessage(ex.getMessage());
        }

        // hasError comes from whether any message was added; the success path adds none, so it
        // stays false.
        result.setHasError(!result.getMessages().isEmpty());
        return ResponseEntity.ok(result);
    }

}
