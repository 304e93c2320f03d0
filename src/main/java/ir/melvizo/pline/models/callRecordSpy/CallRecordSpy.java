/*
 * Plain Lombok data holder, not a persistent entity, carrying recording settings for a range of
 * SIP users. There is a mode for each of four call kinds (local and external, out and in) and
 * flags for listening, help and conference, each paired with its own chk boolean. Everything
 * defaults to Disable or false.
 */
package ir.melvizo.pline.models.callRecordSpy;

import ir.melvizo.pline.enums.CallRecordMode;

import lombok.Data;

@Data
public class CallRecordSpy {
    private String sipUsersRange;
    private CallRecordMode localOut = CallRecordMode.Disable;
    private boolean chkLocalOut = false;
    private CallRecordMode localIn = CallRecordMode.Disable;
    private boolean chkLocalIn = false;
    private CallRecordMode externalOut = CallRecordMode.Disable;
    private boolean chkExternalOut = false;
    private CallRecordMode externalIn = CallRecordMode.Disable;
    private boolean chkExternalIn = false;
    private boolean listeningMode = false;
    private boolean chkListeningMode = false;
    private boolean helpMode = false;
    private boolean chkHelpMode = false;
    private boolean conferenceMode = false;
    private boolean chkConferenceMode = false;

}
