/*
 * Records track events by copying their properties into ContentValues and inserting them into a
 * content provider; the static insertRecord does the insert and reports whether it completed.
 * openGetConnection separately opens an HTTP GET and wraps the connection in an
 * HttpResponseReader. The same class also acts as an ObjectConstructor, where collectionType
 * chooses which empty collection construct returns, and as an AnimatableValue that reports itself
 * empty over the progress range 0 to 1.
 */
package app.animation;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.util.ArrayMap;
import android.util.Log;

import app.animation2.Keyframe;
import app.animation3.AnimatableValue;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.internal.ObjectConstructor;
import app.sau.support.ContextCallback;
import app.track.TrackEvent;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * Writes track events to the statistics content provider. Depending on its type it also creates
 * empty collections and acts as an empty animatable value.
 */
public final class ContentProviderRecorder implements ObjectConstructor, ContextCallback, AnimatableValue {

    private static final String TAG = "DemoTrack-ContentProviderRecorder";
    private static final String TRACK_EVENT_URI = "content://com.oplus.statistics.provider/track_event";
    public static ContentProviderRecorder instance;

    /**
     * Opens a GET connection to the given URL.
     */
    public static HttpResponseReader openGetConnection(String urlString) throws IOException {
        // The connection is already connected when it is wrapped, and closing the returned reader
        // disconnects it.
        final URL url = new URL(urlString);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("GET");
        connection.connect();
        return new HttpResponseReader(connection);
    }

    /**
     * Inserts {@code values} into the given content Uri.
     *
     * @param context the context used to obtain a {@link ContentResolver}.
     * @param uriString the content provider URI string.
     * @param values the content values to insert.
     * @return true when a provider client was found and the insert call completed without throwing.
     */
    public static boolean insertRecord(final Context context, final String uriString,
                                final ContentValues values) {
        final Uri uri = Uri.parse(uriString);
        final ContentResolver resolver = context.getContentResolver();
        // Without a resolver, nothing is attempted and the insert counts as failed.
        if (resolver == null) {
            return false;
        }

        ContentProviderClient client = null;
        try {
            // An unstable client returns null when no provider serves the URI's authority, and
            // then the method falls through to return false.
            client = resolver.acquireUnstableContentProviderClient(uri);
            if (client != null) {
                client.insert(uri, values);
                return true;
            }
        } catch (Exception e) {
            // Any exception from acquiring the client or inserting is logged and turns into a
            // false result instead of propagating.
            Log.e(TAG, "insert exception:" + e);
        } finally {
            // The finally block closes the client on every path, including after the early return
            // true.
            if (client != null) {
                client.close();
            }
        }
        return false;
    }

    /**
     * Selects the branch in construct, for example 5 gives an ArrayList, while values outside 2 to
     * 9, such as 11, reach the default LinkedTreeMap.
     */
    public final int collectionType;

    public ContentProviderRecorder(int collectionType) {
        this.collectionType = collectionType;
    }

    /**
     * Together with getStartProgress, this sets the progress range to 0 through 1.
     */
    @Override
    public float getEndProgress() {
        return 1f;
    }

    @Override
    public float getStartProgress() {
        return 0f;
    }

    @Override
    public Object construct() {
        switch (collectionType) {
            case 2:
                return new TreeSet();
            case 3:
                return new LinkedHashSet();
            case 4:
                return new ArrayDeque();
            case 5:
                return new ArrayList();
            case 6:
                return new ConcurrentSkipListMap();
            case 7:
                return new ConcurrentHashMap();
            case 8:
                return new TreeMap();
            case 9:
                return new LinkedHashMap();
            default:
                return new LinkedTreeMap(true);
        }
    }

    /**
     * Reports that the value holds no keyframes.
     */
    @Override
    public boolean isEmpty() {
        return true;
    }

    @Override
    public boolean isCacheUsable(float progress) {
        throw new IllegalStateException("not implemented");
    }

    /**
     * The value never changes, so no progress point counts as a change.
     */
    @Override
    public boolean hasChangedAt(float progress) {
        return false;
    }

    @Override
    public Keyframe getCurrentKeyframe() {
        throw new IllegalStateException("not implemented");
    }

    @Override
    public void onResult(final Context context, final TrackEvent trackEvent) {
        final ContentValues values = new ContentValues();
        // The cast requires properties to be an ArrayMap, and iteration runs over a copy of it,
        // not the event's own map.
        for (Iterator iterator = new ArrayMap<>((ArrayMap<String, Object>) trackEvent.properties).entrySet().iterator(); iterator.hasNext();) {
            final Map.Entry entry = (Map.Entry) iterator.next();
            final String key = (String) entry.getKey();
            final Object value = entry.getValue();
            // Only String, Integer, Long and Boolean values are copied, so {"id": 7, "ratio": 0.5}
            // inserts only id.
            if (value instanceof String) {
                values.put(key, (String) value);
            } else if (value instanceof Integer) {
                values.put(key, (Integer) value);
            } else if (value instanceof Long) {
                values.put(key, (Long) value);
            } else if (value instanceof Boolean) {
                values.put(key, (Boolean) value);
            }
        }
        // The boolean result of the insert is not checked here.
        insertRecord(context, TRACK_EVENT_URI, values);
    }
}
