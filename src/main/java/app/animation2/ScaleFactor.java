/*
 * Mutable pair of horizontal and vertical scale factors. The no-argument form means no scaling,
 * and toString prints it as 1.0x1.0.
 */
package app.animation2;

import androidx.annotation.NonNull;

public final class ScaleFactor {
    public float scaleX;
    public float scaleY;

    public ScaleFactor(float scaleX, float scaleY) {
        this.scaleX = scaleX;
        this.scaleY = scaleY;
    }

    public ScaleFactor() {
        this.scaleX = 1.0F;
        this.scaleY = 1.0F;
    }

    @NonNull
    @Override
    public String toString() {
        return this.scaleX + "x" + this.scaleY;
    }
}
