/*
 * Declares no members of its own and only extends InputStyleBase.
 */
package ui.input.compat;

public interface InputStyleContract extends InputStyleBase {
}
