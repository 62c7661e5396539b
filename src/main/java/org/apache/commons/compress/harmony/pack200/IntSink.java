/*
 * Sends each int to target: kind 0 adds it to an IntList, any other kind appends it to a
 * SegmentHeader as a band coding specifier. Target is cast on every call.
 */
package org.apache.commons.compress.harmony.pack200;

import java.util.function.IntConsumer;

public final class IntSink implements IntConsumer {
	public final int kind;
	public final Object target;
	
	public IntSink(int kind, Object target) {
		this.kind = kind;
		this.target = target;
	}
	
	
	@Override
	public final void accept(int a) {
		switch (kind) {
			case 0: {
				IntList intList = (IntList) target;
				intList.add(a);
			} return;
			default: {
				SegmentHeader header = (SegmentHeader) target;
				header.appendBandCodingSpecifier(a);
			}
		}
	}
}
