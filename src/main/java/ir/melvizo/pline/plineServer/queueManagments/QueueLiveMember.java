/*
 * Holds one queue member's parsed state; QueueLiveParser sets every field and uses -1 for
 * lastCallSecondsAgo when no last call is reported.
 */
package ir.melvizo.pline.plineServer.queueManagments;

import lombok.Data;

@Data
public class QueueLiveMember {
    private String extension;
    private String technology;
    private String status;
    private boolean paused;
    private int callsTaken;
    private int lastCallSecondsAgo;
    private int loginSecondsAgo;
    private boolean dynamic = false;
}
