/*
 * Maps an int to another int using target, whose type kind fixes: kind 0 needs a long[] for
 * BandSet.valueAt, any other kind an AbstractStreamBuilder for adjustSize. A mismatch throws on
 * each call, not at construction.
 */
package org.apache.commons.compress.harmony.pack200;

import java.util.function.IntUnaryOperator;

import org.apache.commons.io.build.AbstractStreamBuilder;

public final class IntOperatorDispatcher implements IntUnaryOperator {
	public final int kind;
	public final Object target;
	
	public IntOperatorDispatcher(int kind, Object target) {
		this.kind = kind;
		this.target = target;
	}
	
	
	@Override
	public final int applyAsInt(int a) {
		switch (kind) {
			case 0:
				return BandSet.valueAt((long[]) target, a);
			default:
				return AbstractStreamBuilder.adjustSize((AbstractStreamBuilder) target, a);
		}
	}
}
