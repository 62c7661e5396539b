/*
 * Holds one business name with its version number, taken from a "bizs" entry.
 */
package app.upgrade;

public final class BizVersion {
    public String bizName;
    public int version;
}
