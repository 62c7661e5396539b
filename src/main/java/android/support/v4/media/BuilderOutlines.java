/*
 * Starts a new StringBuilder holding the given text, for callers that then append more.
 */
package android.support.v4.media;

/**
 * The app's own outline (not the support library): a builder started with the given text.
 */
public final class BuilderOutlines {
    private BuilderOutlines() {
    }

    public static StringBuilder builderOf(String str) {
        return new StringBuilder(str);
    }
}
