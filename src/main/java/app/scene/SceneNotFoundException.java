/*
 * Checked exception whose message names the scene that was not found.
 */
package app.scene;

public final class SceneNotFoundException extends Exception {
    public SceneNotFoundException(String scene) {
        super("Scene(" + scene + ") not found.");
    }
}
