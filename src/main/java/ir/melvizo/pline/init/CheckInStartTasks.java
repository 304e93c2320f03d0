/*
 * Runs at startup to mount every enabled NAS storage and record on PlineTools which mounted share
 * serves call records, fax and backups. It then asks AsteriskDockerStartup to add the call-record
 * and fax roots to the Compose file. Finally it sets the old-file deletion percentage from the
 * first enabled rewrite storage.
 */
package ir.melvizo.pline.init;

import ir.melvizo.pline.enums.StorageType;
import ir.melvizo.pline.models.storage.TblNasStorage;
import ir.melvizo.pline.models.storage.TblRewriteStorage;
import ir.melvizo.pline.plineServer.PlineTools;
import ir.melvizo.pline.plineServer.tools.GlobalTools;
import ir.melvizo.pline.repositories.storage.NasStorageRepository;
import ir.melvizo.pline.repositories.storage.RewriteStorageRepository;

import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.CommandLineRunner;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;

@Configuration
public class CheckInStartTasks {

    private NasStorageRepository storageRepository;
    private PlineTools plineTools;
    private RewriteStorageRepository rewriteStorageRepository;
    private AsteriskDockerStartup asteriskDockerStartup;

    @Autowired
    public void setRewriteStorageRepository(RewriteStorageRepository rewriteStorageRepository) {
        this.rewriteStorageRepository = rewriteStorageRepository;
    }

    @Autowired
    public void setPlineTools(PlineTools plineTools) {
        this.plineTools = plineTools;
    }

    @Autowired
    public void setStorageRepository(NasStorageRepository storageRepository) {
        this.storageRepository = storageRepository;
    }

    @Autowired
    public void setAsteriskDockerStartup(AsteriskDockerStartup asteriskDockerStartup) {
        this.asteriskDockerStartup = asteriskDockerStartup;
    }

    @Bean("Mount_Init")
    @Order(10)
    protected CommandLineRunner init() {
        return args -> {
            plineTools.execLinuxCli("/usr/bin/chmod", new String[]{"0777", GlobalTools.getBaseDir() + "/tools/*"}, true);
            // Resetting every value first means a role no longer held by any mounted storage ends
            // up null instead of keeping an earlier path.
            plineTools.setCallRecordPathInNas(null);
            plineTools.setDeleteOldFilesAfterPercentUserValue(null);
            plineTools.setFaxPathInNas(null);
            plineTools.setBackupPathInNas(null);
            List<TblNasStorage> nasStorages = storageRepository.findAll().stream().filter(TblNasStorage::isEnable).toList();
            nasStorages.forEach(storage -> {
                // Samba shares are mounted with domain and credentials, and every other type
                // through mountNfs. A share that is already mounted is left as it is.
                if (storage.getType() == StorageType.Samba) {
                    if (!GlobalTools.checkMount(storage.getId())) {
                        GlobalTools.mountSmb(storage.getHost(), storage.getPath(), storage.getDomain(), storage.getUsername(), storage.getPassword(), storage.getId());
                    }
                } else {
                    if (!GlobalTools.checkMount(storage.getId())) GlobalTools.mountNfs(storage.getHost(), storage.getPath(), storage.getId());
                }

                // Checked again after the mount attempt, so a share that failed to mount assigns
                // no role. When several mounted storages claim the same role, the last one in the
                // list wins.
                if (GlobalTools.checkMount(storage.getId())) {
                    if (storage.isCallRecord()) {
                        plineTools.setCallRecordPathInNas(GlobalTools.getNasPath(storage.getId()));
                    }
                    if (storage.isFax()) {
                        plineTools.setFaxPathInNas(GlobalTools.getNasPath(storage.getId()));
                    }
                    if (storage.isBackup()) {
                        plineTools.setBackupPathInNas(GlobalTools.getNasPath(storage.getId()));
                    }
                }
            });
            // Must come after the loop, because it reads the call-record and fax NAS roots that
            // the loop just set.
            asteriskDockerStartup.refreshNasMounts(plineTools);

            Optional<TblRewriteStorage> rewriteStorage = rewriteStorageRepository.findAll().stream().filter(TblRewriteStorage::isEnable).findFirst();
            // A percentage of 80 becomes "80". With no enabled rewrite storage the value is "0".
            String percentage = rewriteStorage.map(tblRewriteStorage -> tblRewriteStorage.getPercentage().toString()).orElse("0");
            plineTools.setDeleteOldFilesAfterPercentUserValue(percentage);
        };
    }
}
