/*
 * Evaluates each argument of an Edify call in order and joins the resulting strings, rejecting
 * calls with fewer than two arguments.
 */
package com.valberen.sau.patch.edify.func;

import com.valberen.sau.patch.edify.EdifyException;
import com.valberen.sau.patch.edify.Expression;
import com.valberen.sau.patch.edify.FuncExpression;

public class PlusFunction extends FuncExpression {

    public PlusFunction(String functionName) {
        super(functionName);
    }

    @Override
    public String eval() throws EdifyException {
        // A single argument fails here, even though concatenating it would be harmless.
        if(getArgumentSize() < 2) {
            throw new EdifyException("ERR_ARGUMENT");
        }
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < getArgumentSize(); ++i) {
            // Arguments are evaluated left to right, so "a", "b", "c" yield "abc".
            sb.append(((Expression) args.get(i)).eval());
        }
        return sb.toString();
    }

    @Override
    public int getArgumentNeeded() {
        return -2;
    }
}
