/*
 * Keeps one cached copy of the settings row with id 1 in a singleton bean. getAppSettings loads it
 * on first use and then keeps returning the same object until reloadAppSettings replaces it.
 */
package ir.melvizo.pline.plineServer;

import ir.melvizo.pline.models.TblAppSettings;
import ir.melvizo.pline.repositories.AppSettingsRepository;

import java.util.Optional;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("singleton")
public class AppSettingsService {

    private final AppSettingsRepository appSettingsRepository;
    /**
     * Null only before the first load; a missing row still yields a new default object, so the
     * field never goes back to null.
     */
    private TblAppSettings tblAppSettings;

    public AppSettingsService(AppSettingsRepository appSettingsRepository) {
        this.appSettingsRepository = appSettingsRepository;
    }

    public TblAppSettings getAppSettings() {
        if (tblAppSettings == null) {
            reloadAppSettings();
        }
        return tblAppSettings;
    }

    /**
     * Reloads the settings from database, falling back to defaults when no row exists.
     */
    public void reloadAppSettings() {
        Optional<TblAppSettings> result = appSettingsRepository.findById(1L);
        tblAppSettings = result.orElse(new TblAppSettings());
    }


}
