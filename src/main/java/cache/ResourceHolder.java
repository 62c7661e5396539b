/*
 * Wraps one DeferredAction passed in at construction and kept in a final field.
 */
package cache;

public final class ResourceHolder {
    public final androidx.core.content.res.DeferredAction action;

    public ResourceHolder(androidx.core.content.res.DeferredAction action) {
        this.action = action;
    }
}
