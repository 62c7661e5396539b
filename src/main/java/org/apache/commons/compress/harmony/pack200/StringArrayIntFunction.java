/*
 * Looks up an element for an int index from values and source, with kind setting source's type.
 * Kind 0 needs a ClassBands for ClassBands.elementAt, 1 an int[] for the unpack200
 * BandSet.referenceAt, and any other kind a String for StringUtils.indexedString.
 */
package org.apache.commons.compress.harmony.pack200;

import java.io.Serializable;
import java.util.function.IntFunction;

import org.apache.commons.lang3.StringUtils;

public final class StringArrayIntFunction implements IntFunction {
	public final Object source;
	public final int kind;
	public final String[] values;
	
	public StringArrayIntFunction(String[] values, Serializable source, int kind) {
		this.kind = kind;
		this.values = values;
		this.source = source;
	}

	/**
	 * Fixes kind at 0, so this form always uses ClassBands.elementAt.
	 */
	public StringArrayIntFunction(ClassBands source, String[] values) {
		kind = 0;
		this.source = source;
		this.values = values;
	}
	
	
	@Override
	public final Object apply(int a) {
		switch (kind) {
			case 0:
				return ClassBands.elementAt((ClassBands) source, values, a);
			case 1:
				return org.apache.commons.compress.harmony.unpack200.BandSet.referenceAt(values, (int[]) source, a);
			default:
				return StringUtils.indexedString(values, (String) source, a);
		}
	}
}
