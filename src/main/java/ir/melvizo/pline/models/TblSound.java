/*
 * JPA entity for one sound in tbl_sounds: a named set of audio files kept in sounds-<id> under the
 * sounds path, listed by file name in paths. baseUrl is not stored: it carries the folder where
 * the client can fetch temporary copies.
 */
package ir.melvizo.pline.models;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;
import jakarta.validation.constraints.NotEmpty;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Entity(name = "tbl_sounds")
@Table
@Data
public class TblSound {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(nullable = false)
    @NotEmpty(message = "Name is Requirement")
    private String name;

    @Column(length = 1024)
    private String description = "";

    /**Stored as a serialized String[]*/
    @Convert(converter = StringArrayConverter.class)
    @Column(columnDefinition = "bytea")
    private String[] paths = new String[0];

    @Transient
    private List<String> baseUrl = new ArrayList<>();
}
