package app.sau.support;

/**
 * The shared default is built once when the class loads, with kind set to 0.
 */
public abstract class DefaultSettings {
  public static final AppQueryInfo defaults;
  static {
    AppQueryInfo settings = new AppQueryInfo();
    settings.kind = 0;
    defaults = settings;
  }
}
