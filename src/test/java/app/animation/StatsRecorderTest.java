/*
 * Registers StatisticsProvider and records a TrackEvent with int, long, boolean and double fields
 * through ContentProviderRecorder, then reads the track_event table back. The second test calls
 * insertRecord with no provider registered and expects false.
 */
package app.animation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import app.track.TrackEvent;

import com.oplus.statistics.provider.StatisticsProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The statistics recorder writes a track event's plain properties to the statistics provider. */
@RunWith(RobolectricTestRunner.class)
public class StatsRecorderTest {

    @Test
    public void recordsPlainPropertiesOfAnEvent() {
        Context context = RuntimeEnvironment.getApplication();
        // The provider is created under AUTHORITY so that the recorder's content URIs resolve to
        // it.
        Robolectric.buildContentProvider(StatisticsProvider.class).create(StatisticsProvider.AUTHORITY);
        TrackEvent event = new TrackEvent(context);
        event.setEventCode("popup");
        event.addField("count", 3);
        event.addField("time", 5L);
        event.addField("shown", true);
        event.addField("ratio", 0.5);

        new ContentProviderRecorder(11).onResult(context, event);

        try (Cursor cursor = context.getContentResolver().query(
                Uri.parse("content://com.oplus.statistics.provider/track_event"), null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("popup", cursor.getString(cursor.getColumnIndexOrThrow("eventCode")));
            // Numbers come back as text: 3 and 5L are read as "3" and "5".
            assertEquals("3", cursor.getString(cursor.getColumnIndexOrThrow("count")));
            assertEquals("5", cursor.getString(cursor.getColumnIndexOrThrow("time")));
            // -1 means the table has no ratio column, so the double field was not written.
            assertEquals(-1, cursor.getColumnIndex("ratio"));
            assertEquals(1, cursor.getCount());
        }
    }

    @Test
    public void insertFailsWithoutProvider() {
        Context context = RuntimeEnvironment.getApplication();
        // Robolectric starts each test without providers, so this URI has none and the insert
        // returns false.
        assertFalse(ContentProviderRecorder.insertRecord(context,
                "content://com.oplus.statistics.provider/support", new ContentValues()));
    }
}
