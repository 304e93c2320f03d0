/*
 * JPA entity for one music-on-hold class in tbl_music_on_holds. Its files live in
 * class-music-<id> under the music-on-hold path and are listed by name in paths; id 1 is the
 * default class. baseUrl is not stored: it tells the client where the temporary copies are.
 */
package ir.melvizo.pline.models;

import ir.melvizo.pline.enums.MusicOnHoldSort;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;
import jakarta.validation.constraints.NotEmpty;

import lombok.Data;

@Entity(name = "tbl_music_on_holds")
@Table
@Data
public class TblMusicOnHold {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(nullable = false)
    @NotEmpty(message = "Name is Requirement")
    private String name;

    @Column(length = 1024)
    private String description = "";

    /**
     * DTMF digit that selects this class while on hold; empty writes no digit line.
     */
    @Column
    private String key = "";

    @Column(nullable = false)
    private MusicOnHoldSort sort = MusicOnHoldSort.Random;

    @Column(nullable = false)
    private boolean enable = true;

    /**Stored as a serialized String[]*/
    @Convert(converter = StringArrayConverter.class)
    @Column(columnDefinition = "bytea")
    private String[] paths = new String[0];

    @Transient
    private String baseUrl = "";
}
