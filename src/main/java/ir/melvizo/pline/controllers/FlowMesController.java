/*
 * Serves REST endpoints under /flow-me for per-SIP-user follow-me settings stored in
 * FlowMesRepository. Each SIP user is meant to have at most one TblFlowMe row. Reads return a
 * blank default when a user has none, and saves overwrite that user's existing row instead of
 * adding a second one. Outcomes of saves are reported as an ApiResult and written to UserLogger.
 */
package ir.melvizo.pline.controllers;

import ir.melvizo.pline.models.TblFlowMe;
import ir.melvizo.pline.models.sipUsers.TblSipUser;
import ir.melvizo.pline.plineServer.UserLogger;
import ir.melvizo.pline.plineServer.apiResult.ApiResult;
import ir.melvizo.pline.repositories.FlowMesRepository;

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
@RequestMapping("/flow-me")
public class FlowMesController {

    private FlowMesRepository flowMesRepository;
    private UserLogger userLogger;

    @Autowired
    public void setUserLogger(UserLogger userLogger) {
        this.userLogger = userLogger;
    }

    @Autowired
    public void setFlowMesRepository(FlowMesRepository flowMesRepository) {
        this.flowMesRepository = flowMesRepository;
    }

    @GetMapping
    public ResponseEntity<?> all() {
        return ResponseEntity.ok(flowMesRepository.findAll());
    }

    @GetMapping("/{id}")
    public ResponseEntity<?> get(@PathVariable("id") TblSipUser sipUser) {
        Optional<TblFlowMe> data = this.flowMesRepository.findBySipUser(sipUser);
        if (data.isPresent())
            return ResponseEntity.ok(data.get());
        // When the user has no saved setting, an unsaved TblFlowMe with no id and only the user
        // set is returned, so the client always gets an object to fill in.
        TblFlowMe flow= new TblFlowMe();
        flow.setSipUser(sipUser);
        return ResponseEntity.ok(flow);
    }

    @PatchMapping
    public ResponseEntity<?> update(@Validated @RequestBody TblFlowMe flowMe) {
        ApiResult apiResult = new ApiResult();
        try {
            Optional<TblFlowMe> flowUser = flowMesRepository.findBySipUser(flowMe.getSipUser());
            // Copying the stored row's id onto the incoming object makes save overwrite that
            // user's row. Without it, each update for the same user would insert a new row.
            flowUser.ifPresent(tblFlowMe -> flowMe.setId(tblFlowMe.getId()));
                flowMesRepository.save(flowMe);
                userLogger.addLog("Updated Follow Me Setting of User (" + flowMe.getSipUser().getCallerIdName() + ")");
        } catch (Exception ex) {
            apiResult.setHasError(true);
            apiResult.addMessage("An error has occurred. try again");
            userLogger.addLog("Failed to Update Follow Me Setting of User (" + flowMe.getSipUser().getCallerIdName() + ")");
        }
        return ResponseEntity.ok(apiResult);
    }

}
