/*
 * Parses one assert line with Edify.parse and evaluates it under two device names. A separate test
 * checks what parse returns for an unknown function and what it throws for a line without a
 * terminator.
 */
package com.valberen.sau.patch.edify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.os.SystemProperties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** An updater-script assert line parsed by Edify and evaluated against the device. */
@RunWith(RobolectricTestRunner.class)
public class EdifyScriptTest {
    /**
     * The abort message contains escaped quotes, so parsing succeeds only if \" inside a string
     * literal is read correctly.
     */
    private static final String DEVICE_ASSERT =
            "getprop(\"ro.product.device\") == \"alpha\" || abort(\"This package is for \\\"alpha\\\" devices\");";

    @Test
    public void deviceAssertPassesOnItsDeviceAndAbortsElsewhere() throws EdifyException {
        SystemProperties.set("ro.product.device", "alpha");
        assertEquals(Expression.TRUE, Edify.parse(DEVICE_ASSERT).eval());

        SystemProperties.set("ro.product.device", "beta");
        // The line is parsed again and evaluated with the property now set to beta.
        Expression other = Edify.parse(DEVICE_ASSERT);
        EdifyException aborted = assertThrows(EdifyException.class, other::eval);
        // The abort is thrown as an exception whose message is the ABORT constant, not the package
        // text.
        assertEquals(Expression.ABORT, aborted.getMessage());
    }

    @Test
    public void unknownFunctionsAndUnterminatedLinesAreNotParsed() throws EdifyException {
        // An unknown function such as assert gives null instead of an exception. A line with no
        // closing semicolon throws.
        assertNull(Edify.parse("assert(getprop(\"ro.product.device\") == \"alpha\");"));
        assertThrows(EdifyException.class, () -> Edify.parse("getprop(\"ro.product.device\")"));
    }
}
