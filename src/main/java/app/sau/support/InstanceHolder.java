/*
 * Keeps a single EffectAnimCache, created at class load and shared through a static field.
 */
package app.sau.support;

import app.animation.EffectAnimCache;

public abstract class InstanceHolder {

    public static final EffectAnimCache instance = new EffectAnimCache();

}
