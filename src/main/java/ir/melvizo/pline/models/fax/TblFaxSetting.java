/*
 * JPA entity for fax settings, each field having a default that a new row keeps unless set; the
 * modem list goes through SerializedStringArrayConverter into a bytea column as a serialized
 * array.
 */
package ir.melvizo.pline.models.fax;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Data;

/**#### Fax setting model */
@Data @Entity(name = "tbl_fax_settings") @Table
public class TblFaxSetting {
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Default maximum rate is 14400, the minimum below 4800.
     */
    @Column private int maxRate = 14400;

    @Column private int minRate = 4800;

    @Column private boolean statusEvents = true;

    /**Stored as a serialized String[]*/
    @Convert(converter = SerializedStringArrayConverter.class)
    @Column(columnDefinition = "bytea")
    private String[] modems = new String[]{"v17,v27,v29"};

    @Column private boolean ecm = true;

    @Column private int t38timeout = 5000;

    /**
     * New settings start disabled.
     */
    @Column private boolean enabled = false;
}
