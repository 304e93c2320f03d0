/*
 * Reads fax jobs for the sending queue and for listings. The listing queries name each column and
 * return NULL as files, so entities loaded through them carry no file content. The status set 0,
 * 2, 5, 6, 7, 8 divides jobs into two groups. The paged search returns only jobs in that set. The
 * last-update query returns jobs outside it plus any job updated within a given time window.
 */
package ir.melvizo.pline.repositories.fax;

import ir.melvizo.pline.models.fax.TblFax;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface FaxesRepository extends JpaRepository<TblFax, Long> {
    /**
     * Native over the entity with full columns, as the status code is a number (JPQL refuses a
     * number against the enum); the oldest lastUpdate comes first, so the job that has waited
     * longest is at the head.
     */
    @Query(value = "SELECT * FROM tbl_faxes t WHERE t.status=:status ORDER BY t.last_update ASC", nativeQuery = true)
    List<TblFax> findAllByStatus(@Param("status") long status);


    /**
     * Each filter is skipped when its argument is null. Name, number and file name are
     * case-insensitive substring matches through PostgreSQL ILIKE, while dest, type and status
     * need an exact value. The date window applies only when both bounds are given, as text in the
     * 'YYYY-MM-DD HH24:MI:SS' form, and it includes both ends. Spring derives the total count from
     * this query.
     */
    @Query(value = """
                SELECT t.id,t.caller_id_name,t.caller_id_number,t.dest,t.type,t.status,t.trunks,NULL AS files,t.file_name,t.date_time,t.last_update,t.try_send,t.max_try_send,t.next_time_try_send
                FROM #{#entityName} t
                WHERE (status IN (0,2,5,6,7,8))AND (:callerIdName IS NULL OR t.caller_id_name ILIKE %:callerIdName%)
                    AND (:callerIdNumber IS NULL OR t.caller_id_number ILIKE %:callerIdNumber%)
                    AND (:dest IS NULL OR t.dest=:dest)
                    AND (:type IS NULL OR t.type=:type)
                    AND (:status IS NULL OR t.status=:status)
                    AND (:fileName IS NULL OR t.file_name ILIKE %:fileName%)
                    AND (:dateTimeOf IS NULL OR :dateTimeTo IS NULL OR t.date_time BETWEEN TO_TIMESTAMP(:dateTimeOf, 'YYYY-MM-DD HH24:MI:SS') AND TO_TIMESTAMP(:dateTimeTo, 'YYYY-MM-DD HH24:MI:SS'))
            """, nativeQuery = true)
    Page<TblFax> findAll(
            @Param("callerIdName") String callerIdName,
            @Param("callerIdNumber") String callerIdNumber,
            @Param("dest") String dest,
            @Param("type") Integer type,
            @Param("status") Integer status,
            @Param("fileName") String fileName,
            @Param("dateTimeOf") String dateTimeOf,
            @Param("dateTimeTo") String dateTimeTo,
            Pageable pageable);

    /**
     * Same projection with files nulled, for one exact status and no fixed order.
     */
    @Query(value = "SELECT t.id,t.caller_id_name,t.caller_id_number,t.dest,t.type,t.status,t.trunks,NULL AS files,t.file_name,t.date_time,t.last_update,t.try_send,t.next_time_try_send,t.max_try_send FROM #{#entityName} t WHERE t.status=:status", nativeQuery = true)
    List<TblFax> findAll(@Param("status") long status);

    /**
     * The window runs from timeSmall to timeBig, while the method takes timeBig first. Both
     * strings must use the 'YYYY-MM-DD HH24:MI:SS' form for TO_TIMESTAMP to parse them. Rows come
     * back sorted by id.
     */
    @Query(value = """
                SELECT t.id,t.caller_id_name,t.caller_id_number,t.dest,t.type,t.status,t.trunks,NULL AS files,t.file_name,t.date_time,t.last_update,t.try_send,t.next_time_try_send,t.max_try_send
                FROM #{#entityName} t
                WHERE (NOT status IN (0,2,5,6,7,8)) OR t.last_update BETWEEN TO_TIMESTAMP(:timeSmall, 'YYYY-MM-DD HH24:MI:SS') AND TO_TIMESTAMP(:timeBig, 'YYYY-MM-DD HH24:MI:SS')
                ORDER BY t.id""", nativeQuery = true)
    List<TblFax> findAllByLastUpdate(@Param("timeBig") String timeBig, @Param("timeSmall") String timeSmall);

}
