/*
 * Holds text styling read from a TextAppearance style resource and applies it to a TextPaint. The
 * constructor reads size, colors, style, typeface family, font resource, shadow and letter spacing
 * once. The typeface is resolved lazily and cached in the typeface field, and fontLoaded records
 * that loading has finished. When canLoadFontResource allows, the font resource is loaded
 * synchronously; otherwise the paint first gets a fallback typeface and is updated when the f_2.h
 * request reports back through FontCallback.
 */
package app.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextPaint;
import android.util.Log;

import com.google.android.material.R;

import r.f_2;

public class TextAppearance {

    public final String fontFamily;
    public final ColorStateList textColor;
    /**
     * The only read value left non-final, so textSize can be changed after construction.
     */
    public float textSize;

    public final int textStyle;
    public final int fontType;
    private final int fontResId;
    public final boolean hasLetterSpacing;

    public final float letterSpacing;
    public final ColorStateList shadowColor;
    public final float shadowDx;
    public final float shadowDy;
    public final float shadowRadius;

    private boolean fontLoaded = false;
    private Typeface typeface;

    public TextAppearance(Context context, int resourceId) {
        final TypedArray attributes = context.obtainStyledAttributes(resourceId, R.styleable.TextAppearance);
        textSize = attributes.getDimension(R.styleable.TextAppearance_android_textSize, 0);
        textColor = AttributeReader.resolveColorStateList(context, attributes, R.styleable.TextAppearance_android_textColor);
        // The hint and link colors, and textAllCaps below, are read but not stored.
        AttributeReader.resolveColorStateList(context, attributes, R.styleable.TextAppearance_android_textColorHint);
        AttributeReader.resolveColorStateList(context, attributes, R.styleable.TextAppearance_android_textColorLink);
        textStyle = attributes.getInt(R.styleable.TextAppearance_android_textStyle, Typeface.NORMAL);
        // Defaults to 1, which ensureTypeface maps to sans serif.
        fontType = attributes.getInt(R.styleable.TextAppearance_android_typeface, 1);
        // fontFamily takes precedence over android:fontFamily
        final int fontFamilyAttr = AttributeReader.resolveAttrValue(attributes, R.styleable.TextAppearance_fontFamily, R.styleable.TextAppearance_android_fontFamily);
        // The same chosen index supplies both a font resource id and a family string; fontResId is
        // 0 when the value is not a resource reference.
        fontResId = attributes.getResourceId(fontFamilyAttr, 0);
        fontFamily = attributes.getString(fontFamilyAttr);
        attributes.getBoolean(R.styleable.TextAppearance_textAllCaps, false);
        shadowColor =  AttributeReader.resolveColorStateList(context, attributes, R.styleable.TextAppearance_android_shadowColor);
        shadowDx = attributes.getFloat(R.styleable.TextAppearance_android_shadowDx, 0);
        shadowDy = attributes.getFloat(R.styleable.TextAppearance_android_shadowDy, 0);
        shadowRadius = attributes.getFloat(R.styleable.TextAppearance_android_shadowRadius, 0);
        // The first array is recycled before the second obtainStyledAttributes call and is not
        // read after this point.
        attributes.recycle();
        // Letter spacing is read only on API 21 and above, the same level applyTypefaceToPaint
        // requires before calling setLetterSpacing.
        if (Build.VERSION.SDK_INT >= 21) {
            final TypedArray materialAttributes = context.obtainStyledAttributes(resourceId, R.styleable.MaterialTextAppearance);
            final int letterSpacingAttr = R.styleable.MaterialTextAppearance_android_letterSpacing;
            hasLetterSpacing = materialAttributes.hasValue(letterSpacingAttr);
            letterSpacing = materialAttributes.getFloat(letterSpacingAttr, 0);
            materialAttributes.recycle();
        } else {
            hasLetterSpacing = false;
            letterSpacing = 0;
        }
    }

    /**
     * Does nothing once typeface is set. Otherwise it tries the family name first, then maps
     * fontType (1 sans serif, 2 serif, 3 monospace, anything else default) and applies textStyle;
     * fontType 2 with BOLD, for example, gives bold serif.
     */
    private void ensureTypeface() {
        if (typeface == null && fontFamily != null) {
            typeface = Typeface.create(fontFamily, textStyle);
        }
        if (typeface == null) {
            switch (fontType) {
                case 1:
                    typeface = Typeface.SANS_SERIF;
                    break;
                case 2:
                    typeface = Typeface.SERIF;
                    break;
                case 3:
                    typeface = Typeface.MONOSPACE;
                    break;
                default:
                    typeface = Typeface.DEFAULT;
                    break;
            }
            typeface = Typeface.create(typeface, textStyle);
        }
    }

    /**
     * Returns true when FontApiCheck asks for synchronous loading; otherwise it requires a nonzero
     * fontResId and a non-null result from f_2.c for it.
     */
    private boolean canLoadFontResource(Context context) {
        if (FontApiCheck.shouldLoadFontSynchronously()) {
            return true;
        }
        return (fontResId != 0 ? f_2.c(context, fontResId) : null) != null;
    }

    public Typeface getTypeface() {
        ensureTypeface();
        return typeface;
    }

    /**
     * fontLoaded is set whether loading worked or not, so every later call returns the cached
     * typeface. Restricted contexts skip resource loading, and a missing or unsupported font falls
     * through to ensureTypeface.
     */
    public Typeface loadTypefaceFromResource(Context context) {
        if (fontLoaded) {
            return typeface;
        }
        if (!context.isRestricted()) {
            try {
                typeface = f_2.f(context, fontResId);
                if (typeface != null) {
                    typeface = Typeface.create(typeface, textStyle);
                }
            } catch (UnsupportedOperationException | Resources.NotFoundException e) {
                // Falls back to the default typeface below
            } catch (Exception e) {
                Log.d("TextAppearance", "Error loading font " + fontFamily, e);
            }
        }
        ensureTypeface();
        fontLoaded = true;
        return typeface;
    }

    /**
     * The paint gets the fallback typeface at once. The wrapper callback later applies the
     * delivered typeface to the same paint before forwarding, so callback must be non-null.
     */
    public void applyToPaintAsync(Context context, final TextPaint paint, final FontCallback callback) {
        applyTypefaceToPaint(paint, getTypeface());
        fetchFontAsync(context, new FontCallback() {
            @Override
            public void onFontLoaded(Typeface typeface, boolean fontResolved) {
                applyTypefaceToPaint(paint, typeface);
                callback.onFontLoaded(typeface, fontResolved);
            }

            @Override
            public void onFontFailed(int reason) {
                callback.onFontFailed(reason);
            }
        });
    }

    /**
     * Calls back at once with fontResolved true when loading is already settled or fontResId is 0.
     * Otherwise it starts f_2.h, whose d callback reports failure and whose e callback reports the
     * loaded typeface with fontResolved false. Every outcome sets fontLoaded.
     */
    public void fetchFontAsync(Context context, final FontCallback fontCallback) {
        if (canLoadFontResource(context)) {
            loadTypefaceFromResource(context);
        } else {
            ensureTypeface();
        }
        if (fontResId == 0) {
            fontLoaded = true;
        }
        if (fontLoaded) {
            fontCallback.onFontLoaded(typeface, true);
        } else {
            try {
                f_2.h(context, fontResId, new f_2.c_2() {
                    @Override
                    public void d(int reason) {
                        fontLoaded = true;
                        fontCallback.onFontFailed(reason);
                    }

                    @Override
                    public void e(Typeface loadedTypeface) {
                        typeface = Typeface.create(loadedTypeface, textStyle);
                        fontLoaded = true;
                        fontCallback.onFontLoaded(typeface, false);
                    }
                }, null);
            } catch (Resources.NotFoundException e) {
                // Failure codes passed on: 1 when the font resource is not found, -3 for any other
                // exception.
                fontLoaded = true;
                fontCallback.onFontFailed(1);
            } catch (Exception e) {
                Log.d("TextAppearance", "Error loading font " + fontFamily, e);
                fontLoaded = true;
                fontCallback.onFontFailed(-3);
            }
        }
    }

    /**
     * Applies the font first, then the text color for the paint's current drawableState (black
     * when there is no textColor), then the shadow; a null shadowColor gives a transparent shadow.
     */
    public void applyDrawState(Context context, TextPaint textPaint, FontCallback callback) {
        applyFontToPaint(context, textPaint, callback);
        ColorStateList textColor = this.textColor;
        textPaint.setColor(textColor != null ? textColor.getColorForState(textPaint.drawableState,
                textColor.getDefaultColor()) : Color.BLACK);
        float shadowRadius = this.shadowRadius;
        float shadowDx = this.shadowDx;
        float shadowDy = this.shadowDy;
        ColorStateList shadowColor = this.shadowColor;
        textPaint.setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor != null ?
                shadowColor.getColorForState(textPaint.drawableState, shadowColor.getDefaultColor()) :
                Color.TRANSPARENT);
    }

    /**
     * Chooses between a synchronous load applied directly and the async path that may update the
     * paint later through callback.
     */
    public void applyFontToPaint(Context context, TextPaint textPaint, FontCallback callback) {
        if (canLoadFontResource(context)) {
            applyTypefaceToPaint(textPaint, loadTypefaceFromResource(context));
        } else {
            applyToPaintAsync(context, textPaint, callback);
        }
    }

    public void applyTypefaceToPaint(TextPaint textPaint, Typeface typeface) {
        textPaint.setTypeface(typeface);
        // Styles the typeface lacks are simulated: textStyle BOLD_ITALIC (3) on a BOLD (1)
        // typeface leaves mask 2, so there is no fake bold, but italic gets a -0.25 skew.
        int fakeBoldMask = (textStyle & ~typeface.getStyle());
        textPaint.setFakeBoldText((fakeBoldMask & Typeface.BOLD) != 0);
        textPaint.setTextSkewX((fakeBoldMask & Typeface.ITALIC) != 0 ? -0.25f : 0f);
        textPaint.setTextSize(textSize);
        if (Build.VERSION.SDK_INT >= 21 && hasLetterSpacing) {
            textPaint.setLetterSpacing(letterSpacing);
        }
    }

}
