/*
 * Shared animation interpolators and linear interpolation helpers. Each interpolator field is a
 * single static instance reused by all callers.
 */
package motion.easing;

import android.animation.TimeInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.OvershootInterpolator;

public class Interpolators {

    public static final TimeInterpolator linearInterpolator = new LinearInterpolator();
    public static final TimeInterpolator accelerateInterpolator = new AccelerateInterpolator();
    public static final TimeInterpolator anticipateInterpolator = new AnticipateInterpolator();
    public static final TimeInterpolator overshootInterpolator = new OvershootInterpolator();
    public static final TimeInterpolator decelerateInterpolator = new DecelerateInterpolator();

    /**
     * Returns a at t = 0 and b at t = 1. A t outside 0 to 1 extrapolates, so lerp(0, 10, 1.5)
     * gives 15.
     */
    public static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

    // Maps value from [rangeStart, rangeEnd] onto [start, end], holding the end values outside the range.
    public static float lerpInRange(float start, float end, float rangeStart, float rangeEnd, float value) {
        if (value < rangeStart) {
            return start;
        } else if (value > rangeEnd) {
            return end;
        } else {
            // For start 0, end 100 and range 10 to 20, value 15 gives t = 0.5 and so 50.
            float t = (value - rangeStart) / (rangeEnd - rangeStart);
            return lerp(start, end, t);
        }
    }

    public static int lerpInt(int minValue, int maxValue, float t) {
        // Only the offset is rounded, half up: lerpInt(0, 10, 0.25) gives 0 + round(2.5) = 3.
        return minValue + Math.round(t * (maxValue - minValue));
    }

}
