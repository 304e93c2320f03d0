/*
 * Maps an IVR menu to a JPA table, with Lombok @Data generating accessors, equals, hashCode and
 * toString. Each row points to one TblSound, and new instances start from the field defaults
 * below.
 */
package ir.melvizo.pline.models.ivr;

import ir.melvizo.pline.models.TblSound;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

import lombok.Data;

@Data
@Table
@Entity(name = "tbl_ivrs")
public class TblIvr {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Bean validation rejects an empty name before the database unique constraint is reached.
     */
    @Column(unique = true, nullable = false)
    @NotEmpty(message = "Name is Requirement")
    private String name;

    /**
     * Many IVRs may share one sound through the tbl_sound_id foreign key.
     */
    @ManyToOne
    @JoinColumn(name = "tbl_sound_id")
    @NotNull(message = "Sound is Requirement")
    private TblSound sound;


    @Column(nullable = false)
    private int repeat = 0;

    @Column(nullable = false)
    private int timeOut = 3;

    @Column
    private boolean directDial = false;

    /**
     * Holds the whole blacklist in one column of up to 5000 characters.
     */
    @Column(length = 5000)
    private String ivrBlackList = "";

    @Column
    private boolean enable = true;

    @Column(length = 1024)
    private String description = "";

    /**
     * Not stored, so it reads 0 after loading until a caller sets it.
     */
    @Transient
    private int ivrKeyCount = 0;

}
