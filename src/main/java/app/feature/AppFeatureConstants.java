/*
 * Holds the shared AppFeatureCache that AppFeatureQuery reads cached features from.
 */
package app.feature;

public abstract class AppFeatureConstants {
	public static final AppFeatureCache cache = new AppFeatureCache();
}
