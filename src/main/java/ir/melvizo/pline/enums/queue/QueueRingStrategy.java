/*
 * Lists queue ring strategies, each with a fixed integer code in mode, numbered 0 through 7 in
 * declaration order.
 */
package ir.melvizo.pline.enums.queue;

public enum QueueRingStrategy {
    RingAll(0),
    LeastRecent(1),
    FewestCalls(2),
    Random(3),
    RoundRobinmemory(4),
    RoundRobinOrdered(5),
    Linear(6),
    WeightingRandom(7);

    public final int mode;


    QueueRingStrategy(int mode) {
        this.mode = mode;
    }

}
