/*
 * Plain create, read, update and delete access to fax settings rows through the inherited
 * JpaRepository methods.
 */
package ir.melvizo.pline.repositories.fax;

import ir.melvizo.pline.models.fax.TblFaxSetting;

import org.springframework.data.jpa.repository.JpaRepository;

public interface FaxSettingsRepository extends JpaRepository<TblFaxSetting, Long> {
}
