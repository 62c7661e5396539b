/*
 * Checked exception whose message names the algorithm the current scene does not support.
 */
package app.scene;

public final class AlgorithmNotSupportedException extends Exception {

    public AlgorithmNotSupportedException(String algorithm) {
        super("Algorithm(" + algorithm + ") not supported in current scene.");
    }
}
