/*
 * JPA entity for one fax in tbl_faxes, keeping who sends it, where it goes, its type and status,
 * the trunks to use, the file bytes and name, and retry counters. Lombok generates accessors plus
 * equals and hashCode over every field. The id comes from the database identity column, so it
 * stays null until the entity is inserted.
 */
package ir.melvizo.pline.models.fax;

import ir.melvizo.pline.enums.fax.FaxStatus;
import ir.melvizo.pline.enums.fax.FaxType;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

import org.hibernate.validator.constraints.Range;

/**#### Fax model */
@Data @Entity(name = "tbl_faxes") @Table(name = "tbl_faxes")
public class TblFax {
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(nullable = false, name = "caller_id_name")
    private String callerIdName;

    @Column(nullable = false, name = "caller_id_number")
    private String callerIdNumber;

    @Column(nullable = false)
    private String dest;

    @Column(nullable = false)
    private FaxType type = FaxType.Unknow;

    @Column(nullable = false)
    private FaxStatus status = FaxStatus.Unknown;

    /**
     * The trunk list is turned into text by TrunkFieldListConverter and must fit the varchar(512)
     * column.
     */
    @Convert(converter = TrunkFieldListConverter.class)
    @Column(columnDefinition = "varchar(512)")
    private List<TrunkField> trunks = new ArrayList<>();

    /**Max file length 10 MB*/
    @Column(nullable = false, length = 10 * 1024 * 1024)
    private byte[] files;

    @Column(nullable = false, length = 512, name = "file_name")
    private String fileName;

    /**
     * Both timestamps are taken when the object is constructed, not when it is saved, so they mark
     * creation time unless set again.
     */
    @Column(nullable = false, name = "date_time")
    private Timestamp dateTime = new Timestamp(System.currentTimeMillis());

    @Column(name = "last_update", nullable = false)
    private Timestamp lastUpdate = new Timestamp(System.currentTimeMillis());

    /**
     * Attempt counter, starting at zero for a new record.
     */
    @Column(nullable = false, name = "try_send")
    private int trySend = 0;

    @Column(nullable = false, name = "max_try_send")
    private int maxTrySend = 5;

    /**
     * Bean validation accepts values from 0 to 60 inclusive.
     */
    @Column(nullable = false, name = "next_time_try_send")
    @Range(min = 0, max = 60, message = "The time between resends should be between 1 and 60 minutes.")
    private int NextTimeTrySend = 5;

    /**
     * Not persisted, so it holds its default on every loaded instance until set.
     */
    @Transient
    private String pdfPath = "";
}
