/*
 * Fetches the timing rows attached to one time condition, optionally filtered by enable flag and
 * sorted by id.
 */
package ir.melvizo.pline.repositories.timeConditions;

import ir.melvizo.pline.models.timeConditions.TblTimeConditionTiming;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface TimeConditionTimingsRepository extends JpaRepository<TblTimeConditionTiming,Long> {

    /**
     * When enable is null, the IS NULL branch matches every row, so both enabled and disabled
     * timings return in ascending id order.
     */
    @Query("SELECT t FROM tbl_time_condition_timings t WHERE t.timeCondition.id=:time_condition_id  AND (:enable IS NULL OR t.enable=:enable) ORDER BY t.id")
    List<TblTimeConditionTiming> findAllByTimeConditionId(@Param("time_condition_id")long timeConditionId, @Param("enable")Boolean enable);
}
