/*
 * Compares the two evaluated arguments as exact, case-sensitive strings; one class serves both
 * "==" and "!=", told apart by the name FunctonFactory passed in.
 */
package com.valberen.sau.patch.edify.func;

import com.valberen.sau.patch.edify.EdifyException;
import com.valberen.sau.patch.edify.Expression;
import com.valberen.sau.patch.edify.FuncExpression;

public class EqualsFunction extends FuncExpression {

    public EqualsFunction(String funcExp) {
        super(funcExp);
    }

    public int getArgumentNeeded() {
        return 2;
    }

    public String eval() throws EdifyException {
        if (getArgumentSize() != 2)
            throw new EdifyException("ERR_ARGUMENT");

        String arg1 = ((Expression) args.get(0)).eval();
        String arg2 = ((Expression) args.get(1)).eval();
        // A null result from either side throws with the NULL message instead of comparing.
        if (arg1 == null || arg2 == null)
            throw new EdifyException(Expression.NULL);

        if ("==".equals(getFuncName())) {
            return arg1.equals(arg2)?Expression.TRUE:Expression.FALSE;
        } else if ("!=".equals(getFuncName())) {
            return arg1.equals(arg2)?Expression.FALSE:Expression.TRUE;
        }

        // Any other function name yields FALSE.
        return Expression.FALSE;
    }

}
