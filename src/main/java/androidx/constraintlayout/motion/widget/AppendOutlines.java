/*
 * Appends two strings to the caller's StringBuilder and returns the whole text; the builder keeps
 * the appended text.
 */
package androidx.constraintlayout.motion.widget;

/**
 * The app's own outline (not constraintlayout): appends two strings and returns the text.
 */
public final class AppendOutlines {
    private AppendOutlines() {
    }

    public static String appendToString(StringBuilder sb, String str, String str2) {
        sb.append(str);
        sb.append(str2);
        return sb.toString();
    }
}
