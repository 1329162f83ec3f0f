/*
 * Base class for background jobs. The constructor wraps the task in a PriorityFuture with the
 * given priority, and TaskExecutor runs that future. The future then invokes call, which names the
 * thread after the subclass and task id before running doWork.
 */
package app.task;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public abstract class Task implements Callable{

    public long taskId;
    public FutureTask future;

    public Task(long taskId, TaskPriority priority) {
        this.taskId = taskId;
        attach(this, priority);
    }

    @Override
    public Object call() {
        if (future != null) {
            // For example, a NotificationTask runs on a thread named NotificationTask<1>.
            Thread.currentThread().setName(Task.this.getClass().getSimpleName() + "<" + taskId + ">");
            return doWork();
        } else {
            throw new IllegalStateException("priorityFutureTask is null.");
        }
    }

    abstract public Object doWork();

    public final void attach(Callable task, TaskPriority priority) {
        PriorityFuture priorityFuture = new PriorityFuture<>(task);
        future = priorityFuture;

        int value = priority.value;
        // Zero is accepted. A negative priority value makes the subclass constructor throw.
        if (value >= 0) {
            priorityFuture.priority = value;
        } else {
            throw new IllegalArgumentException("priority argument is negative.");
        }
    }
}
