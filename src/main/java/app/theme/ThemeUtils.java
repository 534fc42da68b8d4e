/*
 * Derives colors from theme attributes, view resources and alpha arithmetic. Resolution goes
 * through ThemeResolver and combining through ColorMath, and blendViewColors chains both: it
 * resolves two view colors, scales the foreground alpha by a ratio, then composites.
 */
package app.theme;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;

import app.ui.ThemeResolver;

import colors.ColorMath;

public class ThemeUtils {

    /**
     * Scales the color's existing alpha by alpha/255 instead of replacing it; e.g. alpha 200 with
     * 128 gives 200*128/255 = 100 after integer division.
     */
    public static int withAlpha(int color, int alpha) {
        return ColorMath.setAlpha(color, (Color.alpha(color) * alpha) / 255);
    }

    public static int resolveThemeAttr(Context context, int attrId, int fallbackColor) {
        TypedValue value = ThemeResolver.resolveAttribute(context, attrId);
        // A null resolution yields fallbackColor; otherwise the raw data field is returned.
        return value != null ? value.data : fallbackColor;
    }

    public static int resolveIdentifier(Context context, int def, String type) {
        return ThemeResolver.resolveData(context, def, type);
    }

    public static int resolveColor(View view, int resId) {
        return ThemeResolver.resolveViewData(view, resId);
    }

    public static int resolveViewThemeAttr(View view, int resId, int defaultColor) {
        return resolveThemeAttr(view.getContext(), resId, defaultColor);
    }

    public static int blendColors(int source, int target) {
        // Arguments reach ColorMath.composite in swapped order, target first; blendColorsWithRatio
        // passes the background as source.
        return ColorMath.composite(target, source);
    }

    public static int blendColorsWithRatio(int backgroundColor, int foregroundColor, float blendRatio) {
        // The ratio scales the foreground's own alpha with rounding, so alpha 255 at 0.5 becomes
        // 128.
        int c = ColorMath.setAlpha(foregroundColor, Math.round(Color.alpha(foregroundColor) * blendRatio));
        return blendColors(backgroundColor, c);
    }

    public static int blendViewColors(View view, int backgroundResId, int foregroundResId, float blendRatio) {
        return blendColorsWithRatio(resolveColor(view, backgroundResId), resolveColor(view, foregroundResId), blendRatio);
    }
}
