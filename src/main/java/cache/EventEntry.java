/*
 * Identifies an event by three final keys and counts it in the mutable count, which starts at 0.
 */
package cache;

/**
 * One kind of counted statistics event (app id, log tag, event id) and how often it happened
 * since the last flush.
 */
public final class EventEntry {
    public final String appId;
    public final String logTag;
    public final String eventId;
    public int count;

    public EventEntry(String appId, String logTag, String eventId) {
        this.appId = appId;
        this.logTag = logTag;
        this.eventId = eventId;
    }
}
