/*
 * Producer side of a task: it owns one TaskImpl and forwards each set or try-set call to it, which
 * completes the task and runs its listeners.
 */
package app.tasks;

public class TaskCompletionSource<TResult> {
    private final TaskImpl<TResult> task = new TaskImpl<>();

    public void setException(Exception exception) {
        this.task.setException(exception);
    }

    public void setResult(TResult tResult) {
        this.task.setResult(tResult);
    }

    public boolean trySetException(Exception exception) {
        return this.task.trySetException(exception);
    }

    public boolean trySetResult(TResult tResult) {
        return this.task.trySetResult(tResult);
    }
}
