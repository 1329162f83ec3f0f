/*
 * Shared thread pool for Task objects. getInstance lazily builds one executor that takes queued
 * futures from a PriorityBlockingQueue, and execute submits a task's prebuilt future instead of
 * the task itself.
 */
package app.task;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class TaskExecutor {

    /**
     * Twice the processor count, used as both core and maximum size, so 4 cores give 8 threads.
     * Because the queue is unbounded, the pool never grows past the core size.
     */
    public static final int poolSize = Runtime.getRuntime().availableProcessors() * 2;

    public ExecutorService executor;
    public static volatile TaskExecutor instance;

    public static TaskExecutor getInstance() {
        if (instance == null) {
            synchronized (TaskExecutor.class) {
                if (instance == null) {
                    instance = new TaskExecutor();
                }
            }
        }
        return instance;
    }

    public TaskExecutor() {
        createPool(poolSize);
    }

    public void execute(Task task) {
        // After shutdown the task is dropped without notice, and its future never completes.
        if (!executor.isShutdown()) {
            executor.execute(task.future);
        }
    }

    @Override
    public void finalize() throws Throwable {
        if (executor != null && !executor.isShutdown()) {
            executor.shutdownNow();
        }
        super.finalize();
    }

    public final void createPool(int poolSize) {
        // 10 is only the initial capacity, and the queue grows as tasks arrive.
        PriorityBlockingQueue priorityQueue = new PriorityBlockingQueue<>(10, new PriorityFutureComparator());
        executor = new ThreadPoolExecutor(poolSize, poolSize, 1, TimeUnit.SECONDS, priorityQueue);
    }

}
