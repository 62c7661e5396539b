/*
 * Implemented by a layer; addAnimation registers an animation that the layer then drives.
 */
package app.layer;

import app.animation3.AnimationValue;

/**
 * A layer of an animation: it owns the animations added to it and moves them with its progress.
 */
public interface AnimationOptions {
    void addAnimation(AnimationValue animation);
}
