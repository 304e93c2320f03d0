/*
 * Maps a hot extension to a JPA table: a number that, when dialed, goes straight to its embedded
 * action. The number must not clash with SIP user uids or feature codes, which
 * DialableNumberConflictService checks before saving.
 */
package ir.melvizo.pline.models;

import ir.melvizo.pline.models.activeModels.ActionEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Embedded;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Data;

@Data
@Table
@Entity(name = "tbl_hot_extensions")
public class TblHotExtensions {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(nullable = false)
    private String number;

    @Embedded
    private ActionEntity action = new ActionEntity();

    @Column
    private boolean enable = true;

}
