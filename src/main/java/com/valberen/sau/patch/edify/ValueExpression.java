/*
 * Literal leaf whose eval drops one pair of surrounding double quotes, so "\"abc\"" gives abc;
 * other tokens come back unchanged.
 */
package com.valberen.sau.patch.edify;

public class ValueExpression implements Expression {
	private String value;

	public ValueExpression(String v) {
		value = v;
	}

	public String eval() {
		if (value.startsWith("\"") && value.endsWith("\"")) {
			return value.substring(1, value.length() - 1);
		} else {
			return value;
		}
	}

	public String toString() {
		return "V(" + value + ")";
	}

}
