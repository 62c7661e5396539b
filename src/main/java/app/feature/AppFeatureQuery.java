/*
 * Reads typed parameters of a named app feature, first from the in-process feature cache and
 * otherwise from the feature content provider. getBoolean and getString call queryParameter with
 * the parameter names "boolean" and "String" and supply a default when nothing is found.
 * queryParameter gathers the matching rows into a cursor and parses each row's parameters text as
 * semicolon-separated key:value pairs. It returns the first value whose key matches.
 */
package app.feature;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;

public abstract class AppFeatureQuery {

	public static final Uri CONTENT_URI = Uri.parse("content://com.oplus.customize.coreapp.configmanager.configprovider.AppFeatureProvider")
	                                         .buildUpon().appendPath("app_feature").build();


	/**
	 * Boolean.parseBoolean does not throw: a found value counts as true only for "true" in any
	 * case, so "yes" gives false, and defaultEnableSize is used only when no value is found.
	 */
	public static boolean getBoolean(ContentResolver cr, String featureName, boolean defaultEnableSize) {
		String result = queryParameter(cr, featureName, "boolean");
		if (result != null) {
			try {
				return Boolean.parseBoolean(result);
			} catch (Exception e) {
				Log.i("AppFeatureProviderUtils", "getBoolean error:" + e.toString());
			}
		}
		return defaultEnableSize;
	}

	/**
	 * A missing feature or parameter yields an empty string rather than null.
	 */
	public static String getString(ContentResolver cr, String featureName) {
		String result = queryParameter(cr, featureName, "String");
		return result == null ? "" : result;
	}

	/**
	 * A null resolver or empty featureName returns null without reading the cache or the provider.
	 */
	public static String queryParameter(ContentResolver cr, String featureName, String parameterName) {
		if (cr == null || TextUtils.isEmpty(featureName)) {
			return null;
		}
		String featureParameters = null;
		Cursor cursor = null;
		if (AppFeatureCache.isEnabled()) {
			ArrayList<AppFeatureData> cachedFeatures = AppFeatureConstants.cache.getCachedFeatureInfo();
			if (cachedFeatures != null && cachedFeatures.size() != 0) {
				String[] columnNames = {"_id", "featurename", "parameters", "lists"};
				MatrixCursor matrixCursor = new MatrixCursor(columnNames);
				// Only rows whose featureName equals the requested name exactly are copied, and
				// the scan holds the AppFeatureCache class monitor.
				synchronized (AppFeatureCache.class) {
					for (AppFeatureData appFeatureData : cachedFeatures) {
						if (appFeatureData != null && appFeatureData.featureName != null && appFeatureData.featureName.equals(featureName)) {
							matrixCursor.addRow(new Object[]{appFeatureData.rowId, appFeatureData.featureName, appFeatureData.parameters, appFeatureData.jsonStr});
						}
					}
				}
				// When the cache has no match, the empty cursor is closed and cursor stays null,
				// so the provider query below can run.
				if (matrixCursor.getCount() != 0) {
					cursor = matrixCursor;
				} else {
					matrixCursor.close();
				}
			}
		}
		// In query mode 1 the provider is skipped, so a cache miss makes the method return null.
		if (cursor == null && AppFeatureCache.getQueryMode() != 1) {
			cursor = cr.query(CONTENT_URI, null, "featurename=?", new String[]{featureName}, null);
		}
		if (cursor != null && cursor.moveToFirst()) {
			do {
				String parameters = cursor.getString(cursor.getColumnIndex("parameters"));
				if (parameters != null && !parameters.isEmpty()) {

					// Example: parameters "boolean:true;String:on" with parameterName "String"
					// returns "on". The key must be non-empty (index > 0), and the value is
					// everything after the first colon, so "String:a:b" gives "a:b".
					String[] pairs = parameters.split(";");
					if (pairs != null && pairs.length > 0) {
						for (String pair : pairs) {
							if (pair != null && !pair.isEmpty()) {
								int index = pair.indexOf(":");
								if (index > 0) {
									String key = pair.substring(0, index);
									if (key != null && key.equals(parameterName)) {
										featureParameters = pair.substring(index + 1);
										break;
									}
								}
							}
						}
					}

					// The first row that yields a value ends the scan, and later matching rows are
					// ignored.
					if (featureParameters != null) {
						break;
					}
				}
			}
			while (cursor.moveToNext());
		}
		// Closes whichever cursor was used, cache-built or provider.
		if (cursor != null) {
			cursor.close();
		}
		return featureParameters;
	}
}
