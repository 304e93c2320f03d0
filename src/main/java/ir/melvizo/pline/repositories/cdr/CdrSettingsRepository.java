/*
 * Finds CDR source settings by server name or by the hostname, database, table and port tuple. The
 * IdNot variants leave out the row with the given id, so an update can check that no other setting
 * already uses the same name or the same tuple.
 */
package ir.melvizo.pline.repositories.cdr;

import ir.melvizo.pline.models.TblCdrSetting;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface CdrSettingsRepository extends JpaRepository<TblCdrSetting, Long> {
    Optional<TblCdrSetting> findByServerName(String name);

    Optional<TblCdrSetting> findByServerNameAndIdNot(String name, Long id);

    Optional<TblCdrSetting> findByHostnameAndDbNameAndTableNameAndPort(
            String hostname, String dbName, String tableName, int port);

    Optional<TblCdrSetting> findByHostnameAndDbNameAndTableNameAndPortAndIdNot(
            String hostname, String dbName, String tableName, int port, Long id);
}
