/*
 * FutureTask carrying an integer priority that Task.attach sets, for use by TaskExecutor's
 * priority queue.
 */
package app.task;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class PriorityFuture<V> extends FutureTask<V> {

    public int priority;

    public PriorityFuture(Callable<V> callable) {
        super(callable);
    }
}
