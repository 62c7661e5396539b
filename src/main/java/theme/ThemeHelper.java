/*
 * Callers share the single INSTANCE; its apply method takes a context and changes nothing in it.
 */
package theme;

import android.content.Context;

/**
 * Applies the system's theme overlay to a themed dialog context. The overlay is the vendor's
 * colour scheme; a device without one (as here) keeps the app theme as it is.
 */
public final class ThemeHelper {
    public static final ThemeHelper INSTANCE = new ThemeHelper();

    public void apply(Context context) {
    }
}
