/*
 * Stores NAS storage and disk-rewrite settings and pushes them into the shared PlineTools state.
 * Saving NAS settings validates them, persists them, then mounts the share through mountSmb or
 * mountNfs, or only checks the mount when the storage is disabled. After that it recomputes which
 * NAS paths call recordings, fax and backup use, and asks AsteriskDockerStartup to refresh its
 * mounts. Rewrite settings are kept in a single row with id 1 and copy their percentage into
 * PlineTools. Failures come back as ApiResult messages with status 200.
 */
package ir.melvizo.pline.controllers;

import ir.melvizo.pline.enums.StorageType;
import ir.melvizo.pline.init.AsteriskDockerStartup;
import ir.melvizo.pline.models.storage.TblNasStorage;
import ir.melvizo.pline.models.storage.TblRewriteStorage;
import ir.melvizo.pline.plineServer.LicenseService;
import ir.melvizo.pline.plineServer.PlineTools;
import ir.melvizo.pline.plineServer.UserLogger;
import ir.melvizo.pline.plineServer.apiResult.ApiResult;
import ir.melvizo.pline.plineServer.tools.GlobalTools;
import ir.melvizo.pline.repositories.storage.NasStorageRepository;
import ir.melvizo.pline.repositories.storage.RewriteStorageRepository;

import jakarta.validation.Valid;

import java.io.File;
import java.io.FileWriter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/nas_storage")
@CrossOrigin(origins = "*", maxAge = 3600)
public class StorageController {

    private NasStorageRepository nasStorageRepository;
    private UserLogger userLogger;
    private RewriteStorageRepository rewriteStorageRepository;
    private PlineTools plineTools;
    private AsteriskDockerStartup asteriskDockerStartup;

    @Autowired
    public void setPlineTools(PlineTools plineTools) {
        this.plineTools = plineTools;
    }

    @Autowired
    public void setAsteriskDockerStartup(AsteriskDockerStartup asteriskDockerStartup) {
        this.asteriskDockerStartup = asteriskDockerStartup;
    }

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
    public void setNasStorageRepository(NasStorageRepository nasStorageRepository) {
        this.nasStorageRepository = nasStorageRepository;
    }

    @Autowired
    public void setRewriteStorageRepository(RewriteStorageRepository rewriteStorageRepository) {
        this.rewriteStorageRepository = rewriteStorageRepository;
    }

    @GetMapping("/nas_storage")
    public ResponseEntity<TblNasStorage> getSettings() {
        // Reads the row with id 1; when none exists, a default object is returned instead.
        TblNasStorage nasStorage = nasStorageRepository.findById(1L).orElse(new TblNasStorage());
        return ResponseEntity.ok(nasStorage);
    }

    @PostMapping("/nas_storage")
    public ResponseEntity<ApiResult> saveSettings(@RequestBody TblNasStorage newSettings) {
        ApiResult apiResult = new ApiResult();
        try {
            // The license is checked only when enabling, so a disabled storage can always be
            // saved.
            if (newSettings.isEnable() && !licenseService.isModuleEnabled("Storage_NAS")) {
                throw new Exception("NAS storage license is not enabled");
            }
            // Host is required only for an enabled storage.
            if (newSettings.isEnable() && newSettings.getHost().trim().isEmpty()) {
                throw new Exception("Please enter Host");
            }
            // For Samba, a username with a blank password is refused. When both are blank the
            // check passes; hasError is set again from the messages at the end in any case.
            if (StorageType.Samba.name().equalsIgnoreCase(newSettings.getType().name()) && (!newSettings.getUsername().trim().isEmpty() && newSettings.getPassword().trim().isEmpty())) {
                apiResult.setHasError(true);
                throw new Exception("Username and password are required for Samba.");
            }
            // Settings are persisted before mounting, so a mount exception still reaches the catch
            // and is reported even though the settings are already stored.
            nasStorageRepository.save(newSettings);
            userLogger.addLog("Initialized NAS Storage settings (User: " + newSettings.getUsername() + ")");
            if (newSettings.isEnable()) {
                if (newSettings.getType() == StorageType.Samba)
                    GlobalTools.mountSmb(newSettings.getHost(), newSettings.getPath(), newSettings.getDomain(), newSettings.getUsername(), newSettings.getPassword(), newSettings.getId());
                else
                    GlobalTools.mountNfs(newSettings.getHost(), newSettings.getPath(), newSettings.getId());
            } else {
                // When disabled, only the mount state is checked; the result is not used here.
                GlobalTools.checkMount(newSettings.getId());
            }
            // Runs after every save that got this far, so the PlineTools paths follow the new
            // settings.
            refreshSelectedStoragePaths();
        } catch (Exception e) {
            apiResult.addMessage(e.getMessage());
        }
        apiResult.setHasError(!apiResult.getMessages().isEmpty());
        return ResponseEntity.ok(apiResult);
    }

    private void refreshSelectedStoragePaths() {
        // All three paths are cleared first, so a storage that was turned off or is no longer
        // mounted stops being used. When several enabled, mounted storages claim the same role,
        // the last one in findAll order wins.
        plineTools.setCallRecordPathInNas(null);
        plineTools.setFaxPathInNas(null);
        plineTools.setBackupPathInNas(null);
        nasStorageRepository.findAll().stream()
                .filter(TblNasStorage::isEnable)
                .filter(storage -> GlobalTools.checkMount(storage.getId()))
                .forEach(storage -> {
                    if (storage.isCallRecord())
                        plineTools.setCallRecordPathInNas(GlobalTools.getNasPath(storage.getId()));
                    if (storage.isFax())
                        plineTools.setFaxPathInNas(GlobalTools.getNasPath(storage.getId()));
                    if (storage.isBackup())
                        plineTools.setBackupPathInNas(GlobalTools.getNasPath(storage.getId()));
                });
        // Called only after all three paths are settled, so the refresh sees the final values.
        asteriskDockerStartup.refreshNasMounts(plineTools);
    }

    @GetMapping("/status/{id}")
    public ResponseEntity<ApiResult> getStatus(@PathVariable("id") Long id) {
        ApiResult apiResult = new ApiResult();
        // The status shows whether the share is mounted. Writability is then tested by writing a
        // <hostUUID>.conf file into the NAS path: success reports readonly false and any exception
        // reports true.
        boolean status = GlobalTools.checkMount(id);
        apiResult.addResult("status", status);
        try {
            String hostUuid = GlobalTools.getHostUUID();
            FileWriter writer = new FileWriter(GlobalTools.getNasPath(id) + "/" + hostUuid + ".conf");
            writer.write(GlobalTools.getHostUUID());
            writer.flush();
            writer.close();
            // The test file is only scheduled for deletion when the JVM exits, so it stays on the
            // share until then.
            new File(GlobalTools.getNasPath(id) + "/" + hostUuid + ".conf").deleteOnExit();
            apiResult.addResult("readonly", false);
        } catch (Exception ignored) {
            apiResult.addResult("readonly", true);
        }
        return ResponseEntity.ok(apiResult);
    }


    @GetMapping("/rewrite")
    public ResponseEntity<?> getRewrite() {
        return ResponseEntity.ok(rewriteStorageRepository.findById(1L).orElse(new TblRewriteStorage()));
    }

    @PostMapping("/rewrite")
    public ResponseEntity<ApiResult> setRewriteStorage(@Valid @RequestBody TblRewriteStorage newSettings) {
        ApiResult apiResult = new ApiResult();
        try {
            // The id is forced to 1, so every save overwrites the single row that getRewrite
            // reads.
            newSettings.setId(1L);
            rewriteStorageRepository.save(newSettings);
            // PlineTools receives the percentage as a string while the setting is enabled, and
            // null when it is disabled.
            if (newSettings.isEnable())
                plineTools.setDeleteOldFilesAfterPercentUserValue(newSettings.getPercentage().toString());
            else
                plineTools.setDeleteOldFilesAfterPercentUserValue(null);
            userLogger.addLog("Initialized Hard Disk Rewrite settings: percentage=" + newSettings.getPercentage());
        } catch (Exception ignored) {
            apiResult.addMessage("RE-Write settings save failed");
        }
        apiResult.setHasError(!apiResult.getMessages().isEmpty());
        return ResponseEntity.ok(apiResult);
    }
}
