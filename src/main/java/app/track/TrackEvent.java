/*
 * Collects an event's fields into properties: addField is the single write path, and setEventCode
 * and setParams store under fixed keys, so a repeated call replaces the earlier value.
 */
package app.track;

import android.content.Context;
import android.util.ArrayMap;

import org.json.JSONObject;

import java.util.Map;

/**
 * One statistics event. Everything that goes to the statistics provider is in properties; the
 * other fields describe the event for the app's own counting.
 */
public class TrackEvent {
    public final Context context;
    public String category;
    public String action;
    public String label;
    public String logTag;
    public String eventId;
    /**
     * ArrayMap keeps one value per key; putting an existing key overwrites it.
     */
    public final Map<String, Object> properties = new ArrayMap<>();

    public TrackEvent(Context context) {
        this.context = context;
    }

    public void setEventCode(String eventCode) {
        addField("eventCode", eventCode);
    }

    public void addField(String key, Object value) {
        this.properties.put(key, value);
    }

    /** The event's parameters go as one JSON text under "logMap". */
    public void setParams(Map params) {
        // For params {a=1} the stored value is the string {"a":1}.
        addField("logMap", new JSONObject(params).toString());
    }
}
