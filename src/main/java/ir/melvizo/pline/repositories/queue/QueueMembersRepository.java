/*
 * Loads the members of one queue, split by their staticAgent flag into static and dynamic agents,
 * each list optionally filtered by its enable flag.
 */
package ir.melvizo.pline.repositories.queue;

import ir.melvizo.pline.models.queues.TblQueueMember;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface QueueMembersRepository extends JpaRepository<TblQueueMember,Long> {

    /**
     * Passing null for enable makes the IS NULL branch true, so enabled and disabled static
     * members both return; true or false keeps only that state.
     */
    @Query("""
            SELECT t FROM tbl_queue_members t
            WHERE t.queue.id=:tbl_queue_id
            AND t.staticAgent=true
            AND (:enable IS NULL OR t.enable=:enable)""")
    List<TblQueueMember> findAllStatics(@Param("tbl_queue_id")long queueId, @Param("enable")Boolean enable);

    /**
     * Mirrors findAllStatics for members whose staticAgent is false; with no ORDER BY, the order
     * of the rows is left to the database.
     */
    @Query("""
            SELECT t FROM tbl_queue_members t
            WHERE t.queue.id=:tbl_queue_id
            AND t.staticAgent=false
            AND (:enable IS NULL OR t.enable=:enable)""")
    List<TblQueueMember> findAllDynamic(@Param("tbl_queue_id")long queueId, @Param("enable")Boolean enable);

}
