/*
 * Spring property adapter in which propertyType picks the target class. Type 0 reads
 * StateAnimator.value and writes through applyValue, so each spring frame recolours an effect.
 * Type 1 reads and writes field k of g_2. Any other type uses AnimatedValue. The object passed in
 * must match the type, or the cast throws ClassCastException.
 */
package app.ui.drawable;

import androidx.dynamicanimation.animation.FloatPropertyCompat;

import com.garberex.appcompat.progressbar.g_2;

import motion.AnimatedValue;

public final class FloatProperty extends FloatPropertyCompat {

    public final int propertyType;

    public FloatProperty(String name, int propertyType) {
        super(name);
        this.propertyType = propertyType;
    }

    @Override
    public final float getValue(Object object) {
        switch (propertyType) {
           case 0:
                return ((StateAnimator) object).value;
           case 1:
                return ((g_2) object).k;
           default:
                return ((AnimatedValue) object).value;
        }
    }

    @Override
    public final void setValue(Object object, float value) {
        switch (propertyType) {
            case 0:
                ((StateAnimator) object).applyValue(value);
                return;
            case 1:
                g_2 progressDrawable = (g_2) object;
                progressDrawable.k = value;
                // Invalidating here makes the new k show on the next frame.
                progressDrawable.invalidateSelf();
                Object progressShared = g_2.V;
                return;
            default:
                ((AnimatedValue) object).update(value);
                return;
        }
    }
}
