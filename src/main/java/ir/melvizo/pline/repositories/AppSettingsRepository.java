/*
 * Spring Data JPA repository giving CRUD and paging access to TblAppSettings.
 */
package ir.melvizo.pline.repositories;

import ir.melvizo.pline.models.TblAppSettings;

import org.springframework.data.jpa.repository.JpaRepository;

public interface AppSettingsRepository extends JpaRepository<TblAppSettings, Long> {
}
