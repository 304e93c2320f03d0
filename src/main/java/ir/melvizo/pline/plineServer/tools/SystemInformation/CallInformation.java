/*
 * Carries one call's details, all as text, with accessors, equals, hashCode and toString generated
 * by Lombok's @Data.
 */
package ir.melvizo.pline.plineServer.tools.SystemInformation;

import lombok.Data;

@Data
public class CallInformation {
    private String channel;
    private String context;
    private String extension;
    private String priority;
    private String state;
    private String application;
    private String data;
    private String callerID;
    private String channelState;
    /**
     * A String, so no parsing or unit is applied here.
     */
    private String duration;
    private String accountCode;
    private String peerAccount;
    private String bridgeID;
    private String uniqueId;
}
