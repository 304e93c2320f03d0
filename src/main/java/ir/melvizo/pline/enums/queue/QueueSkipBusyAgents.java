/*
 * Lists queue skip-busy-agent choices, each with a fixed integer code in mode.
 */
package ir.melvizo.pline.enums.queue;

public enum QueueSkipBusyAgents {
    No(0),
    Yes(1),
    YesRinginuseNo(2),
    QueueCallsOnlyRinginuseNo(3);

    public final int mode;


    QueueSkipBusyAgents(int mode) {
        this.mode = mode;
    }

}
