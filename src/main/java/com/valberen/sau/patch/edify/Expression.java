/*
 * Contract for expression nodes, whose eval yields a string; the constants are the result strings
 * and error messages that functions return or throw.
 */
package com.valberen.sau.patch.edify;

public interface Expression {
	public static final String OK = "OK";
	public static final String FAIL = "FAIL";
	public static final String UNKNOWN = "UNKNOWN";
	public static final String NULL = "NULL";
	public static final String TRUE = "TRUE";
	public static final String FALSE = "FALSE";
	public static final String ABORT = "ABORT";
	public static final String ERR_ARGUMENT = "ERR_ARGUMENT";

	public String eval() throws EdifyException;
}
