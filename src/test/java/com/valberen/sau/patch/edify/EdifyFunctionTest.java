/*
 * Builds expression trees by hand, without the parser. A getprop node is the first argument of an
 * equality node whose second argument is a quoted string, and an OrFunction takes two such trees.
 * The first test sets a property through Robolectric's SystemProperties and checks the TRUE and
 * FALSE constants that eval returns. The second checks that a wrong argument count and a
 * non-boolean operand throw EdifyException.
 */
package com.valberen.sau.patch.edify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.os.SystemProperties;

import com.valberen.sau.patch.edify.func.EqualsFunction;
import com.valberen.sau.patch.edify.func.GetpropFunction;
import com.valberen.sau.patch.edify.func.OrFunction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The edify conditions an update script's asserts rest on: getprop, ==, != and ||. */
@RunWith(RobolectricTestRunner.class)
public class EdifyFunctionTest {

    private static FuncExpression propEquals(String op, String prop, String value) {
        GetpropFunction getprop = new GetpropFunction("getprop");
        // Literal arguments keep their double quotes, as they appear in a script.
        getprop.addArgument("\"" + prop + "\"");
        EqualsFunction equals = new EqualsFunction(op);
        equals.addArgument(getprop);
        // The second argument is a quoted string, compared with the property value the first
        // argument yields.
        equals.addArgument("\"" + value + "\"");
        return equals;
    }

    @Test
    public void comparesSystemPropertiesAndShortCircuitsOr() throws EdifyException {
        SystemProperties.set("ro.product.device", "alpha");
        assertEquals(Expression.TRUE, propEquals("==", "ro.product.device", "alpha").eval());
        assertEquals(Expression.FALSE, propEquals("!=", "ro.product.device", "alpha").eval());
        // An unset property does not equal "alpha", so == yields FALSE instead of throwing.
        assertEquals(Expression.FALSE, propEquals("==", "ro.unset.prop", "alpha").eval());

        OrFunction or = new OrFunction("||");
        // The first operand is false for device alpha, so the TRUE can only come from the second.
        or.addArgument(propEquals("==", "ro.product.device", "beta"));
        or.addArgument(propEquals("==", "ro.product.device", "alpha"));
        assertEquals(Expression.TRUE, or.eval());
    }

    @Test
    public void rejectsWrongArgumentsAndNonBooleanOperands() {
        EqualsFunction equals = new EqualsFunction("==");
        equals.addArgument("a");
        // A single argument makes eval throw.
        assertThrows(EdifyException.class, equals::eval);
        equals.addArgument("a");
        equals.addArgument("a");
        // A third argument makes argumentSizeOk throw, so == takes exactly two.
        assertThrows(EdifyException.class, equals::argumentSizeOk);

        OrFunction or = new OrFunction("||");
        // The bare string "maybe" is neither TRUE nor FALSE, so eval throws even though the other
        // operand is TRUE.
        or.addArgument("maybe");
        or.addArgument(Expression.TRUE);
        assertThrows(EdifyException.class, or::eval);
    }
}
