/*
 * ObjectParser instances for floats, integers, points and colours, all built on numbers, which
 * collects the numeric tokens of the current value. Each parser multiplies by the scale argument
 * except the colour parser, which ignores it.
 */
package parser;

import android.graphics.Color;
import android.graphics.PointF;

import app.anim.ObjectParser;
import app.json.JsonReader;

/**
 * Parsers of plain animation values. A value may come as a number or as an array of numbers
 * (the reader may already be inside that array, when the keyframe parser looked into it).
 */
public final class BasicParser {
    /**
     * An empty value reads as 0; e.g. [2.5, 7] at scale 2 gives 5.0.
     */
    public static final ObjectParser<Float> floatParser = (reader, scale) -> (float) (firstNumber(reader) * scale);

    /**
     * Rounded after scaling: 1.3 at scale 2 is 2.6, which becomes 3.
     */
    public static final ObjectParser<Integer> integerParser = (reader, scale) -> Math.round((float) (firstNumber(reader) * scale));

    /** [x, y] scaled. */
    public static final ObjectParser<PointF> pointParser = (reader, scale) -> {
        double[] values = numbers(reader);
        // At least one number is required; a single number gives y = 0.
        return new PointF((float) values[0] * scale, values.length > 1 ? (float) values[1] * scale : 0.0f);
    };

    /** [r, g, b, a], each 0 to 1 (or 0 to 255). */
    public static final ObjectParser<Integer> colorParser = (reader, scale) -> {
        double[] v = numbers(reader);
        // At least three components are required; alpha defaults to 1.0.
        double r = v[0], g = v[1], b = v[2], a = v.length > 3 ? v[3] : 1.0;
        // The 0-to-1 range is assumed only when r, g and b are all at most 1, e.g. [1, 0.5, 0, 1]
        // becomes 255, 127.5, 0, 255.
        if (r <= 1 && g <= 1 && b <= 1) {
            r *= 255;
            g *= 255;
            b *= 255;
            if (a <= 1) {
                a *= 255;
            }
        }
        // The int casts truncate rather than round, so 127.5 becomes 127.
        return Color.argb((int) a, (int) r, (int) g, (int) b);
    };

    private static double firstNumber(JsonReader reader) {
        double[] values = numbers(reader);
        return values.length == 0 ? 0 : values[0];
    }

    /**
     * The numbers of the value: those of an array, or a run of numbers (one number, or the rest
     * of an array the caller already began).
     */
    static double[] numbers(JsonReader reader) {
        java.util.ArrayList<Double> list = new java.util.ArrayList<>();
        // When peek reports 1, the value is read as a whole array: numeric elements (peek 7) are
        // collected and any other elements are skipped.
        if (reader.peek() == 1) {
            reader.beginArray();
            while (reader.hasNext()) {
                if (reader.peek() == 7) {
                    list.add(reader.nextDouble());
                } else {
                    reader.skipValue();
                }
            }
            reader.endArray();
        } else {
            // Otherwise numbers are read while peek reports 7 and more tokens remain. This covers
            // a lone number and also the rest of an array the caller already opened, which this
            // method leaves for the caller to close.
            while (reader.peek() == 7) {
                list.add(reader.nextDouble());
                if (!reader.hasNext()) {
                    break;
                }
            }
        }
        // Unboxed copy of the list; an empty list gives an empty array.
        double[] values = new double[list.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = list.get(i);
        }
        return values;
    }
}
