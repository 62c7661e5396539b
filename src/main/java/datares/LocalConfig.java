/*
 * Mutable holder of an applied resource's local settings, with filePath pointing back to the file
 * they were read from.
 */
package datares;

/** The parsed config/<code>/local_config.xml of an applied resource; empty fields when absent. */
public class LocalConfig {
    public String businessCode;
    public int version;
    public String path;
    public String perm;
    public String bindPkgs;
    public String updateTime;
    /** The local_config.xml file this was read from. */
    public String filePath;
}
