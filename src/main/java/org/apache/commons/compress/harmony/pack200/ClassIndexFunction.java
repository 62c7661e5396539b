/*
 * Maps an object to a key chosen by kind: 0 gives a method or field's index in its class, 1 the
 * constructor form of that index, any other kind ClassBands.classKey of a CPClass.
 */
package org.apache.commons.compress.harmony.pack200;

import java.util.function.Function;

public final class ClassIndexFunction implements Function {
	public final int kind;
	
	public ClassIndexFunction(int kind) {
		this.kind = kind;
	}
	
	
	@Override
	public final Object apply(Object a) {
		switch (kind) {
			case 0:
				return ((CPMethodOrField) a).getIndexInClass();
			case 1:
				return ((CPMethodOrField) a).getIndexInClassForConstructor();
			default:
				return ClassBands.classKey((CPClass) a);
				
		}
	}
}
