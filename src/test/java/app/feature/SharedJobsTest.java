/*
 * Fills the static AppFeatureCache by hand and queries AppFeatureQuery with a content resolver.
 * @After empties the cache and resets enabled and mode so that no other test sees them.
 */
package app.feature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Feature flags come from the start-up cache as "type:value;type:value" parameters. */
@RunWith(RobolectricTestRunner.class)
public class SharedJobsTest {

    @After
    public void clearCache() {
        // The cache is cleared under the class lock, the same lock cache() takes when adding.
        synchronized (AppFeatureCache.class) {
            AppFeatureCache.cursorCache.clear();
        }
        AppFeatureCache.enabled = false;
        AppFeatureCache.mode = 0;
    }

    private static void cache(String name, String parameters) {
        AppFeatureData data = new AppFeatureData();
        // Row ids follow insertion order: 1, 2, and so on.
        data.rowId = AppFeatureCache.cursorCache.size() + 1;
        data.featureName = name;
        data.parameters = parameters;
        synchronized (AppFeatureCache.class) {
            AppFeatureCache.cursorCache.add(data);
        }
    }

    @Test
    public void readsTypedParametersFromTheCacheOnly() {
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        // Pairs are split on ';', so this feature has one boolean pair and one String pair.
        cache("com.valberen.sau.url", "boolean:false;String:https://host/a:b/");
        cache("com.valberen.sau.showToast", "boolean:TRUE");
        AppFeatureCache.enabled = true;
        AppFeatureCache.mode = 1;

        // only the first colon splits a pair; the type picks the pair
        assertEquals("https://host/a:b/", AppFeatureQuery.getString(cr, "com.valberen.sau.url"));
        // getBoolean takes false from the boolean pair, so its default of true is not used.
        assertFalse(AppFeatureQuery.getBoolean(cr, "com.valberen.sau.url", true));
        // "TRUE" in capitals still reads as true.
        assertTrue(AppFeatureQuery.getBoolean(cr, "com.valberen.sau.showToast", false));
        // a feature the cache lacks is not looked up elsewhere in cache-only mode
        assertEquals("", AppFeatureQuery.getString(cr, "com.oplus.sau.pubkey"));
        // getBoolean falls back to the passed default, which is true here.
        assertTrue(AppFeatureQuery.getBoolean(cr, "com.oplus.sau.pubkey", true));
    }
}
