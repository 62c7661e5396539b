/*
 * Lets a host snap effects to zero and choose whether transitions animate.
 */
package app.ui.drawable;

public interface FocusableDrawable {

  void reset();

  void setEnabledFlag(boolean enabled);
}
