/*
 * Serves REST CRUD for stored AMI accounts under /amis. The list endpoint also joins each stored
 * account with the live sessions that the core reports for "manager show connected". Create checks
 * a license cap and rejects the reserved "pline" name and case-insensitive duplicate usernames,
 * and update applies the same name checks. Write endpoints always answer HTTP 200 with an
 * ApiResult whose hasError and messages carry the outcome, and they record each action through
 * UserLogger.
 */
package ir.melvizo.pline.controllers;

import ir.melvizo.pline.models.ami.AmiMonitor;
import ir.melvizo.pline.models.ami.TblAmi;
import ir.melvizo.pline.plineServer.LicenseService;
import ir.melvizo.pline.plineServer.PlineTools;
import ir.melvizo.pline.plineServer.UserLogger;
import ir.melvizo.pline.plineServer.apiResult.ApiResult;
import ir.melvizo.pline.repositories.AmisRepository;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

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
@CrossOrigin(value = "*", maxAge = 3600)
@RequestMapping("/amis")
public class AmisController {

    private AmisRepository amisRepository;
    private PlineTools plineTools;
    private UserLogger userLogger;
    private LicenseService licenseService;

    @Autowired
    public void setUserLogger(UserLogger userLogger) {
        this.userLogger = userLogger;
    }

    @Autowired
    public void setPlineTools(PlineTools plineTools) {
        this.plineTools = plineTools;
    }

    @Autowired
    public void setAmisRepository(AmisRepository amisRepository) {
        this.amisRepository = amisRepository;
    }

    @Autowired
    public void setLicenseService(LicenseService licenseService) {
        this.licenseService = licenseService;
    }

    @GetMapping
    public ResponseEntity<?> all() {
        List<AmiMonitor> list = new ArrayList<>();
        // Each line of the command output becomes one AmiMonitor. The stored rows are then sorted
        // by id and given the live sessions whose usernames match.
        List<String> result = this.plineTools.execCoreCommand("manager show connected");
        // The loop skips the first and the last output line, so with fewer than three lines no
        // monitor is built.
        for (int i = 1; i < result.size() - 1; i++) {
            // The line is split on runs of spaces and must yield at least eight fields in this
            // order. A shorter line throws ArrayIndexOutOfBoundsException and fails the whole
            // request.
            String[] items = result.get(i).trim().split(" +");
            AmiMonitor ami = AmiMonitor.builder()
                    .userName(items[0].trim())
                    .ipAddress(items[1].trim())
                    .start(items[2].trim())
                    .elapsed(items[3].trim())
                    .fileDes(items[4].trim())
                    .httpCnt(items[5].trim())
                    .readCnt(items[6].trim())
                    .writeCnt(items[7].trim())
                    .build();
            list.add(ami);
        }
        List<TblAmi> data = this.amisRepository.findAll().stream().sorted((x, y) -> x.getId().compareTo(y.getId())).toList();
        data.forEach(d -> {
            // Usernames are matched case-insensitively and only the first match is attached, so an
            // account with two live sessions shows just one of them.
            Optional<AmiMonitor> ami =
                    list.stream().filter(x -> x.getUserName() != null && x.getUserName().equalsIgnoreCase(d.getUsername())).findFirst();
            ami.ifPresent(amiMonitor -> d.getAmiMonitor().add(amiMonitor));
        });
        return ResponseEntity.ok(data);
    }

    @GetMapping(value = "/{id}")
    public ResponseEntity<?> get(@PathVariable("id") long id) {
        Optional<TblAmi> data = this.amisRepository.findById(id);
        // An unknown id still returns 200, with an empty TblAmi instead of an error status.
        return data.map(ResponseEntity::ok).orElseGet(() -> ResponseEntity.ok(new TblAmi()));
    }

    @PostMapping
    public ResponseEntity<?> create(@Validated @RequestBody TblAmi ami) {
        ApiResult apiResult = new ApiResult();
        try {
            // The cap is checked against the row count before the new row is saved. If it is
            // exceeded, the exception message reaches the client through the catch below.
            if (licenseService.exceedsLimit("AMIInterface", amisRepository.count())) {
                throw new Exception("AMI interface license limit exceeded");
            }
            // "pline" is reserved, and an existing username differing only in case counts as a
            // duplicate. This case returns early, without a log entry.
            if (ami.getUsername().equalsIgnoreCase("pline") ||
                    this.amisRepository.findAll().stream().anyMatch(m -> m.getUsername().equalsIgnoreCase(ami.getUsername()))) {
                apiResult.setHasError(true);
                apiResult.addMessage("The entered username is duplicate");
                return ResponseEntity.ok(apiResult);
            }
            this.amisRepository.save(ami);
            this.userLogger.addLog("Created AMI (" + ami.getUsername() + ")");
            apiResult.setHasError(false);
        } catch (Exception ex) {
            apiResult.setHasError(true);
            this.userLogger.addLog("Failed to Create AMI (" + ami.getUsername() + ")");
            apiResult.addMessage(ex.getMessage());
        }
        return ResponseEntity.ok(apiResult);
    }

    @PatchMapping
    public ResponseEntity<?> update(@Validated @RequestBody TblAmi ami) {
        ApiResult apiResult = new ApiResult();
        try {
            // Unlike create, update does not check the license cap.
            if (ami.getUsername().equalsIgnoreCase("pline") ||
                    this.amisRepository.findAll().stream().anyMatch(m -> m.getUsername().equalsIgnoreCase(ami.getUsername()) && !Objects.equals(m.getId(), ami.getId()))) {
                apiResult.setHasError(true);
                apiResult.addMessage("The entered username is duplicate");
                return ResponseEntity.ok(apiResult);
            }
            this.amisRepository.save(ami);
            this.userLogger.addLog("Updated AMI (" + ami.getUsername() + ")");
            apiResult.setHasError(false);
        } catch (Exception ex) {
            apiResult.setHasError(true);
            this.userLogger.addLog("Failed to Update AMI (" + ami.getUsername() + ")");
            apiResult.addMessage(ex.getMessage());
        }
        return ResponseEntity.ok(apiResult);
    }

    @DeleteMapping(value = "/{id}")
    public ResponseEntity<?> delete(@PathVariable("id") Long id) {
        ApiResult apiResult = new ApiResult();
        // The username is read before deletion so the log can name the account. It sits outside
        // the try, so an unknown id throws NoSuchElementException instead of producing an
        // ApiResult.
        String item = this.amisRepository.findById(id).get().getUsername();
        try {
            this.amisRepository.deleteById(id);
            this.userLogger.addLog("AMI (" + item + ") was Deleted");

            apiResult.setHasError(false);
        } catch (Exception ex) {
            apiResult.setHasError(true);
            this.userLogger.addLog("Deleting AMI (" + this.amisRepository.findById(id).get().getUsername() + ") was Failed");
            apiResult.addMessage(ex.getMessage());
        }
        return ResponseEntity.ok(apiResult);
    }
}
