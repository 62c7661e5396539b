/*
 * Holds one shared LifecycleCallbacks instance, built once at class load with kind set to 0.
 */
package app.sau.support;

import lifecycle.LifecycleCallbacks;

public abstract class DefaultSettings {
  public static final LifecycleCallbacks defaults;
  static {
    LifecycleCallbacks settings = new LifecycleCallbacks();
    settings.kind = 0;
    defaults = settings;
  }
}
