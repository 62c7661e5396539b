package app.animation;

/**
 * Supported cache file formats for downloaded animation sources.
 */
public enum CacheFileFormat {
    JSON(".json"),
    ZIP(".zip");

    public final String extension;

    CacheFileFormat(String str) {
        this.extension = str;
    }

    /**
     * Returns the extension, for example ".zip", so a format can be appended directly to a file
     * name.
     */
    @Override
    public final String toString() {
        return this.extension;
    }
}
