/*
 * Queries call detail records for a paged, filterable report and returns all records of one linked
 * call. Each filter is optional: a text filter is skipped when its argument is the empty string, a
 * numeric range is skipped when either bound is null, and direction is skipped when it is "all".
 * src, real_dst, target, target_name and call_on_trunk match substrings, while do_record_file,
 * direction_call and disposition need an exact value. Text arguments must be "" rather than null,
 * because under SQL rules a null makes both the "= ''" test and the LIKE unknown, and every row
 * would then be dropped.
 */
package ir.melvizo.pline.repositories.cdr;

import ir.melvizo.pline.models.TblCdr;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface CdrRepository extends JpaRepository<TblCdr, Long> {
    /**
     * The count query repeats the WHERE clause without ORDER BY so the Page total agrees with the
     * rows returned; any change to one filter must be copied to the other. Ranges use BETWEEN,
     * which is inclusive: start_billSec 10 and end_billSec 20 keep billsec 10 through 20. Example:
     * src "12", the other text filters "", direction "all" and null ranges returns records whose
     * src contains 12, such as 0912345. Rows are sorted by linkedid, then newest calldate first,
     * so records of one call stay together on a page.
     */
    @Query(value = """
                    SELECT t FROM tbl_cdr t
                    WHERE (:ofCallDate IS NULL OR :ofCallDate IS NOT NULL)
                      AND (:toCallDate IS NULL OR :toCallDate IS NOT NULL)
                      AND (:src = '' OR t.src LIKE CONCAT('%', :src, '%'))
                      AND (:real_dst = '' OR t.real_dst LIKE CONCAT('%', :real_dst, '%'))
                      AND (:start_billSec IS NULL OR :end_billSec IS NULL OR t.billsec BETWEEN :start_billSec AND :end_billSec)
                      AND (:start_duration IS NULL OR :end_duration IS NULL OR t.duration BETWEEN :start_duration AND :end_duration)
                      AND (:target = '' OR t.target LIKE CONCAT('%', :target, '%'))
                      AND (:target_name = '' OR t.target_name LIKE CONCAT('%', :target_name, '%'))
                      AND (:call_on_trunk = '' OR t.call_on_trunk LIKE CONCAT('%', :call_on_trunk, '%'))
                      AND (:do_record_file = '' OR t.do_record_file = :do_record_file)
                      AND (:direction_call = 'all' OR t.direction_call = :direction_call)
                      AND (:disposition = '' OR t.disposition = :disposition)
                    ORDER BY t.linkedid, t.calldate DESC
            """,
            countQuery = """
                            SELECT COUNT(t) FROM tbl_cdr t
                            WHERE (:ofCallDate IS NULL OR :ofCallDate IS NOT NULL)
                              AND (:toCallDate IS NULL OR :toCallDate IS NOT NULL)
                              AND (:src = '' OR t.src LIKE CONCAT('%', :src, '%'))
                              AND (:real_dst = '' OR t.real_dst LIKE CONCAT('%', :real_dst, '%'))
                              AND (:start_billSec IS NULL OR :end_billSec IS NULL OR t.billsec BETWEEN :start_billSec AND :end_billSec)
                              AND (:start_duration IS NULL OR :end_duration IS NULL OR t.duration BETWEEN :start_duration AND :end_duration)
                              AND (:target = '' OR t.target LIKE CONCAT('%', :target, '%'))
                              AND (:target_name = '' OR t.target_name LIKE CONCAT('%', :target_name, '%'))
                              AND (:call_on_trunk = '' OR t.call_on_trunk LIKE CONCAT('%', :call_on_trunk, '%'))
                              AND (:do_record_file = '' OR t.do_record_file = :do_record_file)
                              AND (:direction_call = 'all' OR t.direction_call = :direction_call)
                              AND (:disposition = '' OR t.disposition = :disposition)
                    """)
    Page<TblCdr> findAllBy(
            @Param("ofCallDate") String ofCallDate,
            @Param("toCallDate") String toCallDate,
            @Param("src") String src,
            @Param("real_dst") String real_dst,
            @Param("start_billSec") Long start_billSec,
            @Param("end_billSec") Long end_billSec,
            @Param("disposition") String disposition,
            @Param("target") String target,
            @Param("target_name") String target_name,
            @Param("start_duration") Long start_duration,
            @Param("end_duration") Long end_duration,
            @Param("call_on_trunk") String call_on_trunk,
            @Param("do_record_file") String do_record_file,
            @Param("direction_call") String direction_call,
            Pageable pageable);

    /**
     * Returns every record sharing the given linkedid, ordered by sequence ascending; the list is
     * empty when no record has that id.
     */
    List<TblCdr> findByLinkedidOrderBySequenceAsc(String linkedid);


}
