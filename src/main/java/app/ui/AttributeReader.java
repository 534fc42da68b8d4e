/*
 * Static helpers that read values from styled attribute arrays. The color and drawable readers
 * first look up the attribute's resource id through a_2 and return that object when it is
 * non-null. On API 15 and lower they next try a plain color, and finally they fall back to the
 * array's own getter. Other helpers resolve a dimension that may be a theme attribute reference,
 * choose between two attribute indexes, build a TextAppearance from a style reference, and test
 * the configured font scale.
 */
package app.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;

import androidx.appcompat.widget.TintTypedArray;

import d.a_2;

public class AttributeReader {

    /**
     * Returns null when the attribute is absent and no step finds a value, because
     * getColorStateList returns null for an undefined attribute.
     */
    public static ColorStateList resolveColorStateList(Context context, TypedArray attributes, int attr) {
        if (attributes.hasValue(attr)) {
            final int resourceId = attributes.getResourceId(attr, 0);
            if (resourceId != 0) {
                final ColorStateList cachedColorStateList = a_2.c(context, resourceId);
                if (cachedColorStateList != null) {
                    return cachedColorStateList;
                }
            }
        }
        // Up to API 15 a plain color value is read directly
        if (Build.VERSION.SDK_INT <= 15) {
            // -1 stands for "no color", so an attribute that really is 0xFFFFFFFF (opaque white,
            // which is -1 as an int) skips this branch and is read by getColorStateList instead.
            int color = attributes.getColor(attr, -1);
            if (color != -1) {
                return ColorStateList.valueOf(color);
            }
        }
        return attributes.getColorStateList(attr);
    }

    /**
     * Same three steps as resolveColorStateList, applied to AppCompat's TintTypedArray.
     */
    public static ColorStateList resolveColorStateListCompat(Context context, TintTypedArray attributes, int attr) {
        if (attributes.hasValue(attr)) {
            final int resourceId = attributes.getResourceId(attr, 0);
            if (resourceId != 0) {
                final ColorStateList cached = a_2.c(context, resourceId);
                if (cached != null) {
                    return cached;
                }
            }
        }
        if (Build.VERSION.SDK_INT <= 15) {
            int color = attributes.getColor(attr, -1);
            if (color != -1) {
                return ColorStateList.valueOf(color);
            }
        }
        return attributes.getColorStateList(attr);
    }

    /**
     * fallbackAttr is used as the default pixel size when the value is missing; it is not looked
     * up as an attribute.
     */
    public static int resolveDimensionPixelSize(Context context, TypedArray attrs, int dimensionAttr,
                                          int fallbackAttr) {
        final TypedValue value = new TypedValue();
        // TYPE_ATTRIBUTE marks a ?attr reference, and value.data holds the referenced attribute
        // id, so the size comes from whatever dimension the current theme gives that attribute.
        if (attrs.getValue(dimensionAttr, value) && value.type == TypedValue.TYPE_ATTRIBUTE) {
            // A theme attribute reference is resolved against the current theme
            final TypedArray a = context.getTheme().obtainStyledAttributes(new int[]{value.data});
            final int result = a.getDimensionPixelSize(0, fallbackAttr);
            // The result is read before recycling, because a recycled TypedArray must not be used
            // again.
            a.recycle();
            return result;
        }
        return attrs.getDimensionPixelSize(dimensionAttr, fallbackAttr);
    }

    public static Drawable resolveDrawable(Context context, TypedArray typedValue, int attr) {
        if (typedValue.hasValue(attr)) {
            final int resourceId = typedValue.getResourceId(attr, 0);
            if (resourceId != 0) {
                final Drawable cached = a_2.d(context, resourceId);
                if (cached != null) {
                    return cached;
                }
            }
        }
        return typedValue.getDrawable(attr);
    }

    /**
     * Returns an index for the caller to read, not the attribute's value.
     */
    static int resolveAttrValue(TypedArray arr, int preferredIdx, int fallbackIdx) {
        // Prefer the first index when it has a value, otherwise fall back
        if (arr.hasValue(preferredIdx)) {
            return preferredIdx;
        }
        return fallbackIdx;
    }

    /**
     * Returns null when the attribute is absent or is not a resource reference; otherwise each
     * call builds a new TextAppearance.
     */
    public static TextAppearance createTextAppearance(Context context, TypedArray arr, int idx) {
        if (arr.hasValue(idx)) {
            final int resourceId = arr.getResourceId(idx, 0);
            if (resourceId != 0) {
                return new TextAppearance(context, resourceId);
            }
        }
        return null;
    }

    public static boolean isFontScaleLarge(Context context) {
        // fontScale 1.3 counts as large but not extra large; 2.0 counts as both.
        return context.getResources().getConfiguration().fontScale >= 1.3f;
    }

    public static boolean isFontScaleExtraLarge(Context context) {
        return (context.getResources().getConfiguration().fontScale >= 2f);
    }
}
