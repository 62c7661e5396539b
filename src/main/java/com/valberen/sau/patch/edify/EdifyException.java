/*
 * Checked exception carrying a parse or evaluation error message.
 */
package com.valberen.sau.patch.edify;

public class EdifyException extends Exception {

	private static final long serialVersionUID = -7149165011082050547L;

	public EdifyException(String message) {
		super(message);
	}

}
