/*
 * JPA entity for table tbl_call_access_lists, holding at most one access list row per SIP user,
 * with a description and an enable flag. Lombok @Data generates the accessors, equals, hashCode
 * and toString. The four count fields are never written to the database, so every instance,
 * whether new or loaded, starts with all counts at zero.
 */
package ir.melvizo.pline.models.callAccessList;

import ir.melvizo.pline.models.sipUsers.TblSipUser;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import lombok.Data;

import org.hibernate.annotations.OnDelete;
import org.hibernate.annotations.OnDeleteAction;

//مشخص کنندۀ اکستنشن هایی که لیست دسترسی بر روی آن اعمال میشود
@Data
@Table
@Entity(name = "tbl_call_access_lists")
public class TblCallAccessList {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * The unique join column allows at most one list per SIP user. OnDelete makes the database
     * drop this row when its SIP user row is deleted.
     */
    @OneToOne
    @JoinColumn(name = "sip_user_id", unique = true)
    @OnDelete(action = OnDeleteAction.CASCADE)
    private TblSipUser sipUser;

    /**
     * The column is sized for descriptions of up to 1024 characters.
     */
    @Column(length = 1024)
    private String description;

    @Column
    private boolean enable;

    /**
     * Transient, so this value does not survive a save and reload.
     */
    @Transient
    private int countOutputBlackList = 0;

    @Transient
    private int countInputBlackList = 0;

    @Transient
    private int countOutputWhiteList = 0;

    @Transient
    private int countInputWhiteList = 0;
}
