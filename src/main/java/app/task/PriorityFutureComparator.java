/*
 * Casts both elements to PriorityFuture, so any other Runnable placed in the queue throws
 * ClassCastException.
 */
package app.task;

import java.util.Comparator;

/**
 * Orders TaskExecutor's queue, whose elements are PriorityFutures: the higher priority comes out
 * first.
 */
public class PriorityFutureComparator implements Comparator<Runnable> {

    @Override
    public int compare(Runnable first, Runnable second) {
        // The arguments are swapped to give descending order.
        return Integer.compare(((PriorityFuture) second).priority, ((PriorityFuture) first).priority);
    }
}
