package app.sau.binder;

/**
 * Mutable record whose fields start as false, null or zero.
 */
public final class UpdateRecord {
    public boolean enabled;
    public String packageName;
    public int status;
    public String configUrl;
    public String versionName;
    public String filePath;
    public String checksum;
}
