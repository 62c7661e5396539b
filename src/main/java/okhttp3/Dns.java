package okhttp3;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;

/**
 * A domain name service that resolves IP addresses for host names.
 */
public interface Dns {
	/** A DNS that uses {@link InetAddress#getAllByName} to ask the underlying operating system to look up IP addresses. */
	Dns SYSTEM =  
			new FilesDispatcher(1);
	
	/**
	 * Returns the IP addresses of {@code hostname}.
	 */
	List<InetAddress> lookup(String hostname);
	
	static List<InetAddress> systemLookup(String hostname) {
		return lookupSystem(hostname);
	}
	
	private static List<InetAddress> lookupSystem(String hostname) {
		try {
			// A null hostname becomes an UnknownHostException rather than reaching getAllByName.
			if (hostname == null) {
				throw new UnknownHostException("hostname == null");
			}
			try {
				InetAddress[] addresses = InetAddress.getAllByName(hostname);
				return Arrays.asList(addresses);
			} catch (NullPointerException e) {
				UnknownHostException unknownHostException =
						new UnknownHostException("Broken system behaviour for dns lookup of " + hostname);
				unknownHostException.initCause(e);
				throw unknownHostException;
			}
		} catch (Throwable thrown) {
			// passes checked lookup failures on without declaring them
			throw rethrow(thrown);
		}
	}
	
	/**
	 * The unchecked cast lets a checked Throwable escape without a throws clause. The
	 * RuntimeException return is never produced; it only allows "throw rethrow(...)".
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
