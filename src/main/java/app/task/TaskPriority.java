/*
 * Defines one priority level; value isn't final, which RulesTest uses to try -1.
 */
package app.task;

/**
 * Priority a Task carries into its PriorityFuture; a higher value leaves the executor's queue
 * first.
 */
public enum TaskPriority {
    DEFAULT(5);

    public int value;

    TaskPriority(int value) {
        this.value = value;
    }
}
