/*
 * Each value type implements this, so keyframe readers can parse values the same way.
 */
package app.anim;

import app.json.JsonReader;

/**
 * Reads one value of type T; scale multiplies lengths (pixels per unit).
 */
public interface ObjectParser<T> {
    T parse(JsonReader reader, float scale);
}
