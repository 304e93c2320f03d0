/*
 * Reads and bulk-deletes TblIvrKey rows by the id of their owning ivr, returning each ivr's keys
 * sorted by key.
 */
package ir.melvizo.pline.repositories.ivrs;

import ir.melvizo.pline.models.ivr.TblIvrKey;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface IvrKeyRepository extends JpaRepository<TblIvrKey, Long> {
    @Query("SELECT t FROM tbl_ivr_keys t WHERE t.ivr.id = :ivrId ORDER BY t.key")
    List<TblIvrKey> getAllByIvrId(@Param("ivrId") long ivrId);

    /**
     * Bulk delete that returns the row count and bypasses loaded entities and cascades. No
     * transaction is declared here, so callers must supply one.
     */
    @Modifying
    @Query("DELETE FROM tbl_ivr_keys t WHERE t.ivr.id = :ivrId")
    int deleteAllByIvrId(@Param("ivrId") Long ivrId);
}
