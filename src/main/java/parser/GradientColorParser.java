/*
 * Builds a GradientColor from a flat number array, one stop per group of four numbers; every stop
 * gets alpha 255, and scale is not used.
 */
package parser;

import android.graphics.Color;

import app.anim.ObjectParser;
import app.json.JsonReader;
import model.GradientColor;

/**
 * Reads a gradient: colorCount groups of [position, r, g, b] (each 0 to 1); numbers after them
 * (opacity stops) are not used.
 */
public class GradientColorParser implements ObjectParser<GradientColor> {
    public int colorCount;

    @Override
    public GradientColor parse(JsonReader reader, float scale) {
        double[] v = BasicParser.numbers(reader);
        // Only whole groups count: colorCount 3 over ten numbers gives min(3, 10 / 4) = 2 stops.
        int count = Math.min(colorCount, v.length / 4);
        float[] positions = new float[count];
        int[] colors = new int[count];
        for (int i = 0; i < count; i++) {
            positions[i] = (float) v[i * 4];
            // The cast truncates, so a channel of 0.5 becomes 127.
            colors[i] = Color.argb(255, (int) (v[i * 4 + 1] * 255), (int) (v[i * 4 + 2] * 255), (int) (v[i * 4 + 3] * 255));
        }
        return new GradientColor(positions, colors);
    }
}
