/*
 * Runs queued completion listeners for a task one at a time, and lets only one thread drain the
 * queue at once.
 */
package app.tasks;

import java.util.Queue;

import javax.annotation.concurrent.GuardedBy;

final class ListenerQueue<TResult> {
    @GuardedBy("lock")
    private boolean dispatching;
    private final Object lock = new Object();
    @GuardedBy("lock")
    private Queue<OnCompleteListener<TResult>> listeners;

    public final void dispatch(Task<TResult> task) {
        synchronized (this.lock) {
            // Without a queue there is nothing to run.
            if (this.listeners == null) {
                return;
            }
            // A drain already in progress, on another thread or further up this thread's stack,
            // will poll any newly queued listener, so this call can simply leave.
            if (this.dispatching) {
                return;
            }
            this.dispatching = true;
        }
        // Listeners are called outside the lock; only the queue access is synchronized.
        while (true) {
            OnCompleteListener<TResult> onCompleteListener;
            synchronized (this.lock) {
                onCompleteListener = this.listeners.poll();
                if (onCompleteListener == null) {
                    this.dispatching = false;
                    return;
                }
            }
            onCompleteListener.onComplete(task);
        }
    }
}
