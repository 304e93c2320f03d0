/*
 * Applies pending configuration by asking File_Generator to regenerate files. When it returns
 * true, the endpoint logs the apply and marks every unapproved user log entry as approved. The
 * outcome is reported in an ApiResult with status 200 in every case.
 */
package ir.melvizo.pline.controllers;

import ir.melvizo.pline.models.plineUser.TblUserLog;
import ir.melvizo.pline.plineServer.UserLogger;
import ir.melvizo.pline.plineServer.apiResult.ApiResult;
import ir.melvizo.pline.plineServer.fileGeneratorTools.File_Generator;
import ir.melvizo.pline.repositories.plineUser.UserLogsRepository;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@CrossOrigin(value = "*", maxAge = 3600)
@RequestMapping("/configs")
public class ApplyController {

    private File_Generator fileGenerator;
    private UserLogger userLogger;
    private UserLogsRepository userLogsRepository;

    @Autowired
    public void setUserLogsRepository(UserLogsRepository userLogsRepository) {
        this.userLogsRepository = userLogsRepository;
    }

    @Autowired
    public void setUserLogger(UserLogger userLogger) {
        this.userLogger = userLogger;
    }

    @Autowired
    public void setFileGenerator(File_Generator fileGenerator) {
        this.fileGenerator = fileGenerator;
    }

    @PostMapping(value = "/apply")
    public ResponseEntity<ApiResult> apply(@RequestBody Map<String, String> body) {
        ApiResult result = new ApiResult();
        try {
            // A false result means the reload was not confirmed. The endpoint returns before
            // logging or approving anything, so pending entries stay unapproved.
            if (!this.fileGenerator.GenerateFiles()) {
                result.setHasError(true);
                result.addMessage("Asterisk did not confirm the reload. Check its logs before applying again.");
                return ResponseEntity.ok(result);
            }
            // Approval happens only after a successful generate, so the unapproved entries are the
            // changes made since the last apply. The "System Applied" entry itself is logged
            // first, so it is approved in the same pass.
            this.userLogger.addLog("System Applied");
            List<TblUserLog> list = this.userLogsRepository.findAllByApprove(false);
            list.forEach(x -> x.setApprove(true));
            this.userLogsRepository.saveAll(list);

        } catch (Exception ex) {
            result.setHasError(true);
            // Some exceptions carry no message, so a generic hint replaces a null message instead
            // of showing the text "null".
            result.addMessage(ex.getMessage() == null ? "Apply failed; check the application and Asterisk logs."
                    : "Apply failed: " + ex.getMessage());
            return ResponseEntity.ok(result);
        }
        result.setHasError(false);
        return ResponseEntity.ok(result);
    }

}
