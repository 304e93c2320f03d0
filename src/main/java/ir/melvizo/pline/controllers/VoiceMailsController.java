/*
 * Serves voicemail settings keyed by SIP user through VoiceMailsRepository. Reading a user with no
 * stored row returns an unsaved TblVoiceMail bound to that user, so a client always gets an object
 * to edit. Saving reuses the stored row's id when one exists, so a user's row is overwritten
 * rather than duplicated, and only the creation of a new row is checked against LicenseService.
 */
package ir.melvizo.pline.controllers;

import ir.melvizo.pline.models.TblVoiceMail;
import ir.melvizo.pline.models.sipUsers.TblSipUser;
import ir.melvizo.pline.plineServer.LicenseService;
import ir.melvizo.pline.plineServer.UserLogger;
import ir.melvizo.pline.plineServer.apiResult.ApiResult;
import ir.melvizo.pline.repositories.VoiceMailsRepository;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@CrossOrigin(origins = "*", maxAge = 3600)
@RequestMapping("voice-mails")
public class VoiceMailsController {
    private VoiceMailsRepository voiceMailsRepository;
    private UserLogger userLogger;
    private LicenseService licenseService;

    @Autowired
    public void setVoiceMailsRepository(VoiceMailsRepository voiceMailsRepository) {
        this.voiceMailsRepository = voiceMailsRepository;
    }

    /**
     * Returns every row from findAll, with no filtering or sorting applied here.
     */
    @GetMapping
    public ResponseEntity<?> all() {
        return ResponseEntity.ok(voiceMailsRepository.findAll());
    }

    @Autowired
    public void setLicenseService(LicenseService licenseService) {
        this.licenseService = licenseService;
    }

    @Autowired
    public void setUserLogger(UserLogger userLogger) {
        this.userLogger = userLogger;
    }

    /**
     * Spring converts the path id into a TblSipUser. The fallback object has no id, so sending it
     * back through update inserts a new row.
     */
    @GetMapping("/{id}")
    public ResponseEntity<?> get(@PathVariable("id") TblSipUser sipUser) {
        Optional<TblVoiceMail> data = voiceMailsRepository.findBySipUser(sipUser);
        if (data.isPresent())
            return ResponseEntity.ok(data.get());
        else {
            TblVoiceMail newVoiceMail = new TblVoiceMail();
            newVoiceMail.setSipUser(sipUser);
            return ResponseEntity.ok(newVoiceMail);
        }
    }


    @PatchMapping
    public ResponseEntity<?> update(@Validated @RequestBody TblVoiceMail voiceMail) {
        ApiResult apiResult = new ApiResult();
        try {
            Optional<TblVoiceMail> flowUser = voiceMailsRepository.findBySipUser(voiceMail.getSipUser());
            // Only a user with no row yet consults the license, passing the current total row
            // count; edits to an existing row skip the check.
            if (flowUser.isEmpty() && licenseService.exceedsLimit("voicemail", voiceMailsRepository.count())) {
                apiResult.setHasError(true);
                apiResult.addMessage("Voicemail license limit exceeded");
                return ResponseEntity.ok(apiResult);
            }
            // When a row exists, its id replaces any id sent by the client, so save updates that
            // row instead of inserting a second one for the same user.
            flowUser.ifPresent(tblVoiceMail -> voiceMail.setId(tblVoiceMail.getId()));
            voiceMailsRepository.save(voiceMail);
        } catch (Exception ex) {
            apiResult.setHasError(true);
            apiResult.addMessage("An error has occurred. try again");
        }
        // The entry is logged only on success and uses the caller id name carried on the request
        // body's SIP user.
        if (!apiResult.isHasError())
            userLogger.addLog("Updated VoiceMail Settings of User (" + voiceMail.getSipUser().getCallerIdName() + ")");
        return ResponseEntity.ok(apiResult);
    }
}
