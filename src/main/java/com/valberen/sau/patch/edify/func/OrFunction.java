/*
 * Short-circuit OR over two arguments: a first value of TRUE returns TRUE without evaluating the
 * second, FALSE returns the second's result, and any other first value throws.
 */
package com.valberen.sau.patch.edify.func;

import com.valberen.sau.patch.edify.EdifyException;
import com.valberen.sau.patch.edify.Expression;
import com.valberen.sau.patch.edify.FuncExpression;

public class OrFunction extends FuncExpression {

	public OrFunction(String funcExp) {
		super(funcExp);
	}

	public int getArgumentNeeded() {
		return 2;
	}

	public String eval() throws EdifyException {
		if (getArgumentSize() != 2)
			throw new EdifyException(Expression.ERR_ARGUMENT);

		Expression arg1 = (Expression) args.get(0);

		String arg1Str = arg1.eval();

		if (Expression.TRUE.equals(arg1Str)
				|| Expression.FALSE.equals(arg1Str)) {
			if (Expression.FALSE.equals(arg1Str)) {
				Expression arg2 = (Expression) args.get(1);
				// The right side's string is returned without checking it, e.g. UNKNOWN from
				// getprop.
				return arg2.eval();
			} else {
				return Expression.TRUE;
			}
		}

		throw new EdifyException("invalid argument");
	}

}
