package ui.input.compat;

/**
 * Marker of the input widgets' style contracts; it declares no members.
 */
public interface InputStyleBase {
}
