/*
 * Orders objects by kind: 0 compares Archive.PackingFile values through PackingUtils, any other
 * kind compares NewAttributeBands through ClassBands. Other argument types throw
 * ClassCastException.
 */
package org.apache.commons.compress.harmony.pack200;

import java.util.Comparator;

public final class PackingComparator implements Comparator {
	public final int kind;
	
	public PackingComparator(int kind) {
		this.kind = kind;
	}
	
	
	@Override
	public final int compare(Object a, Object b) {
		switch (kind) {
			case 0:
				return PackingUtils.comparePackingFiles((Archive.PackingFile) a,
						(Archive.PackingFile) b);
			default:
				return ClassBands.compareAttributeBands((NewAttributeBands) a,
						(NewAttributeBands) b);
		}
	}
}
