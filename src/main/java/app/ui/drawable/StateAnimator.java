/*
 * Animates one effect's strength from 0 to 10000 on a spring and turns it into a colour. animateTo
 * either starts the spring from the current value or, without animation, stops it and applies the
 * target at once. Spring frames come back through a type-0 FloatProperty into applyValue, which
 * blends from transparent to colorEnd, invalidates the owner and checks threshold. ensureAnimator
 * creates the spring lazily. animateTo without animation must run on the main thread whenever the
 * spring is running.
 */
package app.ui.drawable;

import android.animation.ArgbEvaluator;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.util.AndroidRuntimeException;

import com.garberex.appcompat.couiswitch.COUISwitch;

import java.util.ArrayList;

import spring.SpringMotion;
import spring.SpringParams;

public final class StateAnimator {
    public static final ArgbEvaluator evaluator = new ArgbEvaluator();
    public final Drawable drawable;
    public final int colorEnd;
    public SpringMotion springAnimation;
    public final FloatProperty property;
    public final COUISwitch view;
    public int color;
    public float value = 0.0f;
    /**
     * Value a rising spring must pass before applyValue acts. Float.MAX_VALUE means disarmed, and
     * every animateTo disarms it.
     */
    public float threshold = Float.MAX_VALUE;
    public final AnimationEndHandler endListener = new AnimationEndHandler(0, this);

    public StateAnimator(Drawable drawable, COUISwitch view, String propertyName, int colorEnd) {
        this.drawable = drawable;
        this.view = view;
        this.property = new FloatProperty(propertyName, 0);
        this.ensureAnimator();
        this.colorEnd = colorEnd;
    }

    public final void animateTo(float targetValue, boolean animate) {
        this.ensureAnimator();
        ArrayList listeners = this.springAnimation.endListeners;
        // The end listener is detached by nulling its slot rather than removing it, so list
        // indices stay put.
        int index = listeners.indexOf(this.endListener);
        if (index >= 0) {
            listeners.set(index, null);
        }
        if (animate) {
            SpringMotion animation = this.springAnimation;
            animation.startValue = this.value;
            animation.startValueSet = true;
            animation.animateToPosition(targetValue);
        } else {
            SpringMotion animation = this.springAnimation;
            // A running spring is retargeted and then ended on the spot. This needs positive
            // damping and the main thread, or it throws.
            if (animation.running) {
                animation.animateToPosition(targetValue);
                SpringMotion animation1 = this.springAnimation;
                if (animation1.force.dampingRatio > 0.0) {
                    if (Looper.myLooper() == Looper.getMainLooper()) {
                        if (animation1.running) {
                            animation1.endAnimation(true);
                        }
                        // Commit any pending target into the force and park the spring there at
                        // rest.
                        float finalPosition = animation1.pendingPosition;
                        if (finalPosition != Float.MAX_VALUE) {
                            SpringParams force = animation1.force;
                            force.finalPosition = finalPosition;
                            animation1.pendingPosition = Float.MAX_VALUE;
                        }
                        animation1.startValue = (float) animation1.force.finalPosition;
                        animation1.velocity = 0.0f;
                        animation1.endRequested = false;
                    } else {
                        throw new AndroidRuntimeException("Animations may only be canceled on the main thread");
                    }
                } else {
                    throw new UnsupportedOperationException("Spring animations can only come to an end when there is damping");
                }
            }
            // Applied even when no spring was running, so the colour jumps straight to the target.
            this.applyValue(targetValue);
        }
        this.threshold = Float.MAX_VALUE;
    }

    public final void ensureAnimator() {
        if (this.springAnimation != null) {
            return;
        }
        SpringMotion spring = new SpringMotion(this, this.property);
        SpringParams force = new SpringParams();
        spring.force = force;
        this.springAnimation = spring;
    }

    public final void applyValue(float value) {
        this.value = value;
        // value runs from 0 to 10000 and blends from transparent to colorEnd
        int newColor = ((Integer) StateAnimator.evaluator.evaluate(value / 10000.0f, 0, this.colorEnd)).intValue();
        // Example: value 2500 gives fraction 0.25, a quarter of the way from fully transparent to
        // colorEnd, alpha included.
        this.color = newColor;
        Drawable drawable = this.drawable;
        if (drawable != null) {
            drawable.invalidateSelf();
        }
        COUISwitch switchView = this.view;
        if (switchView != null) {
            switchView.invalidate();
        }
        // Armed threshold crossed: at 10000 or more the end listener is attached once; below that
        // the effect fades straight back to 0.
        if (this.value > this.threshold) {
            this.threshold = Float.MAX_VALUE;
            if (this.value >= 10000.0f) {
                ArrayList listeners = this.springAnimation.endListeners;
                AnimationEndHandler listener = this.endListener;
                if (!listeners.contains(listener)) {
                    listeners.add(listener);
                }
            } else {
                this.animateTo(0.0f, true);
            }
        }
    }

    /**
     * Only resets the spring force through applyDefaults; the running state is left alone.
     */
    public final void cancelAnimation() {
        this.ensureAnimator();
        this.springAnimation.force.applyDefaults();
    }

    public final void setLowDamping() {
        this.ensureAnimator();
        this.springAnimation.force.setDamping(0.3f);
    }
}
