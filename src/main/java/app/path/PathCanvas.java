/*
 * Trims a path in place to a fraction of its length, wrapping around the end. The measure and
 * scratch path come from one static helper that every call reuses, and the result is copied back
 * into the caller's path.
 */
package app.path;

import android.graphics.Path;

/**
 * Path trimming. start, end and offset are fractions of the path's length; the kept part runs
 * from the smaller to the larger of start and end, moved by offset and wrapping past the end.
 */
public final class PathCanvas {
    public static final PathHelper helper = new PathHelper();

    public static void drawTrimPath(Path path, float start, float end, float offset) {
        float span = Math.abs(end - start);
        // A kept part of 1 or more covers the whole path, so the path is left untouched.
        if (span >= 1.0f) {
            return;
        }
        // false means the path is measured as it is, without closing open contours.
        helper.measure.setPath(path, false);
        float length = helper.measure.getLength();
        // A path of zero length has nothing to cut, so it is left as it is.
        if (length <= 0.0f) {
            return;
        }
        float from = Math.min(start, end) + offset;
        // Subtracting the floor brings the start into [0, 1), even for a negative offset: -0.1
        // becomes 0.9.
        from -= (float) Math.floor(from);
        // Example: start 0.2, end 0.6 and offset 0.7 give from 0.9 and to 1.3. That exceeds 1, so
        // two pieces are kept: 0.9 to 1.0 of the length, then 0 to 0.3.
        float to = from + span;
        Path trimmed = helper.trimmed;
        // The scratch path is shared between calls, so it is cleared before new pieces go in.
        trimmed.reset();
        if (to <= 1.0f) {
            // true starts each piece with a moveTo, so the two wrapped pieces are not joined by a
            // line.
            helper.measure.getSegment(from * length, to * length, trimmed, true);
        } else {
            helper.measure.getSegment(from * length, length, trimmed, true);
            helper.measure.getSegment(0.0f, (to - 1.0f) * length, trimmed, true);
        }
        // The caller's path is overwritten with the trimmed copy; the scratch path stays in the
        // helper for the next call.
        path.set(trimmed);
    }
}
