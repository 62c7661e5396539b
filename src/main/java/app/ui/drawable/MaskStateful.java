/*
 * Callbacks the mask drawables implement to start, cancel and react per key.
 */
package app.ui.drawable;

public interface MaskStateful {

    void start();

    void cancel();

    void updateState(int stateKey);
}
