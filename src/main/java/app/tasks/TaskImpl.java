/*
 * Holds the outcome of a task that can be completed only once, with either a result or an
 * exception. Each completion call flips the complete flag under the lock and stores its value. It
 * then dispatches listeners after releasing the lock.
 */
package app.tasks;

import javax.annotation.concurrent.GuardedBy;

import androidx.core.util.Preconditions;

final class TaskImpl<TResult> extends Task<TResult> {

    @GuardedBy("lock")
    private boolean complete;
    private final Object lock = new Object();
    private final ListenerQueue<TResult> listenerQueue = new ListenerQueue<>();
    @GuardedBy("lock")
    private TResult result;
    @GuardedBy("lock")
    private Exception exception;

    /**
     * Throws IllegalStateException when a value was already set; callers hold the lock, so this
     * check and the write that follows act as one step.
     */
    @GuardedBy("lock")
    private final void checkNotComplete() {
        Preconditions.checkState(!this.complete, "Task is already complete");
    }

    public final void setException(Exception exception) {
        Preconditions.checkNotNull(exception, "Exception must not be null");
        synchronized (this.lock) {
            checkNotComplete();
            this.complete = true;
            this.exception = exception;
        }
        // Dispatching outside the lock keeps listeners from running while the lock is held.
        this.listenerQueue.dispatch(this);
    }

    public final void setResult(TResult tResult) {
        synchronized (this.lock) {
            checkNotComplete();
            this.complete = true;
            this.result = tResult;
        }
        this.listenerQueue.dispatch(this);
    }

    public final boolean trySetException(Exception exception) {
        Preconditions.checkNotNull(exception, "Exception must not be null");
        synchronized (this.lock) {
            // A second completion is reported by returning false instead of throwing, and the
            // stored value stays unchanged.
            if (this.complete) {
                return false;
            }
            this.complete = true;
            this.exception = exception;
        }
        this.listenerQueue.dispatch(this);
        return true;
    }

    public final boolean trySetResult(TResult tResult) {
        synchronized (this.lock) {
            if (this.complete) {
                return false;
            }
            this.complete = true;
            this.result = tResult;
        }
        this.listenerQueue.dispatch(this);
        return true;
    }
}
