package android.support.v4.media;

/**
 * The app's own outline (not the support library): a builder started with the given text.
 */
public final class k_2 {
    private k_2() {
    }

    public static StringBuilder a(String str) {
        return new StringBuilder(str);
    }
}
