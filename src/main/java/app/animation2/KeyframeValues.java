/*
 * Mutable holder for frame timing, start and end values and a start coordinate, with no behavior
 * of its own.
 */
package app.animation2;

public final class KeyframeValues {
    public float frameRate;
    public float startFrame;
    public float endFrame;
    public Object startValue;
    public Object endValue;
    public float startX;
    public float startY;
}
