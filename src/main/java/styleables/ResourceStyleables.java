/*
 * Holds a single attribute array; an index into the styled result is a position in this array.
 */
package styleables;

/**
 * Attribute tables read with obtainStyledAttributes (sorted, as the platform needs).
 * checkBoxAttrs: index 0 the checked state, index 1 the check mark drawable.
 */
public final class ResourceStyleables {
    public static final int[] checkBoxAttrs = {android.R.attr.checked, android.R.attr.button};
}
