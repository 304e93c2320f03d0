/*
 * Maps a ring group to a JPA table: a uniquely named set of SIP users rung all at once or one
 * after another for a given duration, with an optional greeting sound, music on hold, call
 * recording and a caller id prefix. Its members live in TblRingGroupUsers.
 */
package ir.melvizo.pline.models.ringGroups;

import ir.melvizo.pline.enums.RingGroupStrategy;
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

import lombok.Data;

@Data
@Table
@Entity(name = "tbl_ring_groups")
public class TblRingGroup {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(unique = true, nullable = false)
    @NotEmpty(message = "Name is Requirement")
    private String name;

    @Column
    private RingGroupStrategy strategy = RingGroupStrategy.RingAll;

    /**
     * Seconds each Dial rings before giving up.
     */
    @Column
    private int duration = 30;

    /**
     * Optional greeting played before the members are dialed.
     */
    @ManyToOne
    @JoinColumn(name = "tbl_sound_id")
    private TblSound sound;

    /**
     * Id of a TblMusicOnHold; 0 or an unknown id rings instead of playing music.
     */
    @Column
    private long musicOnHoldClass = 0;

    @Column
    private String prefixCallerId = "";

    @Column
    private boolean callRecord = false;

    @Column
    private boolean enable = true;

    @Column(length = 1024)
    private String description = "";

    /**
     * Not stored; the list endpoint fills it with the number of enabled members.
     */
    @Transient
    private int ringGroupUserCount = 0;

}
