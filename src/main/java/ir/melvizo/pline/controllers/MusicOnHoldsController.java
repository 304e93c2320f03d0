/*
 * REST endpoints that manage music-on-hold classes, each a database row whose paths name audio
 * files kept in a folder "class-music-<id>" under the music-on-hold path. Audio passes through a
 * per-user scratch folder "user-tmp-<userId>" in the temp dir: upload converts a file into it,
 * create and update move files from it into the class folder, and get copies class files back into
 * it so the client can play them from the returned baseUrl. Every handler that touches the scratch
 * folder reads the "user" session attribute, so a logged-in user must be present. Listing or
 * opening a class empties that folder, so unsaved uploads are discarded then. Errors are reported
 * inside an ApiResult with HTTP 200 rather than through status codes.
 */
package ir.melvizo.pline.controllers;

import ir.melvizo.pline.models.TblMusicOnHold;
import ir.melvizo.pline.models.plineUser.TblPlineUser;
import ir.melvizo.pline.plineServer.LicenseService;
import ir.melvizo.pline.plineServer.PlineTools;
import ir.melvizo.pline.plineServer.UserLogger;
import ir.melvizo.pline.plineServer.apiResult.ApiResult;
import ir.melvizo.pline.plineServer.tools.GlobalTools;
import ir.melvizo.pline.repositories.MusicOnHoldsRepository;

import jakarta.servlet.http.HttpSession;
import jakarta.validation.Valid;

import java.io.File;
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
@RequestMapping("/music-on-hold")
@CrossOrigin(origins = "*", maxAge = 3600)
public class MusicOnHoldsController {
    private MusicOnHoldsRepository musicOnHoldsRepository;
    private PlineTools plineTools;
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
    public void setPlineTools(PlineTools plineTools) {
        this.plineTools = plineTools;
    }

    @Autowired
    public void setMusicOnHoldsRepository(MusicOnHoldsRepository musicOnHoldsRepository) {
        this.musicOnHoldsRepository = musicOnHoldsRepository;
    }

    /**
     * Clears the caller's scratch folder as a side effect, then returns every class sorted by id
     * in memory.
     */
    @GetMapping
    public ResponseEntity<?> getAll(HttpSession session) {
        initTmpFolder(session);
        return ResponseEntity.ok(musicOnHoldsRepository.findAll().stream().sorted((first, second) -> first.getId().compareTo(second.getId())).toList());
    }

    /**
     * Creates the caller's scratch folder if it is missing, otherwise empties it with
     * deleteAllFileInFolder.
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

    /**
     * Joins a file name to a base folder and refuses any result that leaves the folder; create,
     * update's callers and get rely on it to keep client-supplied paths inside the scratch and
     * class folders.
     */
    private static String resolveInside(String base, String name) {
        Path basePath = Paths.get(base).toAbsolutePath().normalize();
        Path resolved = basePath.resolve(name).normalize();
        // Path.startsWith compares whole name elements, so with base /tmp/u the name "../u2/a.wav"
        // resolves to /tmp/u2/a.wav and is rejected, while "a.wav" gives /tmp/u/a.wav; a name of
        // "" or "." resolves to the base itself and is rejected too.
        if (!resolved.startsWith(basePath) || resolved.equals(basePath))
            throw new IllegalArgumentException("Invalid file name: " + name);
        return resolved.toString();
    }

    /**
     * Returns the class with its audio staged in the scratch folder, or an empty TblMusicOnHold
     * when the id is unknown.
     */
    @GetMapping("/{id}")
    public ResponseEntity<?> get(HttpSession session, @PathVariable(name = "id") Long id) {
        initTmpFolder(session);


        Optional<TblMusicOnHold> data = musicOnHoldsRepository.findById(id);
        if (data.isPresent()) {
            TblMusicOnHold item = data.get();
            TblPlineUser user = (TblPlineUser) session.getAttribute("user");
            String tmpPath = GlobalTools.getTempDir() + "/user-tmp-" + user.getId();

            // The folder is cleared again before copying, so only this class's files are present
            // when the client loads baseUrl.
            File tmpFolder = new File(tmpPath);
            if (!tmpFolder.exists())
                tmpFolder.mkdirs();
            else
                plineTools.deleteAllFileInFolder(tmpFolder.getPath());

            for (String path : item.getPaths()) {
                // Both ends pass through resolveInside, so a stored path that escapes either
                // folder throws IllegalArgumentException out of this handler.
                GlobalTools.copyFileUsingStream(resolveInside(plineTools.getMusicOnHoldPath() + "/class-music-" + id, path), resolveInside(tmpPath, path));

            }
            // baseUrl is set on the loaded entity, which is the object returned below.
            item.setBaseUrl("/tmp/user-tmp-" + user.getId() + "/");

            return ResponseEntity.ok(data.get());
        }
        return ResponseEntity.ok(new TblMusicOnHold());
    }

    /**
     * Stores one uploaded mp3 or wav in the scratch folder under a random name, converts it to
     * "<name>_c.wav" and returns that name with the baseUrl; the client later sends such names
     * back as paths to create or update.
     */
    @PostMapping("/upload")
    public ResponseEntity<?> fileUpload(HttpSession session, @RequestParam("file") MultipartFile file) {

        ApiResult apiResult = new ApiResult();
        String originalFilename = file.getOriginalFilename();

        try {
            TblPlineUser user = (TblPlineUser) session.getAttribute("user");
            String sourcePath = GlobalTools.getTempDir() + "/user-tmp-" + user.getId() + "/";
            File uploadPath = new File(sourcePath);
            // Unlike initTmpFolder, existing files are kept here, so several uploads can
            // accumulate before a class is saved.
            if (!uploadPath.isDirectory()) {
                uploadPath.mkdirs();
            }

            String uniqueName = GlobalTools.uniqueString();

            assert originalFilename != null;
            // The extension keeps its dot and is compared ignoring case, so "Song.MP3" yields
            // ".MP3" and is accepted; a name with no dot makes lastIndexOf return -1, substring
            // throws, and the outer catch reports the exception message.
            String fileExtension = originalFilename.substring(originalFilename.lastIndexOf("."));

            if (!fileExtension.equalsIgnoreCase(".wav") && !fileExtension.equalsIgnoreCase(".mp3")) {
                apiResult.setHasError(true);
                apiResult.addMessage("The file format must be mp3 or wav");
                return ResponseEntity.ok(apiResult);
            }

            file.transferTo(new File(sourcePath + uniqueName + fileExtension));

            // An empty string from soundToWav is taken as success further down; any other text
            // becomes the error message.
            String result = GlobalTools.soundToWav(sourcePath + uniqueName + fileExtension, sourcePath + uniqueName + "_c.wav", true);
            // soxi -D prints the duration in seconds; output that is not a number is treated as 0
            // so the file is rejected instead of failing the request.
            String durationStr = plineTools.execLinuxCli("/usr/bin/soxi", new String[]{"-D", sourcePath + uniqueName + "_c.wav"}, true);
            double duration;
            try {
                duration = Double.parseDouble(durationStr.replace("\r", "").replace("\n", "").trim());
            } catch (Exception ignored) {
                duration = 0;
            }
            // Duration is checked before the conversion result, so an unreadable or zero-length
            // file is reported as invalid even when soundToWav also returned a message.
            if (duration <= 0) {
                new File(sourcePath + uniqueName + "_c.wav").deleteOnExit();
                apiResult.setHasError(true);
                apiResult.addMessage("The uploaded audio file is not valid");
                return ResponseEntity.ok(apiResult);
            }
            if (result.isEmpty()) {
                apiResult.addResult("fileName", uniqueName + "_c.wav");
                apiResult.addResult("baseUrl", "/tmp/user-tmp-" + user.getId() + "/");
                apiResult.setHasError(false);
            } else {
                apiResult.setHasError(true);
                apiResult.addMessage(result);
            }

        } catch (Exception e) {
            apiResult.setHasError(true);
            apiResult.addMessage(e.getMessage());
        }

        return ResponseEntity.ok(apiResult);
    }

    /**
     * Runs in a transaction; because every exception is caught here instead of propagating, the
     * catch marks the transaction rollback-only so the inserted row is discarded.
     */
    @PostMapping
    @Transactional
    public ResponseEntity<?> create(HttpSession session, @Valid @RequestBody TblMusicOnHold musicOnHold) {
        ApiResult apiResult = new ApiResult();
        try {
            // The current row count is passed to exceedsLimit under the key "moh"; when it reports
            // the limit is reached nothing is written.
            if (licenseService.exceedsLimit("moh", musicOnHoldsRepository.count())) {
                apiResult.addMessage("Music on hold license limit exceeded");
                apiResult.setHasError(true);
                return ResponseEntity.ok(apiResult);
            }

            if (musicOnHold.getPaths().length == 0) {
                apiResult.addMessage("Music class must include at least one piece of music");
                apiResult.setHasError(true);
                return ResponseEntity.ok(apiResult);
            }

            // Name uniqueness is an exact lookup through findByName; any existing row with that
            // name blocks creation.
            Optional<TblMusicOnHold> data = musicOnHoldsRepository.findByName(musicOnHold.getName());
            if (data.isPresent()) {
                apiResult.addMessage("Music class Name is duplicated");
                apiResult.setHasError(true);
                return ResponseEntity.ok(apiResult);
            }

            TblPlineUser user = (TblPlineUser) session.getAttribute("user");
            String sourcePath = GlobalTools.getTempDir();
            String src = "/user-tmp-" + user.getId() + "/";
            // Every path is validated before saving, so a name that escapes the scratch folder
            // fails before a row is inserted.
            for (String path : musicOnHold.getPaths()) {
                resolveInside(sourcePath + src, path);
            }

            // Saving first assigns the generated id, which the destination folder name needs.
            musicOnHoldsRepository.save(musicOnHold);

            File dst = new File(plineTools.getMusicOnHoldPath() + "/class-music-" + musicOnHold.getId());
            if (!dst.isDirectory()) dst.mkdirs();

            for (String path : musicOnHold.getPaths()) {
                // A false return from moveFileUsingStream is turned into an exception, which rolls
                // back the insert through the catch below.
                if (!GlobalTools.moveFileUsingStream(resolveInside(sourcePath + src, path), resolveInside(dst.getPath(), path)))
                    throw new Exception("Audio file " + path + " was not found.");
            }
            userLogger.addLog("Created Music on Hold ( " + musicOnHold.getName() + ")");
        } catch (Exception ex) {
            TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
            apiResult.addMessage(ex.getMessage());
            apiResult.setHasError(true);
            userLogger.addLog("Failed to  Create Music on Hold ( " + musicOnHold.getName() + ")");
        }
        return ResponseEntity.ok(apiResult);
    }

    /**
     * Replaces class <id> with the body, reconciling its audio files against the stored ones
     * before saving.
     */
    @PatchMapping("{id}")
    public ResponseEntity<?> update(HttpSession session, @Valid @RequestBody TblMusicOnHold musicOnHold, @PathVariable("id") long id) {
        ApiResult apiResult = new ApiResult();
        try {
            // Id 1 is the default class: it may be edited but not disabled, and delete refuses to
            // remove it.
            if (id == 1L && !musicOnHold.isEnable()) {
                apiResult.addMessage("Cannot disable default music on hold");
                apiResult.setHasError(true);
                return ResponseEntity.ok(apiResult);
            }
            if (musicOnHold.getPaths().length == 0) {
                apiResult.addMessage("Music class must include at least one piece of music");
                apiResult.setHasError(true);
                return ResponseEntity.ok(apiResult);
            }

            Optional<TblMusicOnHold> data = musicOnHoldsRepository.findByName(musicOnHold.getName());
            // getId() is compared with the primitive id, so keeping the class's own name is
            // allowed while a name held by another class is rejected.
            if (data.isPresent() && data.get().getId() != id) {
                apiResult.addMessage("Music class Name is duplicated");
                apiResult.setHasError(true);
                return ResponseEntity.ok(apiResult);
            }

            var existing = musicOnHoldsRepository.findById(id);
            if (existing.isEmpty()) {
                apiResult.addMessage("Music class was not found.");
                apiResult.setHasError(true);
                return ResponseEntity.ok(apiResult);
            }

            // mapAudioFileReplacement pairs the stored paths with the requested ones; its paths()
            // become the saved list and its files() drive what replaceDirectoryFiles moves from
            // the scratch folder into the class folder.
            var replacement = GlobalTools.mapAudioFileReplacement(existing.get().getPaths(), musicOnHold.getPaths());
            musicOnHold.setId(id);
            musicOnHold.setPaths(replacement.paths().toArray(String[]::new));

            TblPlineUser user = (TblPlineUser) session.getAttribute("user");
            String sourcePath = GlobalTools.getTempDir() + "/user-tmp-" + user.getId();

            String destinationPath = plineTools.getMusicOnHoldPath() + "/class-music-" + id;
            // Files are replaced before the row is saved; if the save throws, the block below
            // reruns the replacement with the stored paths mapped onto themselves, attaches any
            // failure there as a suppressed exception and rethrows to the outer catch.
            GlobalTools.replaceDirectoryFiles(sourcePath, destinationPath, replacement.files(), Map.of());

            try {
                musicOnHoldsRepository.save(musicOnHold);
            } catch (Exception saveException) {
                try {
                    var original = GlobalTools.mapAudioFileReplacement(existing.get().getPaths(), existing.get().getPaths());
                    GlobalTools.replaceDirectoryFiles(sourcePath, destinationPath, original.files(), Map.of());
                } catch (Exception restoreException) {
                    saveException.addSuppressed(restoreException);
                }
                throw saveException;
            }

            userLogger.addLog("Updated Music on Hold ( " + musicOnHold.getName() + ")");
            apiResult.setHasError(false);


        } catch (Exception ex) {
            apiResult.addMessage(ex.getMessage());
            apiResult.setHasError(true);
            userLogger.addLog("Updated Music on Hold ( " + musicOnHold.getName() + ") was Failed");
        }

        return ResponseEntity.ok(apiResult);
    }


    /**
     * Unknown ids are rejected before the default-class check, so a missing id 1 reports not
     * found.
     */
    @DeleteMapping("/{id}")
    public ResponseEntity<?> delete(@PathVariable(name = "id") Long id) {
        String item = musicOnHoldsRepository.findById(id).map(TblMusicOnHold::getName).orElse(null);
        ApiResult apiResult = new ApiResult();
        if (item == null) {
            apiResult.addMessage("Music class was not found.");
            apiResult.setHasError(true);
            return ResponseEntity.ok(apiResult);
        }

        if (id == 1L) {
            apiResult.addMessage("Cannot delete default music on hold");
            apiResult.setHasError(true);
            return ResponseEntity.ok(apiResult);
        }

        try {

            // The row is deleted before the folder, so a database refusal leaves the audio files
            // in place; any exception, whatever its cause, is reported as the class being in use.
            musicOnHoldsRepository.deleteById(id);
            plineTools.deleteAllFileInFolder(plineTools.getMusicOnHoldPath() + "/class-music-" + id + "/");
            // File.delete removes only an empty directory, which is why its files are deleted
            // first; the boolean result is not checked.
            new File(plineTools.getMusicOnHoldPath() + "/class-music-" + id + "/").delete();
            apiResult.setHasError(false);
            userLogger.addLog("Deleted Music on Hold ( " + item + ")");
        } catch (Exception ex) {
            apiResult.addMessage("This Music on Hold is used. You are not allowed to delete.");
            userLogger.addLog("Deleting Music on Hold ( " + item + ") was Failed");
            apiResult.setHasError(true);
        }

        return ResponseEntity.ok(apiResult);
    }
}
