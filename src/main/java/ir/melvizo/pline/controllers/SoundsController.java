/*
 * Manages sound records together with their audio files on disk. Uploads land in a per-user
 * folder, the temp dir plus /user-tmp-<userId>/, where they are converted to wav and checked with
 * soxi. create then moves the listed files into a sounds-<id> folder under the sounds path and
 * writes description.txt there. get copies stored files back into the user folder so the client
 * can load them from /tmp/user-tmp-<userId>/. Every endpoint that touches files reads the session
 * attribute "user" as a TblPlineUser. getAll and get empty the user folder first, so files
 * uploaded but not yet saved are lost if either is called before create or update.
 */
package ir.melvizo.pline.controllers;

import ir.melvizo.pline.models.TblSound;
import ir.melvizo.pline.models.plineUser.TblPlineUser;
import ir.melvizo.pline.plineServer.LicenseService;
import ir.melvizo.pline.plineServer.PlineTools;
import ir.melvizo.pline.plineServer.UserLogger;
import ir.melvizo.pline.plineServer.apiResult.ApiResult;
import ir.melvizo.pline.plineServer.tools.GlobalTools;
import ir.melvizo.pline.repositories.SoundsRepository;

import jakarta.servlet.http.HttpSession;
import jakarta.validation.Valid;

import java.io.File;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.interceptor.TransactionAspectSupport;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/sounds")
@CrossOrigin(origins = "*", maxAge = 3600)
public class SoundsController {

    /**
     * Each collaborator is injected through its setter. PlineTools supplies the sounds root, shell
     * execution and file cleanup.
     */
    private SoundsRepository soundsRepository;

    private PlineTools plineTools;

    @Autowired
    public void setPlineTools(PlineTools plineTools) {
        this.plineTools = plineTools;
    }

    @Autowired
    public void setSoundsRepository(SoundsRepository soundsRepository) {
        this.soundsRepository = soundsRepository;
    }

    private LicenseService licenseService;

    @Autowired
    public void setLicenseService(LicenseService licenseService) {
        this.licenseService = licenseService;
    }

    private UserLogger userLogger;

    @Autowired
    public void setUserLogger(UserLogger userLogger) {
        this.userLogger = userLogger;
    }

    @GetMapping
    public ResponseEntity<?> getAll(HttpSession session) {
        initTmpFolder(session);
        // Listing also resets the caller's temp folder as a side effect; records are sorted by id
        // ascending in memory.
        return ResponseEntity.ok(soundsRepository.findAll().stream().sorted((a, b) -> a.getId().compareTo(b.getId())).toList());
    }

    /**
     * Leaves the caller's temp folder existing and empty: it is created when missing, and
     * otherwise every file in it is deleted.
     */
    private void initTmpFolder(HttpSession session) {
        TblPlineUser user = (TblPlineUser) session.getAttribute("user");
        String sourcePath = GlobalTools.getTempDir() + "/user-tmp-" + user.getId() + "/";
        File uploadPath = new File(sourcePath);
        if (!uploadPath.isDirectory())
            uploadPath.mkdirs();
        else
            plineTools.deleteAllFileInFolder(uploadPath.getPath());
    }

    @GetMapping("/{id}")
    public ResponseEntity<?> get(HttpSession session, @PathVariable(name = "id") Long id) {
        // The temp folder is reset first so it holds only this sound's copies afterwards.
        initTmpFolder(session);
        Optional<TblSound> data = soundsRepository.findById(id);
        if (data.isPresent()) {
            TblSound item = data.get();
            TblPlineUser user = (TblPlineUser) session.getAttribute("user");
            String tmpPath = GlobalTools.getTempDir() + "/user-tmp-" + user.getId();
            File tmpFolder = new File(tmpPath);
            if (!tmpFolder.isDirectory())
                tmpFolder.mkdirs();
            for (String path : item.getPaths()) {
                // Stored names that are absolute or climb out with ".." are skipped, so copying
                // never reads outside sounds-<id> or writes outside the user folder.
                if (!isRelativeFileName(path))
                    continue;
                GlobalTools.copyFileUsingStream(plineTools.getSoundsPath() + "/sounds-" + item.getId() + "/" + path, tmpPath + "/" + path);
            }
            // baseUrl is added only to the returned entity, not saved; it tells the client where
            // the temporary copies can be fetched.
            item.getBaseUrl().add("/tmp/user-tmp-" + user.getId() + "/");
            return ResponseEntity.ok(data.get());
        }
        // An unknown id returns an empty TblSound with status 200.
        return ResponseEntity.ok(new TblSound());
    }

    @PostMapping("/upload")
    public ResponseEntity<?> fileUpload(HttpSession session, @RequestParam("file") MultipartFile file) {
        ApiResult apiResult = new ApiResult();
        // The client's file name supplies only the extension; the stored name comes from
        // uniqueString.
        String originalFilename = file.getOriginalFilename();
        try {
            TblPlineUser user = (TblPlineUser) session.getAttribute("user");
            String sourcePath = GlobalTools.getTempDir() + "/user-tmp-" + user.getId() + "/";
            File uploadPath = new File(sourcePath);
            if (!uploadPath.isDirectory())
                uploadPath.mkdirs();
            // Files are stored as <unique><ext>, and the converted copy as <unique>_c.wav, so
            // repeated uploads of the same name never overwrite one another.
            String uniqueName = GlobalTools.uniqueString();
            assert originalFilename != null;
            // The extension starts at the last dot: "take.final.MP3" gives ".MP3", which passes
            // the case-insensitive check below. A name with no dot makes substring(-1) throw, and
            // the outer catch turns that into an error result.
            String fileExtension = originalFilename.substring(originalFilename.lastIndexOf("."));

            if (!fileExtension.equalsIgnoreCase(".wav") && !fileExtension.equalsIgnoreCase(".mp3")) {
                apiResult.setHasError(true);
                apiResult.addMessage("The file format must be mp3 or wav");
                return ResponseEntity.ok(apiResult);
            }
            file.transferTo(new File(sourcePath + uniqueName + fileExtension));
            plineTools.plineLogger("Upload file in path: " + sourcePath + uniqueName + fileExtension);
            // The second file is the wav that is checked and later saved; an empty return string
            // is treated as success at the check further down.
            String result = GlobalTools.soundToWav(sourcePath + uniqueName + fileExtension, sourcePath + uniqueName + "_c.wav", true);
            // soxi -D prints the duration in seconds; CR and LF are removed before parsing. Output
            // that is not a number, or "0", becomes 0 and leads to rejection.
            String durationStr = plineTools.execLinuxCli("/usr/bin/soxi", new String[]{"-D", sourcePath + uniqueName + "_c.wav"}, true);
            double duration;
            try {
                duration = Double.parseDouble(durationStr.replace("\r", "").replace("\n", "").trim());
            } catch (Exception ignored) {
                duration = 0;
            }
            if (duration <= 0) {
                // deleteOnExit only schedules removal of the converted file when the JVM exits.
                new File(sourcePath + uniqueName + "_c.wav").deleteOnExit();
                apiResult.setHasError(true);
                apiResult.addMessage("The uploaded audio file is not valid");
                return ResponseEntity.ok(apiResult);
            }

            plineTools.plineLogger("Upload file : " + result);
            // On success the client receives fileName and baseUrl; fileName is the value it later
            // sends in paths when calling create or update.
            if (result.isEmpty()) {
                apiResult.addResult("fileName", uniqueName + "_c.wav");
                apiResult.addResult("baseUrl", "/tmp/user-tmp-" + user.getId() + "/");
                apiResult.setHasError(false);
            } else {
                apiResult.setHasError(true);
                apiResult.addMessage(result);
            }
        } catch (Exception e) {
            plineTools.plineLogger(e.getMessage());
            apiResult.setHasError(true);
            apiResult.addMessage(e.getMessage());
        }
        return ResponseEntity.ok(apiResult);
    }


    @PostMapping
    @Transactional
    public ResponseEntity<?> create(HttpSession session, @Valid @RequestBody TblSound sound) {
        ApiResult apiResult = new ApiResult();
        try {
            // The limit is checked against the row count before this sound is added.
            if (licenseService.exceedsLimit("sounds", soundsRepository.count())) {
                apiResult.addMessage("Sound license limit exceeded");
                apiResult.setHasError(true);
                return ResponseEntity.ok(apiResult);
            }
            if (sound.getPaths().length == 0) {
                apiResult.addMessage("Select at least one audio file.");
                apiResult.setHasError(true);
                return ResponseEntity.ok(apiResult);
            }
            // Every path must pass; for example "../a.wav" or "/tmp/a.wav" fails, and the whole
            // request is refused.
            if (!hasRelativeFileNames(sound.getPaths())) {
                apiResult.addMessage("Invalid audio file name.");
                apiResult.setHasError(true);
                return ResponseEntity.ok(apiResult);
            }
            // Names must be unique; the lookup is an exact match on the name as sent.
            Optional<TblSound> data = soundsRepository.findByName(sound.getName());
            if (data.isPresent()) {
                apiResult.addMessage("Sound Name is duplicated");
                apiResult.setHasError(true);
                return ResponseEntity.ok(apiResult);
            }

            // Saving first gives the sound its generated id, which names the destination folder
            // sounds-<id>.
            soundsRepository.save(sound);
            TblPlineUser user = (TblPlineUser) session.getAttribute("user");
            String sourcePath = GlobalTools.getTempDir();
            File dst = new File(plineTools.getSoundsPath() + "/sounds-" + sound.getId());
            if (!dst.isDirectory())
                dst.mkdirs();

            // Each listed file must already sit in this user's temp folder from an earlier upload;
            // it is moved, not copied, so it leaves the temp folder.
            for (String path : sound.getPaths()) {
                String src = "/user-tmp-" + user.getId() + "/";
                if (!GlobalTools.moveFileUsingStream(sourcePath + src + path, dst.getPath() + "/" + path))
                    throw new Exception("Audio file " + path + " was not found.");
            }
            // description.txt is written fresh and holds one "Description: ..." line.
            PrintWriter printWriter = new PrintWriter(plineTools.getSoundsPath() + "/sounds-" + sound.getId() + "/description.txt");
            printWriter.println("Description: " + sound.getDescription());
            printWriter.flush();
            printWriter.close();

            userLogger.addLog("Created Sound (" + sound.getName() + ")");
            apiResult.setHasError(false);
        } catch (Exception ex) {
            TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
            apiResult.addMessage(ex.getMessage());
            userLogger.addLog("Failed to Create Sound (" + sound.getName() + ")");
            apiResult.setHasError(true);
        }
        return ResponseEntity.ok(apiResult);
    }

    @PatchMapping("{id}")
    public ResponseEntity<?> update(HttpSession session, @Valid @RequestBody TblSound sound, @PathVariable("id") final long id) {
        ApiResult apiResult = new ApiResult();
        try {
            if (sound.getPaths().length == 0) {
                apiResult.addMessage("Select at least one audio file.");
                apiResult.setHasError(true);
                return ResponseEntity.ok(apiResult);
            }
            if (!hasRelativeFileNames(sound.getPaths())) {
                apiResult.addMessage("Invalid audio file name.");
                apiResult.setHasError(true);
                return ResponseEntity.ok(apiResult);
            }
            Optional<TblSound> data = soundsRepository.findByName(sound.getName());
            // A name match is a conflict only when it belongs to another id, so keeping a sound's
            // own name passes.
            if (data.isPresent() && data.get().getId() != id) {
                apiResult.addMessage("Sound Name is duplicated");
                apiResult.setHasError(true);
                return ResponseEntity.ok(apiResult);
            }

            // The stored row supplies the old paths for the mapping and the values used to restore
            // files if saving fails.
            Optional<TblSound> existing = soundsRepository.findById(id);
            if (existing.isEmpty()) {
                apiResult.addMessage("Sound was not found.");
                apiResult.setHasError(true);
                return ResponseEntity.ok(apiResult);
            }

            // The result drives both sides of the update: paths() becomes the stored file list and
            // files() decides which files replaceDirectoryFiles writes into the sound folder.
            GlobalTools.AudioFileReplacement replacement = GlobalTools.mapAudioFileReplacement(
                    existing.get().getPaths(),
                    sound.getPaths()
            );
            // The id from the URL overrides any id in the body, so save updates that row.
            sound.setId(id);
            sound.setPaths(replacement.paths().toArray(String[]::new));

            TblPlineUser user = (TblPlineUser) session.getAttribute("user");
            String sourcePath = GlobalTools.getTempDir() + "/user-tmp-" + user.getId();
            String destinationPath = plineTools.getSoundsPath() + "/sounds-" + id;
            // Files on disk are replaced before the database save, with description.txt rewritten
            // from the new description.
            GlobalTools.replaceDirectoryFiles(
                    sourcePath,
                    destinationPath,
                    replacement.files(),
                    Map.of("description.txt", "Description: " + sound.getDescription() + System.lineSeparator())
            );
            try {
                soundsRepository.save(sound);
            } catch (Exception saveException) {
                try {
                    GlobalTools.AudioFileReplacement original = GlobalTools.mapAudioFileReplacement(
                            existing.get().getPaths(),
                            existing.get().getPaths()
                    );
                    GlobalTools.replaceDirectoryFiles(
                            sourcePath,
                            destinationPath,
                            original.files(),
                            Map.of("description.txt", "Description: " + existing.get().getDescription() + System.lineSeparator())
                    );
                } catch (Exception restoreException) {
                    saveException.addSuppressed(restoreException);
                }
                throw saveException;
            }
            userLogger.addLog("Updated Sound (" + existing.get().getName() + ")");
            apiResult.setHasError(false);
        } catch (Exception ex) {
            apiResult.addMessage(ex.getMessage());
            apiResult.setHasError(true);
            // The name is reloaded for the log, and "unknown" is used when the row cannot be
            // found.
            userLogger.addLog("Failed to Update Sound (" + soundsRepository.findById(id).map(TblSound::getName).orElse("unknown") + ")");
        }


        return ResponseEntity.ok(apiResult);
    }

    @DeleteMapping("/{id}")
    public ResponseEntity<?> delete(@PathVariable(name = "id") Long id) {
        ApiResult apiResult = new ApiResult();
        // The name is read before deletion so the log entry can still name the removed sound.
        String item = soundsRepository.findById(id).map(TblSound::getName).orElse(null);
        if (item == null) {
            apiResult.addMessage("Sound was not found.");
            apiResult.setHasError(true);
            return ResponseEntity.ok(apiResult);
        }
        try {
            soundsRepository.deleteById(id);
            // The folder's files are removed right away, while the empty folder is only scheduled
            // for deletion when the JVM exits.
            plineTools.deleteAllFileInFolder(plineTools.getSoundsPath() + "/sounds-" + id + "/");
            new File(plineTools.getSoundsPath() + "/sounds-" + id + "/").deleteOnExit();
            apiResult.setHasError(false);
            userLogger.addLog("Delete Sound (" + item + ")");
        } catch (Exception ex) {
            // Any failure during delete is reported with the same "in use" message, and the
            // exception text is not passed on.
            apiResult.addMessage("This sound is used. You are not allowed to delete.");
            userLogger.addLog("Failed to Delete Sound (" + soundsRepository.findById(id).get().getName() + ")");
            apiResult.setHasError(true);
        }
        return ResponseEntity.ok(apiResult);
    }

    /**
     * An empty array returns true, which is why callers check for zero paths separately
     * beforehand.
     */
    private static boolean hasRelativeFileNames(String[] paths) {
        for (String path : paths) {
            if (!isRelativeFileName(path))
                return false;
        }
        return true;
    }

    /**
     * Accepts only names that stay inside a folder after normalizing. "a.wav" and "sub/a.wav"
     * pass. "/x.wav" is absolute, "sub/../../x.wav" normalizes to "../x.wav", and "." normalizes
     * to "", so all three fail. Strings that Paths.get cannot parse also return false.
     */
    private static boolean isRelativeFileName(String path) {
        if (path == null || path.trim().isEmpty())
            return false;
        try {
            Path normalized = Paths.get(path).normalize();
            return !normalized.isAbsolute()
                    && !normalized.toString().isEmpty()
                    && !normalized.startsWith("..");
        } catch (Exception e) {
            return false;
        }
    }


}
