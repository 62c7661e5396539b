/*
 * Routes many unrelated operations through one class whose kind, fixed at construction, picks what
 * each interface method does. The one-, three- and four-argument apply methods switch on kind to a
 * java.nio.file.Files call, or to commons-io FileUtils.lastModified, casting each Object argument
 * to the type that call needs. Any kind not listed in a switch runs that switch's default branch.
 * authenticate, get and lookup ignore kind and just delegate, which is how Dns.SYSTEM, built with
 * kind 1, resolves host names.
 */
package okhttp3;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.CopyOption;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.attribute.FileAttribute;
import java.util.List;
import java.util.Set;
import java.util.function.BiPredicate;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.function.IOFunction;
import org.apache.commons.io.function.IOQuadFunction;
import org.apache.commons.io.function.IOSupplier;
import org.apache.commons.io.function.IOTriFunction;

public final class FilesDispatcher implements Authenticator, Dns, IOFunction,
		IOSupplier, IOTriFunction, IOQuadFunction{
	/**
	 * Selects the branch in every apply; the same number means different operations in the one-,
	 * three- and four-argument forms.
	 */
	public final int kind;
	
	public FilesDispatcher(int kind) {
		this.kind = kind;
	}
	
	
	/**
	 * Primitive results are boxed, so kind 12 on a Path returns its size as a Long and kind 25
	 * returns a Boolean.
	 */
	@Override
	public final Object apply(Object a) {
		try {
			switch (kind) {
				case 2:
					return FileUtils.lastModified((File) a);
				case 5:
					return Files.list((Path) a);
				case 7:
					return Files.readAllBytes((Path) a);
				case 10:
					return Files.readAllLines((Path) a);
				case 12:
					return Files.size((Path) a);
				case 17:
					return Files.newBufferedReader((Path) a);
				case 19:
					return Files.readSymbolicLink((Path) a);
				case 21:
					return Files.probeContentType((Path) a);
				case 25:
					return Files.isHidden((Path) a);
				case 27:
					return Files.deleteIfExists((Path) a);
				default:
					return Files.getFileStore((Path) a);
			}
		} catch (Throwable a2) {
			// Catches everything, IOException included, and throws it unchanged without this
			// method having to declare it.
			throw rethrow(a2);
		}
	}
	
	@Override
	public final Object apply(Object a, Object b, Object c) 
			throws IOException {
		switch (kind) {
			// Kinds 4 and 23 both write a file: 4 takes the bytes in b, 23 an Iterable of lines.
			case 4:
				return Files.write((Path) a, (byte[]) b, (OpenOption[]) c);
			case 6:
				return Files.walk((Path) a, (Integer) b, (FileVisitOption[]) c);
			case 8:
				return Files.getAttribute((Path) a, (String) b, (LinkOption[]) c);
			case 9:
				return Files.move((Path) a, (Path) b, (CopyOption[]) c);
			case 11:
				return Files.readAttributes((Path) a, (Class) b, (LinkOption[]) c);
			case 13:
				return Files.createTempFile((String) a, (String) b, (FileAttribute[]) c);
			case 14:
				return Files.newBufferedWriter((Path) a, (Charset) b, (OpenOption[]) c);
			case  16:
				return Files.copy((Path) a, (Path) b, (CopyOption[]) c);
			case 23:
				return Files.write((Path) a, (Iterable) b, (OpenOption[]) c);
			case 24:
				return Files.newByteChannel((Path) a, (Set) b, (FileAttribute[]) c);
			default:
				return Files.createSymbolicLink((Path) a, (Path) b, (FileAttribute[]) c);
		}
	}
	
	@Override
	public final Object apply(Object a, Object b, Object c, Object d) 
			throws IOException {
		switch (kind) {
			case 15:
				return Files.find((Path) a, (Integer) b, (BiPredicate) c,
						(FileVisitOption[]) d);
			case 18:
				return Files.setAttribute((Path) a, (String) b, c, (LinkOption[]) d);
			case 20:
				return Files.write((Path) a, (Iterable) b, (Charset) c, (OpenOption[]) d);
			case 22:
				return Files.createTempFile((Path) a, (String) b, (String) c, (FileAttribute[]) d);
			default:
				return Files.walkFileTree((Path) a, (Set) b, (Integer) c, (FileVisitor) d);
		}
	}

	@Override
	public final Request authenticate(Route a, Response b) { return Authenticator.defaultAuthenticate(a, b); }


	@Override
	public final Object get() { return IOUtils.supplyDefault(); }


	@Override
	public List lookup(String a) { return Dns.systemLookup(a); }

	
	/**
	 * T is inferred as RuntimeException at each call site, so the compiler accepts throwing any
	 * Throwable here, while the erased cast lets the original exception through at runtime.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable a) throws T {
		throw (T) a;
	}
}
