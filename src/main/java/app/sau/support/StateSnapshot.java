/*
 * Mutable pair of payload and timestamp; both fields are public and unchecked.
 */
package app.sau.support;

/**
 * A value together with the time it was taken (StateHolder keeps the shared empty one).
 */
public final class StateSnapshot {
    public Object payload;
    public long timestamp;
}
