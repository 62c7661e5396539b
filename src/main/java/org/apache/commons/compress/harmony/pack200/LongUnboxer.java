/*
 * Unboxes a Long; null throws NullPointerException, other types ClassCastException.
 */
package org.apache.commons.compress.harmony.pack200;

import java.util.function.ToLongFunction;

public final class LongUnboxer implements ToLongFunction {

	@Override
	public final long applyAsLong(Object a) {
		long result = (Long) a;
		return result;
	}
}
