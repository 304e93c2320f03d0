/*
 * Looks up the members of call access lists, where each member row ties a sip user to a list owned
 * by another sip user under an integer list type, and removes all members of one list. The list-id
 * query returns every member, enabled or not. The two findAllMember overloads instead filter on
 * the owning list's sip user and keep only enabled rows, so a caller can check one or two
 * candidate members at once; an empty result means no enabled match.
 */
package ir.melvizo.pline.repositories.callAccessList;

import ir.melvizo.pline.enums.CallAccessListType;
import ir.melvizo.pline.models.callAccessList.TblCallAccessList;
import ir.melvizo.pline.models.callAccessList.TblCallAccessListMember;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

public interface CallAccessListMembersRepository extends JpaRepository<TblCallAccessListMember, Long> {
    /**
     * Returns members of one list for one type, including disabled rows, sorted by the member's
     * sip user id.
     */
    @Query("SELECT t FROM tbl_call_access_list_members t WHERE t.callAccessList.id=:id  AND t.accessListType=:aclType " +
            "ORDER BY t.sipUser.id")
    List<TblCallAccessListMember> findAllMemberCal(@Param("id") long id,
                                                   @Param("aclType") CallAccessListType accessListType);

    /**
     * Callers pass the type's integer code; Hibernate 6 binds the enum field only to an enum.
     */
    default List<TblCallAccessListMember> findAllMemberCal(long id, int accessListType) {
        return findAllMemberCal(id, CallAccessListType.fromInteger(accessListType));
    }

    @Query("SELECT m FROM tbl_call_access_list_members m WHERE m.callAccessList.sipUser.id=:aclUser " +
            "AND m.sipUser.id=:aclMember AND m.accessListType=:aclType AND m.enable=true")
    List<TblCallAccessListMember> findAllMember(@Param("aclUser") long aclUser,
                                                @Param("aclMember") long aclMember,
                                                @Param("aclType") CallAccessListType accessListType);

    default List<TblCallAccessListMember> findAllMember(long aclUser, long aclMember, int accessListType) {
        return findAllMember(aclUser, aclMember, CallAccessListType.fromInteger(accessListType));
    }

    /**
     * Matches members whose sip user id equals either argument; passing the same id twice behaves
     * like the single-member overload above.
     */
    @Query("SELECT m FROM tbl_call_access_list_members m WHERE m.callAccessList.sipUser.id=:aclUser " +
            "AND m.sipUser.id IN (:aclMember1, :aclMember2) AND m.accessListType=:aclType AND m.enable=true")
    List<TblCallAccessListMember> findAllMember(@Param("aclUser") long aclUser,
                                                @Param("aclMember1") long aclMember1,
                                                @Param("aclMember2") long aclMember2,
                                                @Param("aclType") CallAccessListType accessListType);

    default List<TblCallAccessListMember> findAllMember(long aclUser, long aclMember1, long aclMember2, int accessListType) {
        return findAllMember(aclUser, aclMember1, aclMember2, CallAccessListType.fromInteger(accessListType));
    }

    /**
     * Derived delete on the list association; it joins a caller's transaction or opens its own
     * when there is none.
     */
    @Transactional
    @Modifying(clearAutomatically = true)
    void deleteAllByCallAccessList(TblCallAccessList tblCallAccessList);
}
