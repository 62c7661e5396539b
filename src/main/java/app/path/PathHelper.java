/*
 * One PathMeasure and one output Path, reused by every path trim instead of being allocated for
 * each trim.
 */
package app.path;

import android.graphics.Path;
import android.graphics.PathMeasure;

/**
 * Reused objects of the path trimming (drawing runs on one thread).
 */
public class PathHelper {
    public final PathMeasure measure = new PathMeasure();
    public final Path trimmed = new Path();
}
