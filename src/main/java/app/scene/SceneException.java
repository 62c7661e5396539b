/*
 * Checked exception with no message or cause of its own.
 */
package app.scene;

public final class SceneException extends Exception {
}
