package androidx.constraintlayout.motion.widget;

/**
 * The app's own outline (not constraintlayout): appends two strings and returns the text.
 */
public final class a_2 {
    private a_2() {
    }

    public static String a(StringBuilder sb, String str, String str2) {
        sb.append(str);
        sb.append(str2);
        return sb.toString();
    }
}
