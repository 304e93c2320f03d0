/*
 * Carries one channel's media statistics: identifiers, uptime and codec stay text, while packet
 * counts, losses, jitter and rtt are numbers.
 */
package ir.melvizo.pline.plineServer.tools.SystemInformation;

import lombok.Data;

@Data
public class ChannelInformation {
    private String bridgeId;
    private String channelId;
    private String upTime;
    private String codec;
    private int receiveCount;
    private int receiveLost;
    private double receiveLostPct;
    private double receiveJitter;
    private int transmitCount;
    private int transmitLost;
    private double transmitLostPct;
    private double transmitJitter;
    private double rtt;
}
