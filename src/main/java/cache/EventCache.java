/*
 * Serves as either a locator for an opex local config or a buffer of counted events, depending on
 * what data holds. buildLocalCfg reads data as a name and version as its version to find or create
 * local.cfg. It returns null when the name is empty or the file can't be created or accessed.
 * flushEvents reads data as a map of EventEntry, reports each entry as a track event, clears the
 * map and resets version.
 */
package cache;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.ArrayMap;

import app.opex.OpexLocalCfg;
import app.opex.common.Logger;
import app.opex2.OpexUtils;
import app.track.TrackEvent;
import app.sau.support.InstanceHolder;

import java.io.File;
import java.util.Collection;

public final class EventCache {
    public int version;
    // holds the opex name for local cfg building, or the pending event map
    public Object data;

    /**
     * The type argument is ignored.
     */
    public EventCache(int type) {
        // every variant starts from an empty map
        this.data = new ArrayMap<>();
    }

    /**
     * Leaves data null: buildLocalCfg then returns null, and flushEvents needs data set to a map
     * first.
     */
    public EventCache() {
    }

    public final OpexLocalCfg buildLocalCfg() {
        // data must hold a String here; an empty or null name stops before any file work.
        if (TextUtils.isEmpty((String) this.data)) {
            Logger.logErrorC("OpexLocalCfg", "build opex local cfg: some params is null");
            return null;
        }
        File file = new File(OpexUtils.getVersionDir(this.version, (String) this.data), "local.cfg");
        if (!file.exists()) {
            try {
                Logger.logC("OpexLocalCfg", "create local cfg: " + file.createNewFile());
            } catch (Exception e) {
                e.printStackTrace();
                Logger.logErrorC("OpexLocalCfg", "can't create local cfg: " + e.getMessage());
                return null;
            }
        }
        // An existing or newly created file is wrapped only when it is both readable and writable.
        if (file.canRead() && file.canWrite()) {
            return new OpexLocalCfg(file);
        }
        Logger.logErrorC("OpexLocalCfg", "can't access local cfg.");
        return null;
    }

    public final void flushEvents(Context context) {
        // Each entry becomes one event with code 21000 carrying app_id, log_tag, event_id and
        // times. An entry counted 3 times sends times "3".
        for (EventEntry opexStatusReporter : (Collection<EventEntry>) ((ArrayMap) this.data).values()) {
            TrackEvent trackEvent = new TrackEvent(context);
            trackEvent.category = "";
            trackEvent.logTag = "001";
            trackEvent.eventId = "chatty_event";
            trackEvent.setEventCode("21000");
            trackEvent.addField("logTag", trackEvent.logTag);
            trackEvent.addField("eventID", trackEvent.eventId);
            ArrayMap params = new ArrayMap<>();
            params.put("app_id", String.valueOf(opexStatusReporter.appId));
            params.put("log_tag", opexStatusReporter.logTag);
            params.put("event_id", opexStatusReporter.eventId);
            params.put("times", String.valueOf(opexStatusReporter.count));
            trackEvent.setParams(params);
            InstanceHolder.instance.onResult(context, trackEvent);
        }
        // Version and the map are reset only after every entry has been handed to
        // InstanceHolder.instance.
        this.version = 0;
        ((ArrayMap) this.data).clear();
        HandlerGroup scheduler = HandlerRegistry.instance;
        // Under the scheduler lock, cancel message 1 on the handler. With no handler yet, drop it
        // from pendingTasks instead.
        synchronized (scheduler) {
            Handler handler = scheduler.handler;
            if (handler != null) {
                handler.removeMessages(1);
            } else {
                scheduler.pendingTasks.remove(1);
            }
        }
    }
}
