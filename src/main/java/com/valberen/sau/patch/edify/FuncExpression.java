/*
 * Base class for function nodes. The parser appends argument nodes in order and asks
 * getArgumentNeeded and argumentSizeOk whether a call can take more, while subclasses read args in
 * eval. toString renders the tree, e.g. F(==, F(getprop, V("x")), V("y")).
 */
package com.valberen.sau.patch.edify;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class FuncExpression implements Expression {
    /**
     * Argument nodes in the order they were added; each entry is an Expression.
     */
    protected List args = new ArrayList();
    protected String name;

    public FuncExpression(String funcName) {
        name = funcName;
    }

    public void addArgument(Expression arg) {
        args.add(arg);
    }

    public void addArgument(String arg) {
        args.add(new ValueExpression(arg));
    }

    public abstract int getArgumentNeeded();

    public int getArgumentSize() {
        return args.size();
    }

    /**
     * A negative count means a minimum of its absolute value, e.g. -2 is satisfied from two
     * arguments on. A non-negative count must be met exactly, and exceeding it throws.
     */
    public final boolean argumentSizeOk() throws EdifyException {
        int neededCount = getArgumentNeeded();
        int curSize = getArgumentSize();
        if (neededCount < 0) {
            if (curSize + neededCount < 0) {
                return false;
            }
            return true;
        }

        if (curSize > neededCount)
            throw new EdifyException("function " + getFuncName()
                    + " has too many argument(" + curSize + "/" + neededCount
                    + ")");

        if (curSize == neededCount)
            return true;

        return false;
    }

    public String getFuncName() {
        return name;
    }

    public abstract String eval() throws EdifyException;

    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append("F(");
        result.append(name);
        Iterator it = args.iterator();
        while (it.hasNext()) {
            Expression argExp = (Expression) it.next();
            result.append(", ");
            result.append(argExp.toString());
        }
        result.append(")");
        return result.toString();
    }
}
