package org.apache.commons.compress.harmony.pack200;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import app.opex.common.Logger;

/**
 * Contains helper procedures for building and logging messages
 */
public abstract class LogUtils {
	
	// write the bytes to the stream and return a new StringBuilder starting with the given text
	public static StringBuilder writeThenBuilder(OutputStream out, byte[] written, String initial) 
			throws IOException {
		// The bytes are written first. If the write throws, no builder is returned.
		out.write(written);
		return new StringBuilder(initial);
	}
	
	// log the prefix followed by the exception under the given tag
	public static void logParseFailure(String prefix, NumberFormatException e, String tag) {
		// The logged text is the prefix followed by the exception's toString().
		Logger.logC(tag, new StringBuilder(prefix).append(e).toString());
	}
	
	// append two ints, each followed by a given text, then log the builder's contents
	public static void appendAndLog(StringBuilder builder, int a, String delim1, int b, 
			String end) {
		builder.append(a);
		builder.append(delim1);
		builder.append(b);
		builder.append(end);
		Logger.logC("Pack200", builder.toString());
	}
	
	
	/**
	 * Unlike its neighbours, this only appends and never logs.
	 */
	public static void appendFields(StringBuilder builder, int length, String delim1, String delim2,
			String delim3) {
		builder.append(length);
		builder.append(delim1);
		builder.append(delim2);
		builder.append(delim3);
	}
	
	/**
	 * Appends the size and then the delimiter, then logs the whole builder. A null list throws
	 * NullPointerException.
	 */
	public static void appendListSize(List toLog, StringBuilder builder, String delim) {
		builder.append(toLog.size());
		builder.append(delim);
		Logger.logC("Pack200", builder.toString());
	}
	
	// name of a JSON token kind given by its number
	public static String jsonTokenName(int token) {
		// Token numbers run 1 to 10. Any other value returns the four-letter string "null", not a
		// null reference.
		switch (token) {
			case 1:
				return "BEGIN_ARRAY";
			case 2:
				return "END_ARRAY";
			case 3:
				return "BEGIN_OBJECT";
			case 4:
				return "END_OBJECT";
			case 5:
				return "NAME";
			case 6:
				return "STRING";
			case 7:
				return "NUMBER";
			case 8:
				return "BOOLEAN";
			case 9:
				return "NULL";
			case 10:
				return "END_DOCUMENT";
			default:
				return "null";
		}
	}
}
