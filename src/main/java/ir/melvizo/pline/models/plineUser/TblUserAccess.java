/*
 * Grants one panel user one UserAccessAction on one menu entry; a user's permissions are all its
 * rows. The join column is pline_user_id, which UserAccessRepository's native delete names.
 */
package ir.melvizo.pline.models.plineUser;

import ir.melvizo.pline.enums.UserAccessAction;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import lombok.Data;

@Table(name = "tbl_user_access")
@Entity(name = "tbl_user_access")
@Data
public class TblUserAccess {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne
    @JoinColumn(name = "pline_user_id", nullable = false)
    private TblPlineUser plineUser;

    @Column(nullable = false)
    private String menuId;

    /**
     * Stored by ordinal, which equals UserAccessAction.mode.
     */
    @Enumerated(EnumType.ORDINAL)
    @Column(nullable = false)
    private UserAccessAction action;
}
