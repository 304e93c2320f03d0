/*
 * One trunk a fax goes over, kept inside TblFax.trunks by TrunkFieldListConverter: the SIP trunk
 * id used to dial and its name for display.
 */
package ir.melvizo.pline.models.fax;

import lombok.Data;

@Data
public class TrunkField {
    private Long id;

    private String name;
}
