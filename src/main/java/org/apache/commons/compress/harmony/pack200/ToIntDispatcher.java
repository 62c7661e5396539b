/*
 * Reduces an object to an int by kind: 0 and 1 take Archive.SegmentUnit sizes of a class reader or
 * a packing file, and 2 unboxes an Integer, throwing on null. Any other kind converts a String
 * through MetadataBandGroup.intValueOf.
 */
package org.apache.commons.compress.harmony.pack200;

import java.util.function.ToIntFunction;

public final class ToIntDispatcher implements ToIntFunction {
	public final int kind;
	
	public ToIntDispatcher(int kind) {
		this.kind = kind;
	}
	
	
	@Override
	public final int applyAsInt(Object a) {
		switch (kind) {
			case 0:
				return Archive.SegmentUnit.classReaderSize((Pack200ClassReader) a);
			case 1:
				return Archive.SegmentUnit.packingFileSize((Archive.PackingFile) a);
			case 2:
				return (Integer) a;
			default:
				return MetadataBandGroup.intValueOf((String) a);
		}
	}
}
