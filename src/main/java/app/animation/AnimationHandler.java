package app.animation;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Choreographer;

import java.util.ArrayList;

import androidx.collection.SimpleArrayMap;

/**
 * Dispatches frame ticks on the thread that owns the instance. The frame timer binds to that
 * thread's Choreographer or Looper, so the thread needs a Looper.
 */
class AnimationHandler {

    private final SimpleArrayMap<AnimationCallback,Long> callbackDelays = new SimpleArrayMap<>();
    /**
     * Removed callbacks leave a null slot instead of being taken out. This keeps indices stable
     * while doCallbacks iterates, even if a callback removes itself during doAnimationFrame.
     */
    final ArrayList<AnimationCallback> callbacks = new ArrayList<>();
    private final FrameTicker ticker = new FrameTicker();

	private FrameTimer frameTimer;

    public static final ThreadLocal<AnimationHandler> threadInstance = new ThreadLocal<>();

    long lastFrameTime = 0;

    private boolean needsCleanup = false;


    /**
     * Removes the callbacks that were unregistered (set to null) since the last cleanup.
     */
    private void removeNullCallbacks() {
        // Removing from the back means each removal shifts only slots that have already been
        // checked.
        if (needsCleanup) {
            // Cleanup by iterating from end to front.
            for (int i = callbacks.size() - 1; i >= 0; --i) {
                if (callbacks.get(i) == null) {
                    callbacks.remove(i);
                }
            }
            needsCleanup = false;
        }
    }


    /**
     * There is one instance per thread. No locking is needed because each thread sees only its
     * own.
     */
    public static AnimationHandler getInstance() {
        if (threadInstance.get() == null) {
            threadInstance.set(new AnimationHandler());
        }
        return threadInstance.get();
    }

    /**
     * Computes whether a callback should receive an animation frame based
     * on any start delay that it might have. If there is no start delay, or
     * if it has already passed, true is returned and the delay entry is removed.
     * Otherwise, false is returned.
     *
     * @param animation The callback to check.
     * @param currentTime The current uptime, used to calculate whether
     * the callback has exceeded its start delay.
     * @return boolean True if the callback's start delay has been satisfied.
     */
    private boolean isDue(AnimationCallback animation, long currentTime) {
        // The stored value is an absolute uptime at which the callback may start, not the delay.
        Long startTime = callbackDelays.get(animation);
        if (startTime == null) {
            return true; // no delay requested
        }

        // The comparison is strict, so a start time equal to currentTime waits one more frame.
        if (startTime < currentTime) {
            callbackDelays.remove(animation);
            return true;
        }
        return false;
    }

    /**
     * Registers an animation to receive animation events.
     */
    public void addCallback(AnimationCallback callback, long delay) {
        // An empty list means no frame is pending, because tick stops rescheduling once the list
        // drains. While the list is non-empty, a frame is already queued.
        if (callbacks.size() == 0) {
            getFrameTimer().schedule();
        }
        // A duplicate add still updates the delay. With delay 100 at uptime 5000, the callback
        // starts after 5100. A delay of 0 or less keeps any earlier start time.
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }

        if (delay > 0) {
            callbackDelays.put(callback, SystemClock.uptimeMillis() + delay);
        }
    }

    void doCallbacks(final long frameTime) {

        final long currentTime = SystemClock.uptimeMillis();

        // Size is reread on each pass, so callbacks added during a frame run in the same pass.
        for (int i = 0; i < callbacks.size(); i++) {
            final AnimationCallback callback = callbacks.get(i);
            if (callback == null) {
                continue;
            }
            if (isDue(callback, currentTime)) {
                callback.doAnimationFrame(frameTime);
            }
        }

        // Cleanup waits until after the loop so that removals made during callbacks don't shift
        // indices mid-iteration.
        removeNullCallbacks();
    }

    /**
     * Unregisters a callback. Its slot is cleared and removed lazily.
     */
    public void removeCallback(AnimationCallback callback) {
        // Dropping the delay entry makes a later re-add start without an old start time.
        callbackDelays.remove(callback);
        int index = callbacks.indexOf(callback);
        if (index >= 0) {
            callbacks.set(index, null);
            needsCleanup = true;
        }
    }

    class FrameTicker {
        void tick() {
            AnimationHandler handler = AnimationHandler.this;
            // Every callback in a frame gets the same uptime. Choreographer's frameTimeNanos is
            // not used.
            handler.lastFrameTime = SystemClock.uptimeMillis();
            handler.doCallbacks(handler.lastFrameTime);
            // Done with this frame.  Schedule next frame if necessary.
            if (handler.callbacks.size() > 0) {
                handler.getFrameTimer().schedule();
            }
        }
    }

    /**
     * Returns the frame timer, creating it on first use.
     */
    FrameTimer getFrameTimer() {
        if (frameTimer == null) {
            if (Build.VERSION.SDK_INT >= 16) {
                frameTimer = new ChoreographerFrameTimer(ticker);
            } else {
                frameTimer = new HandlerFrameTimer(ticker);
            }
        }
        return frameTimer;
    }

    /**
     * The intermediary class to schedule the next tick of the animation.
     * {@link ChoreographerFrameTimer} is used on API 16 and above, which uses
     * {@link Choreographer}; {@link HandlerFrameTimer} is used below that and posts
     * to a {@link Handler} of the current looper.
     */
    static abstract class FrameTimer {
        final FrameTicker ticker;

        FrameTimer(FrameTicker ticker) {
            this.ticker = ticker;
        }
        abstract void schedule();
    }

    /**
     * A timer class using {@link Choreographer} framework to coordinate frame ticks.
     */
    private static class ChoreographerFrameTimer extends FrameTimer {
        /**
         * getInstance returns the calling thread's Choreographer, so this timer must be created on
         * the animating thread.
         */
        private final Choreographer choreographer = Choreographer.getInstance();

        private final Choreographer.FrameCallback frameCallback =
                new Choreographer.FrameCallback() {
                    @Override
                    public void doFrame(long frameTimeNanos) {
                        ticker.tick();
                    }
                };

        ChoreographerFrameTimer(FrameTicker ticker) {
            super(ticker);
        }

        // Used for Android 4.1+.
        @Override
        void schedule() {
            choreographer.postFrameCallback(frameCallback);
        }
    }

    /**
     * A timer class relying on a {@link Handler} to coordinate frame ticks.
     */
    private static class HandlerFrameTimer extends FrameTimer {
        private final Handler handler;
        private final Runnable frameRunnable;
        /**
         * At -1, the gap to the first schedule is large, so the first post has no delay.
         */
        long lastRunTime = -1;

        HandlerFrameTimer(FrameTicker ticker) {
            super(ticker);
            frameRunnable = new Runnable() {
                @Override
                public void run() {
                    lastRunTime = SystemClock.uptimeMillis();
                    HandlerFrameTimer.this.ticker.tick();
                }
            };
            handler = new Handler(Looper.myLooper());
        }

        // Used below Android 4.1; ticks at most every 10 ms.
        @Override
        void schedule() {
            long timeSinceLastRun = SystemClock.uptimeMillis() - lastRunTime;
            // If the last run was 4 ms ago, the delay is 6 ms. If it was 15 ms ago, the delay is
            // 0.
            long delay = Math.max(10 - timeSinceLastRun, 0);
            handler.postDelayed(frameRunnable, delay);
        }
    }

    /**
     * Callbacks that listens to animation frame events. The time unit is millisecond
     * ({@link SystemClock#uptimeMillis()}).
     */
    interface AnimationCallback {
        boolean doAnimationFrame(long frameTime);
    }
}
