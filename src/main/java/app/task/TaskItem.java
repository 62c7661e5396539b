/*
 * Plain holder of a mask's path keyframe data and opacity keyframes; both fields are public.
 */
package app.task;

import app.keyframe.BaseKeyframeData;
import app.keyframe.KeyframeData;

/**
 * A mask of an animated layer: its path keyframes and its opacity.
 */
public class TaskItem {
    public BaseKeyframeData keyframeValue;
    public KeyframeData animatableValue;
}
