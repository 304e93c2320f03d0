/*
 * Reads and removes a TblPlineUser's TblUserAccess rows, either by user alone or by user plus menu
 * id and UserAccessAction.
 */
package ir.melvizo.pline.repositories.plineUser;

import ir.melvizo.pline.enums.UserAccessAction;
import ir.melvizo.pline.models.plineUser.TblPlineUser;
import ir.melvizo.pline.models.plineUser.TblUserAccess;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

public interface UserAccessRepository extends JpaRepository<TblUserAccess, Long> {
    /**
     * All three values must match exactly. Every matching row is returned, duplicates included.
     */
    List<TblUserAccess> findAllByPlineUserAndMenuIdAndAction(TblPlineUser plineUser,
            String menuId, UserAccessAction action);

    List<TblUserAccess> findAllByPlineUser(TblPlineUser plineUser);

    /**
     * Native bulk delete that runs in its own transaction and returns the row count.
     * clearAutomatically empties the persistence context afterward, so TblUserAccess objects
     * loaded earlier are not served stale.
     */
    @Modifying(clearAutomatically = true)
    @Transactional
    @Query(value = "DELETE FROM tbl_user_access WHERE pline_user_id = :id", nativeQuery = true)
    int deleteByPlineUserId(@Param("id") long id);
}
