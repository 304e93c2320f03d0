/*
 * Fetches the users that belong to one ring group, optionally filtered by enable flag and returned
 * in a fixed order.
 */
package ir.melvizo.pline.repositories.ringGroups;

import ir.melvizo.pline.models.ringGroups.TblRingGroupUsers;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface RingGroupUsersRepository extends JpaRepository<TblRingGroupUsers,Long> {

    /**
     * Rows sort by sequential first, with index breaking ties; a null enable skips the flag filter
     * and returns users in either state.
     */
    @Query("SELECT t FROM tbl_ring_group_users t WHERE t.ringGroup.id=:ringGroupId  AND (:enable IS NULL OR t.enable=:enable) ORDER BY t.sequential,t.index")
    List<TblRingGroupUsers> getAllByRingGroupId(@Param("ringGroupId")long ringGroupId, @Param("enable")Boolean enable);
}
