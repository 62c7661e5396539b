package app.animation;

/**
 * A keyframe value that is an object of its own (such as a gradient) rather than a number.
 */
public interface KeyframeValue {
}
