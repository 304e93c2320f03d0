/*
 * Holds the data for sending one fax; Lombok generates accessors, and bean validation rejects an
 * empty file, file name or destination, while caller id and retry fields fall back to defaults.
 */
package ir.melvizo.pline.models.fax;

import jakarta.validation.constraints.NotEmpty;

import lombok.Data;

@Data
public class Fax {
    /**Fax file content*/
    @NotEmpty(message = "Please select fax file")
    private String file;

    /**File name*/
    @NotEmpty(message = "Please select fax filename")
    private String fileName;

    /**Caller id name*/
    private String callerIdName = "T38";

    /**Caller id number*/
    private String callerIdNumber = "FaxServer";

    /**Destination phone number of fax*/
    @NotEmpty(message = "Please enter destination fax number")
    private String destination;

    private long[] trunks;

    private int maxTrySend = 5;

    private int NextTimeTrySend = 5;
}
