/*
 * Holds one update entry as public mutable fields; toDelimitedString joins all eleven fields in
 * declaration order with &, writes null fields as the text null and leaves any & inside a value
 * unescaped.
 */
package app.datares;

public final class UpdateRecord {
    public String code;
    public String name;
    public String permission;
    public int version;
    public String path;
    public String bindPackages;
    public int priority;
    public String updateTime;
    public int flags;
    public int status;
    public String url;

    public final String toDelimitedString() {
        return code + "&" + name + "&" + permission + "&" + version + "&" + path + "&" + bindPackages + "&" + priority + "&" + updateTime + "&" + flags + "&" + status + "&" + url;
    }
}
