/*
 * Maps one key of an IVR menu to a JPA table: the key pressed (a digit, or a letter such as t for
 * timeout), the embedded action it leads to and an on/off flag. Each row belongs to one TblIvr
 * through the tbl_ivr_id foreign key.
 */
package ir.melvizo.pline.models.ivr;

import ir.melvizo.pline.models.activeModels.ActionEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Embedded;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import lombok.Data;

import org.hibernate.annotations.OnDelete;
import org.hibernate.annotations.OnDeleteAction;

@Data
@Table
@Entity(name = "tbl_ivr_keys")
public class TblIvrKey {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * The database deletes the keys of an IVR when the IVR is deleted, since the IVR's delete
     * removes only its own row.
     */
    @ManyToOne
    @JoinColumn(name = "tbl_ivr_id")
    @OnDelete(action = OnDeleteAction.CASCADE)
    private TblIvr ivr;

    @Column(nullable = false)
    private String key;

    @Embedded
    private ActionEntity action = new ActionEntity();

    @Column
    private boolean enable = true;

}
