/*
 * Builds a list of points from nested JSON arrays, multiplying both coordinates by scale. For
 * example, [[1, 2], [3, 4, 5]] with scale 2 gives (2, 4) and (6, 8).
 */
package app.anim;

import android.graphics.PointF;

import app.json.JsonReader;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads a list of points [[x, y], ...], each scaled.
 */
public final class ListParser {
    public static List<PointF> parseList(JsonReader reader, float scale) {
        List<PointF> points = new ArrayList<>();
        reader.beginArray();
        while (reader.hasNext()) {
            reader.beginArray();
            float x = (float) reader.nextDouble() * scale;
            float y = (float) reader.nextDouble() * scale;
            // Entries past the first two are skipped so that endArray meets the inner array's end.
            while (reader.hasNext()) {
                reader.skipValue();
            }
            reader.endArray();
            points.add(new PointF(x, y));
        }
        reader.endArray();
        return points;
    }
}
