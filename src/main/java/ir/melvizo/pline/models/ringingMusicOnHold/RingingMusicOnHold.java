/*
 * Holds a SIP user range with optional internal and external hold-music choices, each paired with
 * a check flag.
 */
package ir.melvizo.pline.models.ringingMusicOnHold;

import ir.melvizo.pline.models.TblMusicOnHold;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@EqualsAndHashCode
@ToString
public class RingingMusicOnHold {
    private String sipUsersRange;

    private TblMusicOnHold internalMusic = null;
    private boolean chkInternalMusic = false;

    private TblMusicOnHold externalMusic = null;
    private boolean chkExternalMusic = false;

}
