/*
 * Called from AnimationValue.notifyListeners, in the order the listeners were added.
 */
package app.animation3;

/**
 * Listener of an animation: told each time the animation's value changes.
 */
public interface OpexStatusReporter {
    void onValueChanged();
}
