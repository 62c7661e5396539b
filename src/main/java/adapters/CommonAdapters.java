/*
 * Holds one shared, static instance of each adapter factory for common JDK types, so every caller
 * that reads a field gets the same object. Most fields build an IndexedAdapterFactory with its own
 * number, which differs from every other one in this class. The field then either exposes that
 * factory bare or binds it to one class through ExactAdapterFactory, and several wrap it in
 * NullSafeAdapter first. Primitive fields pair a primitive class with its box over one indexed
 * factory. The class is abstract and declares only static fields, so all its state lives in those
 * fields.
 */
package adapters;

import app.crypto.util.ConfigElement;
import app.crypto.util.NullSafeAdapter;

import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.util.BitSet;
import java.util.Currency;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicIntegerArray;

/**
 * Shared adapters for common JDK types, together with the factories
 * that bind them to their types.
 */
public abstract class CommonAdapters {
	
	// factories for common adapters
	public static final ExactAdapterFactory classAdapter = 
			new ExactAdapterFactory(Class.class, new NullSafeAdapter(new IndexedAdapterFactory(11), 2), 0);
	
	/**
	 * Built like classAdapter: the null-safe wrapper comes first, then the binding to BitSet
	 * alone.
	 */
	public static final ExactAdapterFactory bitSetAdapter = 
			new ExactAdapterFactory(BitSet.class, new NullSafeAdapter(new IndexedAdapterFactory(21), 2), 0);
	
	/**
	 * Not bound to any class here, unlike the ExactAdapterFactory fields; numberAdapter and the
	 * JSON factories below are left unbound the same way.
	 */
	public static final IndexedAdapterFactory calendarAdapter = new IndexedAdapterFactory(23);
	
	/**
	 * One indexed factory serves both boolean and Boolean; the byte, short, int and char fields
	 * follow the same pairing.
	 */
	public static final PrimitiveAdapterFactory booleanPrimitiveAdapter = 
			new PrimitiveAdapterFactory(boolean.class, Boolean.class, 
			new IndexedAdapterFactory(22));
	
	public static final PrimitiveAdapterFactory bytePrimitiveAdapter = 
			new PrimitiveAdapterFactory(byte.class, Byte.class, 
			new IndexedAdapterFactory(24));
	
	public static final PrimitiveAdapterFactory shortPrimitiveAdapter = 
			new PrimitiveAdapterFactory(short.class, Short.class, 
			new IndexedAdapterFactory(25));
	
	public static final PrimitiveAdapterFactory intPrimitiveAdapter = 
			new PrimitiveAdapterFactory(int.class, Integer.class, 
			new IndexedAdapterFactory(26));
	
	/**
	 * The atomic types, like BitSet and Currency, go through NullSafeAdapter before the exact
	 * binding.
	 */
	public static final ExactAdapterFactory atomicIntegerAdapter = 
			new ExactAdapterFactory(AtomicInteger.class, new NullSafeAdapter(new IndexedAdapterFactory(27), 2), 0);
	
	public static final ExactAdapterFactory atomicBooleanAdapter = 
			new ExactAdapterFactory(AtomicBoolean.class, new NullSafeAdapter(new IndexedAdapterFactory(28), 2), 0);
	
	public static final ExactAdapterFactory atomicIntegerArrayAdapter = 
			new ExactAdapterFactory(AtomicIntegerArray.class, new NullSafeAdapter(new IndexedAdapterFactory(1), 2), 0);
	
	public static final IndexedAdapterFactory numberAdapter = new IndexedAdapterFactory(2);
	
	public static final PrimitiveAdapterFactory charPrimitiveAdapter = 
			new PrimitiveAdapterFactory(char.class, Character.class, 
			new IndexedAdapterFactory(5));
	
	public static final IndexedAdapterFactory jsonNumberAdapter = new IndexedAdapterFactory(7);
	public static final IndexedAdapterFactory jsonElementAdapter = new IndexedAdapterFactory(8);
	public static final IndexedAdapterFactory jsonWriterAdapter = new IndexedAdapterFactory(9);
	
	/**
	 * The String-family, URL, URI, UUID and Locale bindings pass the indexed factory directly,
	 * with no NullSafeAdapter wrapper.
	 */
	public static final ExactAdapterFactory stringAdapter = 
			new ExactAdapterFactory(String.class, new IndexedAdapterFactory(6), 0);
	
	public static final ExactAdapterFactory stringBuilderAdapter = 
			new ExactAdapterFactory(StringBuilder.class, new IndexedAdapterFactory(10), 0);
	
	public static final ExactAdapterFactory stringBufferAdapter = 
			new ExactAdapterFactory(StringBuffer.class, new IndexedAdapterFactory(12), 0);
	
	public static final ExactAdapterFactory urlAdapter = 
			new ExactAdapterFactory(URL.class, new IndexedAdapterFactory(13), 0);
	
	public static final ExactAdapterFactory uriAdapter = 
			new ExactAdapterFactory(URI.class, new IndexedAdapterFactory(14), 0);
	
	/**
	 * Passes 1 as the last argument where most exact bindings pass 0; pathClassAdapter does the
	 * same.
	 */
	public static final ExactAdapterFactory inetAddressAdapter = 
			new ExactAdapterFactory(InetAddress.class, new IndexedAdapterFactory(15),
			1);
	
	public static final ExactAdapterFactory uuidAdapter = 
			new ExactAdapterFactory(UUID.class, new IndexedAdapterFactory(16), 0);
	
	public static final ExactAdapterFactory currencyAdapter = 
			new ExactAdapterFactory(Currency.class, new NullSafeAdapter(new IndexedAdapterFactory(17), 2), 0);
	
	/**
	 * Takes no target class, unlike the exact bindings, only the indexed factory and a number.
	 */
	public static final EnumAdapterFactory enumAdapter = new EnumAdapterFactory(
			new IndexedAdapterFactory(18), 1);
	
	public static final ExactAdapterFactory localeAdapter = 
			new ExactAdapterFactory(Locale.class, new IndexedAdapterFactory(19), 0);
	
	/**
	 * Kept as its own field because pathClassAdapter reuses this very instance, so both fields
	 * refer to one object.
	 */
	public static final IndexedAdapterFactory pathAdapter = new IndexedAdapterFactory(20);
	public static final ExactAdapterFactory pathClassAdapter = 
			new ExactAdapterFactory(ConfigElement.class, pathAdapter, 1);
	
	public static final SimpleAdapterFactory defaultAdapterFactory = new SimpleAdapterFactory(3);
}
