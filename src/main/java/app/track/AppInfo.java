package app.track;

/**
 * Mutable holder of one package's name, version name and label.
 */
public final class AppInfo {
    /**
     * Returned when package lookup fails. TrackContext compares against this exact instance, since
     * AppInfo does not override equals.
     */
    public static final AppInfo EMPTY = new AppInfo();

    static {
        EMPTY.packageName = "";
        EMPTY.versionName = "";
        EMPTY.appLabel = "";
    }

    /**
     * The name of this application package.
     */
    public String packageName;
    /**
     * The version name of this application, as specified by the
     * {@code <manifest>}
     * tag's {@code versionName} attribute.
     */
    public String versionName;

    public String appLabel;
}
