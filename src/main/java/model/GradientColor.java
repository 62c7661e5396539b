/*
 * Gradient built from parallel position and colour arrays. copyWithPositions resamples it at new
 * stops by calling colorAt for each stop, which finds the segment around the position and blends
 * its two end colours with ValueAnimation.blendColor.
 */
package model;

import app.animation.KeyframeValue;
import app.animation3.ValueAnimation;

/**
 * A gradient: stop positions (0 to 1, ascending) and the colour at each stop.
 */
public class GradientColor implements KeyframeValue {
    public final float[] positions;
    public final int[] colors;

    public GradientColor(float[] positions, int[] colors) {
        this.positions = positions;
        this.colors = colors;
    }

    /** The same gradient given at other stop positions: each colour is read off this gradient. */
    public GradientColor copyWithPositions(float[] newPositions) {
        int[] newColors = new int[newPositions.length];
        for (int i = 0; i < newPositions.length; i++) {
            newColors[i] = colorAt(newPositions[i]);
        }
        return new GradientColor(newPositions, newColors);
    }

    private int colorAt(float position) {
        // With no colours the result is 0, which is transparent black in ARGB.
        if (colors.length == 0) {
            return 0;
        }
        // A position before the first stop takes the first colour; a position past the last stop
        // falls through to the last colour.
        if (position <= positions[0]) {
            return colors[0];
        }
        for (int i = 1; i < positions.length; i++) {
            if (position <= positions[i]) {
                float span = positions[i] - positions[i - 1];
                // The fraction is linear within the segment, e.g. stops 0.2 and 0.6 with position
                // 0.5 give 0.3 / 0.4 = 0.75. A zero-width segment uses fraction 1, its upper end.
                float fraction = span <= 0 ? 1.0f : (position - positions[i - 1]) / span;
                return ValueAnimation.blendColor(colors[i - 1], colors[i], fraction);
            }
        }
        return colors[colors.length - 1];
    }
}
