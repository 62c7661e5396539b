/*
 * Adjusts text rendering. applyBold either fakes bold or switches to a medium typeface, depending
 * on the OS version code. applyScaledTextSize recomputes a TextView's pixel size through
 * roundScaledSize, which removes the current font scale and applies a capped step chosen by level.
 */
package app.textscale;

import android.content.res.Configuration;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.widget.TextView;

import app.opex.common.OpexHelper;

public abstract class TextSizeHelper {
    /**
     * Index 0 is never read by roundScaledSize; levels 2 to 5 use indexes 1 to 4.
     */
    public static final float[] fontScaleSteps = {0.9f, 1.0f, 1.15f, 1.35f, 1.6f};

    public static void applyBold(TextPaint textPaint) {
        if (textPaint != null) {
            // A null paint is ignored, and OS version codes below 12 get fake bold instead of the
            // medium typeface.
            if (OpexHelper.getOsVersionCode() < 12) {
                textPaint.setFakeBoldText(true);
            } else {
                textPaint.setTypeface(Typeface.create("sans-serif-medium", 0));
            }
        }
    }

    public static void applyScaledTextSize(TextView textView, int i) {
        // getTextSize is in pixels, and it is written back with unit 0, which is the pixel unit.
        float textSize = textView.getTextSize();
        Configuration configuration = textView.getResources().getConfiguration();
        textView.getResources().getDisplayMetrics();
        float fontScale = configuration.fontScale;
        int densityDpi = configuration.densityDpi;

        // These densities and very small screens ignore the user's font scale.
        textView.setTextSize(0, roundScaledSize(textSize,
                (densityDpi == 300 || densityDpi == 296 || configuration.smallestScreenWidthDp <= 210) ? 1f : fontScale,
                i));
    }

    /**
     * Levels below 2 return baseSize unchanged, and levels above 5 are treated as 5.
     */
    public static float roundScaledSize(float baseSize, float scale, int level) {
        if (level < 2) {
            return baseSize;
        }
        if (level > 5) {
            level = 5;
        }

        // Divides out the current scale to recover a whole-number base size, for example 31.05 px
        // at scale 1.15 rounds to 27.
        final float scaled = Math.round(baseSize / scale) * 1.0f;

        // For level 2, scales below 1.15 use 1.0 and all others use 1.15, so 27 at scale 1.35
        // becomes 31.05.
        if (level == 2) {
            return scaled * ((scale < fontScaleSteps[2]) ? fontScaleSteps[1] : fontScaleSteps[2]);
        }

        // For level 3, scales below 1.15 give 1.0, scales below 1.6 give 1.15, and larger scales
        // give 1.35.
        if (level == 3) {
            if (scale < fontScaleSteps[2]) {
                return scaled * fontScaleSteps[1];
            }
            if (scale < fontScaleSteps[4]) {
                return scaled * fontScaleSteps[2];
            }
            return scaled * fontScaleSteps[3];
        }

        // For levels 4 and 5, the scale is capped at 1.35 or 1.6; for example, level 4 at scale
        // 1.6 multiplies by 1.35, while scale 1.15 is kept as it is.
        if (scale > fontScaleSteps[level - 1]) {
            return scaled * fontScaleSteps[level - 1];
        }
        return scaled * scale;
    }
}
