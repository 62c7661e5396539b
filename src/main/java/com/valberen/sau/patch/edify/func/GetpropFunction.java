/*
 * Reads the system property named by its single evaluated argument through Android's
 * SystemProperties, returning UNKNOWN when the property has no value.
 */
package com.valberen.sau.patch.edify.func;

import android.os.SystemProperties;

import com.valberen.sau.patch.edify.EdifyException;
import com.valberen.sau.patch.edify.Expression;
import com.valberen.sau.patch.edify.FuncExpression;

public class GetpropFunction extends FuncExpression {

    public GetpropFunction(String funcExp) {
        super(funcExp);
    }

    public int getArgumentNeeded() {
        return 1;
    }

    public String eval() throws EdifyException {
        // Exactly one argument is accepted; any other count throws ERR_ARGUMENT.
        if (getArgumentSize() != 1)
            throw new EdifyException("ERR_ARGUMENT");

        Expression arg1 = (Expression) args.get(0);
        return SystemProperties.get(arg1.eval(), Expression.UNKNOWN);
    }

}
