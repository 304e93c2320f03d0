/*
 * JPA entity that places one SIP user in an access list, with a list type and an enable flag. Many
 * members can point at the same list, and the non-unique index on tbl_call_access_list_id speeds
 * up fetching all members of one list.
 */
package ir.melvizo.pline.models.callAccessList;

import ir.melvizo.pline.enums.CallAccessListType;
import ir.melvizo.pline.models.sipUsers.TblSipUser;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import lombok.Data;

import org.hibernate.annotations.OnDelete;
import org.hibernate.annotations.OnDeleteAction;

@Data
@Table(indexes = @Index(columnList = "tbl_call_access_list_id", unique = false))
@Entity(name = "tbl_call_access_list_members")
public class TblCallAccessListMember {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Unlike sipUser, this join has no OnDelete cascade, so deleting a list does not remove its
     * member rows at the database level.
     */
    @ManyToOne
    @JoinColumn(name = "tbl_call_access_list_id")
    private TblCallAccessList callAccessList;
    @ManyToOne
    @JoinColumn(name = "sip_user_id")
    @OnDelete(action = OnDeleteAction.CASCADE)
    private TblSipUser sipUser;

    /**
     * The enum is stored by ordinal, so reordering or inserting CallAccessListType constants
     * changes the meaning of rows already stored. New members default to OutputCallBlackList.
     */
    @Enumerated(EnumType.ORDINAL)
    @Column(nullable = false)
    private CallAccessListType accessListType = CallAccessListType.OutputCallBlackList;

    /**
     * New members start disabled.
     */
    @Column
    private boolean enable=false;
}
