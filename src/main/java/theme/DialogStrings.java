/*
 * One public string constant, shared by name with other classes.
 */
package theme;

/**
 * Log tag of the dialog theme helper.
 */
public final class DialogStrings {
    public static final String TAG = "ThemeHelper";
}
