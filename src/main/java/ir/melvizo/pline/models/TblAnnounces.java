/*
 * Maps an announcement to a JPA table: a uniquely named list of sounds played in order, whether
 * the caller may skip them, and the embedded action the call goes to afterwards. The sound ids are
 * kept in one binary column through SerializedLongArrayConverter.
 */
package ir.melvizo.pline.models;

import ir.melvizo.pline.models.activeModels.ActionEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Embedded;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotEmpty;

import lombok.Data;

@Data
@Table
@Entity(name = "tbl_announces")
public class TblAnnounces {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(unique = true, nullable = false)
    @NotEmpty(message = "Name is Requirement")
    private String name;

    /**
     * Ids of TblSound rows, played in this order.
     */
    @Convert(converter = SerializedLongArrayConverter.class)
    private Long[] sound = new Long[0];

    /**
     * When true the sounds play to the end and digits the caller presses are ignored.
     */
    @Column
    private boolean force = false;

    @Embedded
    private ActionEntity action = new ActionEntity();

}
