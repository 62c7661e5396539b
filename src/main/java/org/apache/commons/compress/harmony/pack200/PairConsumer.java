/*
 * Handles key-value pairs whose types depend on kind. Kind 0 takes an Integer index and value and
 * passes them, with map and with other as an ArrayList, to BandSet.collectEntry. Any other kind
 * takes a String key and a BackgroundInitializer for
 * MultiBackgroundInitializer.processInitializer, so map and other must both be HashMaps, since
 * each is cast.
 */
package org.apache.commons.compress.harmony.pack200;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import org.apache.commons.lang3.concurrent.BackgroundInitializer;
import org.apache.commons.lang3.concurrent.MultiBackgroundInitializer;

public final class PairConsumer implements BiConsumer {
	public final int kind;
	public final Map map;
	public final Object other;
	
	public PairConsumer(Map map, Object other, int kind) {
		this.kind = kind;
		this.map = map;
		this.other = other;
	}
	
	
	@Override
	public final void accept(Object a, Object b) {
		switch (kind) {
			case 0: {
				Integer index = (Integer) a;
				Integer value = (Integer) b;
				ArrayList list = (ArrayList) other;
				BandSet.collectEntry(map, list, index, value);
			} return;
			default: {
				String key = (String) a;
				BackgroundInitializer initializer = (BackgroundInitializer) b;
				HashMap initializers = (HashMap) other;
				MultiBackgroundInitializer.processInitializer((HashMap) map, initializers, key, initializer);
			}
		}
	}
}
