/*
 * Plain data holder for one update entry, with no behaviour.
 */
package app.datares;

public final class UpdateConfig {
    public String url;
    public String name;
    public String md5;
    public int versionCode;
    public int size;
    public int status;
}
