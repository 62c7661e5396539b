package anim;

import android.view.animation.Interpolator;
import android.view.animation.PathInterpolator;

/**
 * Stand-in for the maker's UI library preset interpolators: every preset eases with the
 * platform's standard fast-out-slow-in curve.
 */
public class PresetInterpolator implements Interpolator {
    public final int preset;
    private final PathInterpolator curve = new PathInterpolator(0.4f, 0.0f, 0.2f, 1.0f);

    public PresetInterpolator(int preset) {
        this.preset = preset;
    }

    @Override
    public float getInterpolation(float input) {
        return curve.getInterpolation(input);
    }
}
