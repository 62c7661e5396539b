package com.oplus.anim;

/** Stand-in for the maker's animation library load result: a composition or the failure. */
public class AnimationResult {
    public final a_2 value;
    public final Throwable exception;

    public AnimationResult(a_2 value) {
        this.value = value;
        this.exception = null;
    }

    public AnimationResult(Throwable exception) {
        this.value = null;
        this.exception = exception;
    }
}
