package com.oplus.anim;

/**
 * Stand-in for the maker's animation library property keys. Callers compare by identity, so each
 * key is its own object.
 */
public class AnimationProperty {
    public static final Object TRANSFORM_ANCHOR_POINT = new Object();
    public static final Object TRANSFORM_POSITION = new Object();
    public static final Object TRANSFORM_POSITION_X = new Object();
    public static final Object TRANSFORM_POSITION_Y = new Object();
    public static final Object TRANSFORM_SCALE = new Object();
    public static final Object TRANSFORM_ROTATION = new Object();
    public static final Object TRANSFORM_START_OPACITY = new Object();
    public static final Object TRANSFORM_END_OPACITY = new Object();
    public static final Object TRANSFORM_SKEW = new Object();
    public static final Object TRANSFORM_SKEW_ANGLE = new Object();
}
