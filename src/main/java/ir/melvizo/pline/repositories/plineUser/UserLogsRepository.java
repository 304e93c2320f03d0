/*
 * Searches and counts TblUserLog entries: a paged filter over logs joined to their TblPlineUser,
 * counts of approved or unapproved change logs, and a count per user.
 */
package ir.melvizo.pline.repositories.plineUser;

import ir.melvizo.pline.models.plineUser.TblUserLog;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface UserLogsRepository extends JpaRepository<TblUserLog, Long> {
    /**
     * Each filter is skipped when its parameter is null, and text filters match substrings. Date
     * strings are parsed by PostgreSQL TO_TIMESTAMP in 'YYYY-MM-DD HH24:MI:SS' form. With ofDate
     * alone, createdAt must be at or after it; with toDate alone, at or before it; with both, the
     * BETWEEN range is inclusive. The LEFT JOIN keeps logs that have no user when username is
     * null.
     */
    @Query(
            "SELECT l FROM tbl_user_logs l " +
                    "LEFT JOIN l.plineUser u " +
                    "WHERE (:username IS NULL OR u.username LIKE %:username%) " +
                    "AND (" +
                    "     (:ofDate IS NULL AND :toDate IS NULL)" +
                    "     OR (:ofDate IS NOT NULL AND :toDate IS NULL AND l.createdAt >= function('TO_TIMESTAMP', :ofDate, 'YYYY-MM-DD HH24:MI:SS'))" +
                    "     OR (:ofDate IS NULL AND :toDate IS NOT NULL AND l.createdAt <= function('TO_TIMESTAMP', :toDate, 'YYYY-MM-DD HH24:MI:SS'))" +
                    "     OR (:ofDate IS NOT NULL AND :toDate IS NOT NULL AND l.createdAt BETWEEN function('TO_TIMESTAMP', :ofDate, 'YYYY-MM-DD HH24:MI:SS') AND function('TO_TIMESTAMP', :toDate, 'YYYY-MM-DD HH24:MI:SS')) " +
                    ") " +
                    "AND (:message IS NULL OR l.message LIKE %:message%) " +
                    "AND (:ip IS NULL OR l.IPAddress LIKE %:ip%)"
    )
    Page<TblUserLog> search(
            @Param("username") String username,
            @Param("ofDate") String ofDate,
            @Param("toDate") String toDate,
            @Param("message") String message,
            @Param("ip") String ip,
            Pageable pageable
    );

    /**
     * In this native query, #{#entityName} becomes the table name, so the entity name must match
     * the table. Only messages containing update, delete, edit, insert or create, in any case, are
     * counted, so findAllByApprove can return more rows than this count.
     */
    @Query(value = "SELECT COUNT(l.id) FROM #{#entityName} l WHERE (l.approve=:approve)AND (l.message ILIKE '%update%' OR l.message ILIKE '%delete%' OR l.message ILIKE '%edit%' OR l.message ILIKE '%insert%' OR l.message ILIKE '%create%')", nativeQuery = true)
    long countAllByApprove(@Param("approve") boolean approve);

    List<TblUserLog> findAllByApprove(boolean approve);

    /**
     * Derived count over the id of the plineUser association.
     */
    int countByPlineUserId(long plineUserId);
}
