/*
 * Turns an animated property into a list of Keyframe objects. parse walks the outer object and
 * hands each keyframe object to parseKeyframe, which reads its values through the given
 * ObjectParser and scale. parse then links neighbours so that each keyframe ends where the next
 * one starts.
 */
package parser;

import android.view.animation.LinearInterpolator;

import app.anim.ObjectParser;
import app.animation2.Keyframe;
import app.json.JsonReader;
import app.opex.OpexLocalCfg;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads an animated property {"k": value} or {"k": [keyframe, ...]}, a keyframe being
 * {"t": start frame, "s": start value, "e": end value, "h": 1 to hold}. A keyframe's end frame is
 * the next one's start frame, and a missing end value is the next one's start value. A plain
 * value gives one constant keyframe. multiDimensional is accepted for callers reading points.
 */
public final class KeyframesParser {
    static final OpexLocalCfg NAMES = OpexLocalCfg.ofStrings("k");
    static final OpexLocalCfg KEYFRAME_NAMES = OpexLocalCfg.ofStrings("t", "s", "e", "h");

    public static List parse(JsonReader reader, com.oplus.anim.a_2 composition, float scale, ObjectParser parser, boolean multiDimensional) {
        List<Keyframe> list = new ArrayList<>();
        // A value whose first token is of kind 6 is consumed and gives an empty list, so parse
        // never returns null.
        if (reader.peek() == 6) {
            reader.skipValue();
            return list;
        }
        reader.beginObject();
        while (reader.hasNext()) {
            if (reader.selectName(NAMES) != 0) {
                reader.skipName();
                reader.skipValue();
            } else if (reader.peek() == 1) {
                reader.beginArray();
                // If the array's first token is of kind 7, parser reads the array's contents as
                // one value, which becomes a single constant keyframe. Otherwise each element is a
                // keyframe object.
                if (reader.peek() == 7) {
                    list.add(new Keyframe(parser.parse(reader, scale)));
                } else {
                    while (reader.hasNext()) {
                        list.add(parseKeyframe(reader, composition, scale, parser));
                    }
                }
                reader.endArray();
            } else {
                list.add(new Keyframe(parser.parse(reader, scale)));
            }
        }
        reader.endObject();
        // A last keyframe with only a frame ("t") just marks where the one before it ends.
        if (list.size() > 1 && list.get(list.size() - 1).startValue == null) {
            Keyframe last = list.remove(list.size() - 1);
            list.get(list.size() - 1).endFrame = last.startFrame;
        }
        // Example: frames t=0 s=A, t=30 s=B, and t=60 with no s. The t=60 entry was dropped above
        // and B ends at 60. This loop then gives A the end frame 30 and, since A has no e, the end
        // value B. The last keyframe is never touched here.
        for (int i = 0; i < list.size() - 1; i++) {
            Keyframe keyframe = list.get(i);
            Keyframe next = list.get(i + 1);
            keyframe.endFrame = next.startFrame;
            // A hold keyframe already has its start value as its end value, so it keeps that value
            // and does not take the next start value.
            if (keyframe.endValue == null) {
                keyframe.endValue = next.startValue;
            }
        }
        return list;
    }

    private static Keyframe parseKeyframe(JsonReader reader, com.oplus.anim.a_2 composition, float scale, ObjectParser parser) {
        // Fields that are missing keep these defaults: frame 0, null values, no hold.
        float startFrame = 0.0f;
        Object startValue = null;
        Object endValue = null;
        boolean hold = false;
        reader.beginObject();
        while (reader.hasNext()) {
            switch (reader.selectName(KEYFRAME_NAMES)) {
                case 0:
                    startFrame = (float) reader.nextDouble();
                    break;
                case 1:
                    startValue = parser.parse(reader, scale);
                    break;
                case 2:
                    endValue = parser.parse(reader, scale);
                    break;
                case 3:
                    // "h" is read as a boolean for a kind-8 token; otherwise it is read as a
                    // number, and only exactly 1 means hold.
                    hold = reader.peek() == 8 ? reader.nextBoolean() : reader.nextDouble() == 1;
                    break;
                default:
                    reader.skipName();
                    reader.skipValue();
            }
        }
        reader.endObject();
        // A hold keyframe gets its start value as its end value and no interpolator; every other
        // keyframe interpolates linearly.
        if (hold) {
            return new Keyframe(composition, startValue, startValue, null, startFrame, null);
        }
        return new Keyframe(composition, startValue, endValue, new LinearInterpolator(), startFrame, null);
    }
}
