/*
 * Reads one shape object from a JSON stream, optionally wrapped in an array, and turns its vertex
 * list and two offset lists into a start point and a chain of cubic segments. Segment i runs from
 * vertex i-1 to vertex i, with controls at vertex i-1 plus its "o" offset and vertex i plus its
 * "i" offset; a closed shape gets one more segment back to vertex 0.
 */
package app.anim;

import android.graphics.PointF;

import app.curve.CubicSegment;
import app.json.JsonReader;
import app.model.ShapeData;
import app.opex.OpexLocalCfg;
import app.utils.PointMath;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ShapeDataParser implements ObjectParser<ShapeData> {
    /**
     * Key order fixes the indices selectName returns below: 0 closed flag, 1 vertices, 2 and 3 the
     * two offset lists.
     */
    public static final OpexLocalCfg SHAPE_NAMES = OpexLocalCfg.ofStrings("c", "v", "i", "o");
    public static final ShapeDataParser INSTANCE = new ShapeDataParser();

    @Override // app.anim.ObjectParser
    public ShapeData parse(JsonReader reader, float scale) {
        // peek() reports 1 for the start of an array and 2 for its end
        if (reader.peek() == 1) {
            reader.beginArray();
        }

        reader.beginObject();
        List<PointF> pointsList = null;
        List<PointF> list2 = null;
        List<PointF> list3 = null;
        boolean closed = false;
        while (reader.hasNext()) {
            int propName = reader.selectName(SHAPE_NAMES);
            if (propName == 0) {
                closed = reader.nextBoolean();
            } else if (propName == 1) {
                pointsList = ListParser.parseList(reader, scale);
            } else if (propName == 2) {
                list2 = ListParser.parseList(reader, scale);
            } else if (propName == 3) {
                list3 = ListParser.parseList(reader, scale);
            } else {
                // Unknown keys are skipped with their values so the loop stays on the next name.
                reader.skipName();
                reader.skipValue();
            }
        }
        reader.endObject();
        if (reader.peek() == 2) {
            reader.endArray();
        }
        // All three lists are required even for an empty shape, whose result is open at the origin
        // with no segments whatever the closed flag said.
        if (pointsList == null || list2 == null || list3 == null) {
            throw new IllegalArgumentException("Shape data was missing information.");
        } else if (pointsList.isEmpty()) {
            return new ShapeData(new PointF(), false, Collections.emptyList());
        } else {
            int count = pointsList.size();
            PointF pointF = pointsList.get(0);
            List<CubicSegment> arrayList = new ArrayList<>(count);
            int i = 1;
            // Example: vertices (0,0) and (100,0), "o" offset of vertex 0 (10,0), "i" offset of
            // vertex 1 (-10,0) give one segment with controls (10,0), (90,0) ending at (100,0).
            while (i < count) {
                PointF point = pointsList.get(i);
                int index = i - 1;
                PointF point3 = pointsList.get(index);
                PointF point4 = list3.get(index);
                PointF point5 = list2.get(i);
                PointF add = PointMath.add(point3, point4);
                PointF add2 = PointMath.add(point, point5);
                arrayList.add(new CubicSegment(add, add2, point));
                i++;
            }
            // Three vertices give two segments when open and three when closed, both within the
            // list capacity of count.
            if (closed) {
                PointF point6 = pointsList.get(0);
                PointF point7 = pointsList.get(count - 1);
                PointF point8 = list3.get(count - 1);
                PointF point9 = list2.get(0);
                PointF add3 = PointMath.add(point7, point8);
                PointF add4 = PointMath.add(point6, point9);
                arrayList.add(new CubicSegment(add3, add4, point6));
            }
            return new ShapeData(pointF, closed, arrayList);
        }
    }
}
