/*
 * Holds a trim's animated start, end and offset and its hidden flag. On that scale an offset of 90
 * shifts the trim by a quarter of the path's length.
 */
package app.content;

import app.animation3.ShapeAnimation;

/**
 * A trim applied to a path: start and end in percent of its length, offset in degrees
 * (360 = one whole length); hidden trims are not applied.
 */
public class PathSegment implements ContentNode {
    public boolean hidden;
    public ShapeAnimation start;
    public ShapeAnimation end;
    public ShapeAnimation offset;
}
