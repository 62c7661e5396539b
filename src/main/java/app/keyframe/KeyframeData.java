/*
 * The contract for keyframe sources: their keyframe list, a static test, and an animation built
 * from them.
 */
package app.keyframe;

import java.util.List;

import app.animation3.AnimationValue;

public interface KeyframeData {

    AnimationValue createAnimation();

    List getKeyframes();

    boolean isStatic();
}
