/*
 * Reads the density from the system resources, so the result is the device default rather than a
 * per-context override.
 */
package display;

import android.content.res.Resources;

/**
 * Display helpers for the animation parsers in OpexHelper.
 */
public final class DisplayUtils {

    private DisplayUtils() {
    }

    /** Pixels per dp of the device's display. */
    public static float dpScale() {
        return Resources.getSystem().getDisplayMetrics().density;
    }
}
