/*
 * Holds the one process-wide HandlerGroup.
 */
package cache;

public abstract class HandlerRegistry {
    /**
     * Created at class load, so every caller gets the same instance.
     */
    public static final HandlerGroup instance = new HandlerGroup();
}
