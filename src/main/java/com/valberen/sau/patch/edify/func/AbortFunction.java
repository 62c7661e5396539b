/*
 * Takes one argument, logs its evaluated value as a warning, then always throws EdifyException
 * with the ABORT message, so eval never returns normally.
 */
package com.valberen.sau.patch.edify.func;

import com.valberen.sau.patch.edify.EdifyException;
import com.valberen.sau.patch.edify.Expression;
import com.valberen.sau.patch.edify.FuncExpression;

import d4.Logger;

public class AbortFunction extends FuncExpression {

	public AbortFunction(String funcName) {
		super(funcName);
	}

	public int getArgumentNeeded() {
		return 1;
	}

	public String eval() throws EdifyException {
		if (getArgumentSize() != 1)
			throw new EdifyException(Expression.ERR_ARGUMENT);

		Expression abortExp = (Expression) args.get(0);
		Logger.warn("C", "PatchParser", "abort(" + abortExp.eval() + ")");

		throw new EdifyException(Expression.ABORT);
	}

}
