/*
 * Lists TblIvr rows by their enable flag.
 */
package ir.melvizo.pline.repositories.ivrs;

import ir.melvizo.pline.models.ivr.TblIvr;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface IvrRepository extends JpaRepository<TblIvr, Long> {

    /**
     * Sorting by ascending id gives callers the same order on every call.
     */
    @Query("SELECT t FROM tbl_ivrs t WHERE t.enable = :enable ORDER BY t.id")
    List<TblIvr> findAllByEnable(@Param("enable") boolean enable);
}
