/*
 * Holds one queue's live snapshot as filled by QueueLiveParser: header counters, hold and talk
 * times, service levels, and a member list that starts empty rather than null.
 */
package ir.melvizo.pline.plineServer.queueManagments;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class QueueLiveInfo {
    private String name;
    private int calls;
    private String strategy;
    private float holdTime;
    private float talkTime;
    private int waiting;
    private int completed;
    private int abandoned;
    private float serviceLevel;
    private float serviceLevel2;
    private List<QueueLiveMember> members = new ArrayList<>();
}
