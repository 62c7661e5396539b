/*
 * Provides one shared StateSnapshot, created at class load with no payload and a zero timestamp.
 */
package app.sau.support;

public abstract class StateHolder {
  public static final StateSnapshot payload;
  static {
    StateSnapshot snapshot = new StateSnapshot();
    snapshot.payload = null;
    snapshot.timestamp = 0L;
    payload = snapshot;
  }
}
