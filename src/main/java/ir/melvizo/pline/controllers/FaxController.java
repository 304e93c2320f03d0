/*
 * REST endpoints under /faxes upload, queue, list, monitor, view, cancel, resend and delete fax
 * records, and read or save a single settings row. A send starts with /upload, which stores a PDF
 * under a generated name in base dir /tmp/fax. Next, /send reads that file's bytes through
 * resolveInside into a new TblFax saved as InQueueSend. Later, /{id} writes the stored bytes back
 * under the temp folder, so the /tmp/{base}/{path} download route can serve them. Mutating
 * endpoints report caught failures as messages in an ApiResult returned with status 200, and most
 * also record the action through UserLogger.
 */
package ir.melvizo.pline.controllers;

import ir.melvizo.pline.enums.fax.FaxStatus;
import ir.melvizo.pline.enums.fax.FaxType;
import ir.melvizo.pline.models.fax.Fax;
import ir.melvizo.pline.models.fax.TblFax;
import ir.melvizo.pline.models.fax.TblFaxSetting;
import ir.melvizo.pline.models.fax.TrunkField;
import ir.melvizo.pline.plineServer.UserLogger;
import ir.melvizo.pline.plineServer.apiResult.ApiResult;
import ir.melvizo.pline.plineServer.tools.GlobalTools;
import ir.melvizo.pline.plineServer.tools.Helper;
import ir.melvizo.pline.repositories.SipTrunksRepository;
import ir.melvizo.pline.repositories.fax.FaxSettingsRepository;
import ir.melvizo.pline.repositories.fax.FaxesRepository;

import jakarta.validation.Valid;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.util.UriComponentsBuilder;

@RestController
@CrossOrigin(origins = "*",maxAge = 3600)
@RequestMapping("/faxes")
public class FaxController {

    private FaxesRepository faxesRepository;


    private UserLogger userLogger;

    private SipTrunksRepository sipTrunksRepository;

    private FaxSettingsRepository faxSettingsRepository;
    @Autowired
    public void setFaxSettingsRepository(FaxSettingsRepository faxSettingsRepository) {
        this.faxSettingsRepository = faxSettingsRepository;
    }

    @Autowired
    public void setSipTrunksRepository(SipTrunksRepository sipTrunksRepository) {
        this.sipTrunksRepository = sipTrunksRepository;
    }

    @Autowired
    public void setUserLogger(UserLogger userLogger) {
        this.userLogger = userLogger;
    }

    @Autowired
    public void setFaxesRepository(FaxesRepository faxesRepository) {
        this.faxesRepository = faxesRepository;
    }

    /**
     * Joins folder and name by plain concatenation, normalizes both, and requires the result to
     * lie strictly below the folder. With folder "/b/tmp/fax/", the name "../../x" resolves to
     * "/b/x" and throws, and an empty name resolves to the folder itself and also throws. The name
     * "a.pdf" returns "/b/tmp/fax/a.pdf". Both callers pass a folder ending in "/"; without that,
     * the joined name would fall beside the folder and be rejected.
     */
    private static Path resolveInside(String folder, String name) throws IOException {
        Path base = Paths.get(folder).toAbsolutePath().normalize();
        Path target = Paths.get(folder + name).toAbsolutePath().normalize();
        if (!target.startsWith(base) || target.equals(base))
            throw new IOException("Invalid file name: " + name);
        return target;
    }

    @PostMapping("/upload")
    public ResponseEntity<?> uploadFax(@RequestParam("file") MultipartFile file) {
        ApiResult apiResult = new ApiResult();
        try {
            String path = GlobalTools.getBaseDir() + "/tmp/fax";
            // The folder is created before the transfer so the first upload has somewhere to land.
            GlobalTools.createFolderIfNotExist(path);
            String filename = file.getOriginalFilename();
            // Only the client-declared content type is checked, not the bytes. A null type throws
            // from requireNonNull and, like a non-PDF type, ends up as a message in the result.
            if (!Objects.requireNonNull(file.getContentType()).equalsIgnoreCase("application/pdf"))
                throw new Exception("The file format must be PDF");
            // The generated name is what /send later expects in its file field; fileName keeps the
            // original name for display.
            String uid = GlobalTools.getHostUUID()+".pdf";
            file.transferTo(new File(path+"/"+uid));
            apiResult.addResult("fileName", filename);
            apiResult.addResult("file",uid);
        } catch (Exception ex) {
            apiResult.addMessage(ex.getMessage());
        }
        // hasError mirrors whether any message was added, while the HTTP status stays 200 either
        // way; the other endpoints follow the same pattern.
        apiResult.setHasError(!apiResult.getMessages().isEmpty());
        return ResponseEntity.ok(apiResult);
    }

    @PostMapping("/send")
    public ResponseEntity<?> sendFax(@Valid @RequestBody Fax fax) {
        ApiResult apiResult = new ApiResult();
        try {
            TblFax f = new TblFax();
            // New records enter the queue as outgoing sends with status InQueueSend.
            f.setStatus(FaxStatus.InQueueSend);
            f.setType(FaxType.Send);
            f.setDest(fax.getDestination());
            f.setCallerIdName(fax.getCallerIdName());
            f.setCallerIdNumber(fax.getCallerIdNumber());
            f.setFileName(fax.getFileName());
            f.setMaxTrySend(fax.getMaxTrySend());
            f.setNextTimeTrySend(fax.getNextTimeTrySend());
            // Each requested trunk id is looked up, and ids with no matching trunk are skipped, so
            // the stored list can be shorter than the request or even empty. With no trunks given,
            // the field is left unset and the log below reports "Local Call".
            if(fax.getTrunks() != null && fax.getTrunks().length > 0) {
                var trunkFields = new ArrayList<TrunkField>();
                for (int i = 0; i < fax.getTrunks().length; i++) {
                    var t = sipTrunksRepository.findById(fax.getTrunks()[i]);
                    var tf = new TrunkField();
                    if(t.isPresent()) {
                        tf.setId(t.get().getId());
                        tf.setName(t.get().getName());
                    }
                    // The id and name are copied, and tf is added, only when the trunk exists.
                    t.ifPresent(trunk -> trunkFields.add(tf));
                }
                f.setTrunks(trunkFields);
            }
            String path = GlobalTools.getBaseDir() + "/tmp/fax/";
            // Reads the uploaded PDF by the generated name and stores its bytes in the record
            // itself. A name escaping the folder, or a missing file, raises IOException, which
            // skips the save and logs a failure.
            f.setFiles(Files.readAllBytes(resolveInside(path, fax.getFile())));
            faxesRepository.save(f);
            userLogger.addLog("Success: Send Fax of "+fax.getCallerIdNumber()+" to "+fax.getDestination()+" on route "+(fax.getTrunks() == null || fax.getTrunks().length == 0 ? "Local Call" : Arrays.toString(fax.getTrunks())));
        } catch (IOException ex) {
            apiResult.addMessage(ex.getMessage());
            userLogger.addLog("Fail: Send Fax of "+fax.getDestination());
        }
        apiResult.setHasError(!apiResult.getMessages().isEmpty());
        return ResponseEntity.ok(apiResult);
    }

    @GetMapping("/all")
    public ResponseEntity<?> getAll(
            @RequestParam(value = "callerIdName",required = false) String callerIdName,
            @RequestParam(value = "callerIdNumber",required = false) String callerIdNumber,
            @RequestParam(value = "dest",required = false) String dest,
            @RequestParam(value = "type",required = false) String type,
            @RequestParam(value = "status",required = false) String status,
            @RequestParam(value = "fileName",required = false) String fileName,
            @RequestParam(value = "dateTimeOf",required = false) String dateTimeOf,
            @RequestParam(value = "dateTimeTo",required = false) String dateTimeTo,
            Pageable pageable) {
        Pageable sortedPageable;
        // A client-supplied sort is kept; otherwise the page is sorted by date_time, newest first.
        if(pageable.getSort().isSorted())
            sortedPageable = pageable;
        else
            sortedPageable = PageRequest.of(pageable.getPageNumber(),pageable.getPageSize(), Sort.by("date_time").descending());
        // type and status arrive as strings and are parsed to integers only when present; a
        // non-numeric value throws NumberFormatException out of the method. Absent filters are
        // passed on as null.
        var data = faxesRepository.findAll(callerIdName,callerIdNumber,dest,type == null ? null : Integer.parseInt(type),(status == null ? null : Integer.parseInt(status)),fileName,dateTimeOf,dateTimeTo,sortedPageable);
        Map<String,Object> response = new HashMap<>();
        response.put("content",data.getContent());
        response.put("page",data.getNumber());
        response.put("size",data.getSize());
        response.put("totalElements",data.getTotalElements());
        response.put("totalPages",data.getTotalPages());
        // The filters are echoed into the navigation links so that following a link keeps the same
        // query.
        Map<String,Object> queryParam = new HashMap<>();
        queryParam.put("callerIdName",callerIdName);
        queryParam.put("callerIdNumber",callerIdNumber);
        queryParam.put("dest",dest);
        queryParam.put("type",type);
        queryParam.put("status",status);
        queryParam.put("fileName",fileName);
        queryParam.put("dateTimeOf",dateTimeOf);
        queryParam.put("dateTimeTo",dateTimeTo);
        // The first and prev links appear only when an earlier page exists, and next and last only
        // when a later one does.
        if (data.hasPrevious()) {
            response.put("first",Helper.buildPageUri(UriComponentsBuilder.fromUriString("/faxes/all"),queryParam,pageable.first()));
            response.put("prev",Helper.buildPageUri(UriComponentsBuilder.fromUriString("/faxes/all"),queryParam,pageable.previousOrFirst()));
        }
        if (data.hasNext()) {
            response.put("next",Helper.buildPageUri(UriComponentsBuilder.fromUriString("/faxes/all"), queryParam, pageable.next()));
            // Pages are zero-based, so with 5 total pages the last link points at page 4.
            int lastPage = data.getTotalPages() - 1;
            response.put("last", Helper.buildPageUri(UriComponentsBuilder.fromUriString("/faxes/all"), queryParam, pageable.withPage(lastPage)));
        }
        return ResponseEntity.ok(response);
    }

    @GetMapping("/monitor")
    public ResponseEntity<?> showStatus() {
        // Builds a window from 3 minutes before to 3 minutes after now, formatted as yyyy-MM-dd
        // HH:mm:ss strings. The repository receives the upper bound first, then the lower.
        long now = System.currentTimeMillis();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String small = sdf.format(new Timestamp(now + TimeUnit.MINUTES.toMillis(-3)));
        String big = sdf.format(new Timestamp(now + TimeUnit.MINUTES.toMillis(3)));
        var data = faxesRepository.findAllByLastUpdate(big,small);
        return ResponseEntity.ok(data);
    }

    @GetMapping("/{id}")
    public ResponseEntity<?> get(@PathVariable long id) {
        try {
            var fax = faxesRepository.findById(id);
            if (fax.isPresent()) {
                // Rebuilds the PDF from the stored bytes under temp dir /fax/<fileName>, with
                // resolveInside keeping the name inside that folder. pdfPath is then set to the
                // matching /tmp/fax/ URL, which DownloadControllers serves with base "fax".
                Path path = resolveInside(GlobalTools.getTempDir() + "/fax/", fax.get().getFileName());
                try (FileOutputStream outputStream = new FileOutputStream(path.toFile())) {
                    outputStream.write(fax.get().getFiles());
                }
                fax.get().setPdfPath("/tmp/fax/" + fax.get().getFileName());
                userLogger.addLog("The user viewed the fax to " +fax.get().getFileName()+" information");
                // The bytes are cleared so the JSON response carries only the path, not the file
                // content.
                fax.get().setFiles(null);
                return ResponseEntity.ok(fax.get());
            }
        } catch (Exception exception) {
        }
        // A missing id, or any failure including a file write error, returns an empty TblFax with
        // status 200.
        return ResponseEntity.ok(new TblFax());
    }

    @PostMapping("/cancel/{id}")
    public ResponseEntity<?> cancel(@PathVariable long id) {
        ApiResult apiResult = new ApiResult();
        try {
            var fax = faxesRepository.findById(id);
            if(fax.isPresent()) {
                var status = fax.get().getStatus();
                // Only faxes still Sending, InQueueSend or Unknown can move to Cancel; any other
                // status yields "Can't cancel fax".
                if(status == FaxStatus.Sending || status == FaxStatus.InQueueSend || status == FaxStatus.Unknown) {
                    fax.get().setStatus(FaxStatus.Cancel);
                    faxesRepository.save(fax.get());
                    userLogger.addLog("The user canceled the "+fax.get().getFileName()+" fax");
                }
                else throw new Exception("Can't cancel fax");
            }
            else throw new Exception("FAX not found");
        } catch (Exception ex) {
            apiResult.addMessage(ex.getMessage());
        }
        apiResult.setHasError(!apiResult.getMessages().isEmpty());
        return ResponseEntity.ok(apiResult);
    }

    @PostMapping("/resend/{id}")
    public ResponseEntity<?> resend(@PathVariable long id) {
        ApiResult apiResult = new ApiResult();
        try {
            var fax = faxesRepository.findById(id);
            if(fax.isPresent()) {
                // Requeues the fax whatever its current status is, and resets the try counter to 0
                // so attempts start over.
                fax.get().setStatus(FaxStatus.InQueueSend);
                fax.get().setTrySend(0);
                faxesRepository.save(fax.get());
                userLogger.addLog("The user resend the "+fax.get().getFileName()+" fax");
            }
            else throw new Exception("FAX not found");
        } catch (Exception ex) {
            apiResult.addMessage(ex.getMessage());
        }
        apiResult.setHasError(!apiResult.getMessages().isEmpty());
        return ResponseEntity.ok(apiResult);
    }

    @DeleteMapping("/{id}")
    public ResponseEntity<?> delete(@PathVariable long id) {
        ApiResult apiResult = new ApiResult();
        try {
            // The record is loaded first so its file name is available for the log, and a missing
            // id gives "FAX not found".
            var fax = faxesRepository.findById(id);
            if(fax.isPresent()) {
                faxesRepository.deleteById(id);
                userLogger.addLog("The user delete the "+fax.get().getFileName()+" fax");
            }
            else throw new Exception("FAX not found");
        } catch (Exception ex) {
            apiResult.addMessage(ex.getMessage());
        }
        apiResult.setHasError(!apiResult.getMessages().isEmpty());
        return ResponseEntity.ok(apiResult);
    }
    @GetMapping("/setting")
    public ResponseEntity<?> getSetting() {
        // Settings live in a single row with id 1. When that row is absent, a fresh TblFaxSetting
        // is returned instead of an error.
        var setting = faxSettingsRepository.findById(1L);
        if(setting.isPresent())
            return ResponseEntity.ok(setting.get());
        return ResponseEntity.ok(new TblFaxSetting());
    }

    @PostMapping("/setting")
    public ResponseEntity<?> saveSetting(@Valid @RequestBody TblFaxSetting setting) {
        ApiResult apiResult = new ApiResult();
        try {
            // Any save failure is replaced by a fixed message, so the underlying cause is not
            // returned to the client.
            try {
                faxSettingsRepository.save(setting);
                userLogger.addLog("The user changed the fax settings");
            } catch (Exception ignored) {
                throw new Exception("Can't save fax setting");
            }
        } catch (Exception ex) {
            apiResult.addMessage(ex.getMessage());
        }
        apiResult.setHasError(!apiResult.getMessages().isEmpty());
        return ResponseEntity.ok(apiResult);
    }
}
