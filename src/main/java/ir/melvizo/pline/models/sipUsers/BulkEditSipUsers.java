/*
 * Holds the input for one bulk edit of SIP users: a required users range and, for each editable
 * setting, a value with a boolean up flag beside it. Lombok's @Data generates the accessors,
 * equals, hashCode and toString, and bean validation checks the range and the call limit.
 */
package ir.melvizo.pline.models.sipUsers;

import ir.melvizo.pline.models.TblSipProfile;
import ir.melvizo.pline.models.TblSipUserGroup;

import jakarta.validation.constraints.NotEmpty;

import lombok.Data;

import org.hibernate.validator.constraints.Range;

@Data
public class BulkEditSipUsers {

    /**
     * Rejects null or an empty string, but a string of spaces still passes, since NotEmpty checks
     * only length.
     */
    @NotEmpty(message = "User Range is empty.")
    private String usersRange;

    private String password               = "";
    private boolean upPassword            = false;

    private String callerIdNumber         = "";
    private boolean upCallerIdNumber      = false;

    private String callerIdName           = "";
    private boolean upCallerIdName        = false;

    private String outboundCallerIdNumber         = "";
    private boolean upOutboundCallerIdNumber      = false;

    private String outboundCallerIdName           = "";
    private boolean upOutboundCallerIdName        = false;

    private TblSipProfile sipProfile             = null;
    private boolean upSipProfile                 = false;

    private TblSipUserGroup sipUserGroup         = null;
    private boolean upSipUserGroup               = false;

    private String acl                = "";
    private boolean upAcl             = false;

    private boolean enable          = true;
    private boolean upEnable        = false;

    private boolean allowCallBack     = true;
    private boolean upAllowCallBack   = false;

    private boolean callWaiting       = false;
    private boolean upCallWaiting     = false;

    private boolean dnd               = false;
    private boolean upDnd             = false;

    /**
     * Boxed so it can stay null when no timeout is given.
     */
    private Integer ringTimeOut       = null;
    private boolean upRingTimeOut     = false;

    private boolean  hideCallerIdInboundCalls   = false;
    /**
     * Unlike the other flags, this pair starts true, so both hide-caller-ID values are flagged
     * unless set false.
     */
    private boolean  upHideCallerIdInboundCalls = true;

    private boolean  hideCallerIdOutboundCalls   = false;
    private boolean  upHideCallerIdOutboundCalls = true;

    /**
     * Bounds are inclusive, so the default 0 and 120 both pass, while 121 fails.
     */
    @Range( min = 0L, max = 120, message = "Call limit time value should be between 0 and 120")
    private int callLimitTime         = 0;
    private boolean upCallLimitTime   = false;
}
