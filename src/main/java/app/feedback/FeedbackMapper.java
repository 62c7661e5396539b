/*
 * One Function class whose conversion is chosen by the kind code given to the constructor. apply
 * casts its argument to the type that kind expects and returns the converted value, so a wrong
 * argument type fails with ClassCastException. Kinds 1 to 24 each have their own conversion. Kind
 * 0 ignores its input and returns a new empty ArrayList, and every other value, negative or above
 * 24, takes the default branch.
 */
package app.feedback;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.StringJoiner;
import java.util.concurrent.Future;
import java.util.function.Function;
import java.util.stream.Stream;

import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.compress.harmony.unpack200.IcBands;
import org.apache.commons.compress.harmony.unpack200.SegmentConstantPoolArrayCache;
import org.apache.commons.compress.harmony.unpack200.bytecode.ClassConstantPool;
import org.apache.commons.compress.harmony.unpack200.bytecode.ClassFileEntry;
import org.apache.commons.io.ByteOrderMark;
import org.apache.commons.io.FileSystemUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.lang3.concurrent.UncheckedFuture;
import org.apache.commons.lang3.reflect.MethodUtils;
import org.apache.commons.lang3.tuple.Pair;

public final class FeedbackMapper implements Function {
    /**
     * Fixed at construction, so an instance always applies the same conversion.
     */
    public final int kind;

    public FeedbackMapper(int n) {
        this.kind = n;
    }

    @Override
    public final Object apply(Object object) {
        switch (this.kind) {
            // Listed first but still reached only when no case matches; such instances need a
            // StringJoiner argument.
            default: {
                return ((StringJoiner)object).toString();
            }
            case 24: {
                return ((StringBuilder)object).toString();
            }
            case 23: {
                return ((Method)object).toString();
            }
            case 22: {
                // String.valueOf returns "null" for a null argument, where the toString branches
                // would throw.
                return String.valueOf((Class)object);
            }
            case 21: {
                // Streams the array that kind 20 returns, so those two kinds can be composed to
                // stream a class's declared methods.
                return Stream.of((Method[])object);
            }
            case 20: {
                return ((Class)object).getDeclaredMethods();
            }
            case 19: {
                return MethodUtils.h((Integer)object);
            }
            case 18: {
                return (String)((Pair)object).getKey();
            }
            case 17: {
                return ((Pair)object).getValue();
            }
            case 16: {
                return UncheckedFuture.on((Future)object);
            }
            case 15: {
                // Accepts any type and returns "null" for null.
                return Objects.toString(object);
            }
            case 14: {
                return ((Field)object).getName();
            }
            case 13: {
                return ((ByteOrderMark)object).length();
            }
            case 12: {
                return Objects.toString((Path)object);
            }
            case 11: {
                // Returns the same filter, throwing NullPointerException when it is null.
                return Objects.requireNonNull((IOFileFilter)object);
            }
            case 10: {
                return ((Path)object).toFile();
            }
            case 9: {
                return FileUtils.n((String)object);
            }
            case 8: {
                return FileSystemUtils.a((String)object);
            }
            case 7: {
                return ClassConstantPool.b((ClassFileEntry)object);
            }
            case 6: {
                return ClassConstantPool.d((ClassFileEntry)object);
            }
            case 5: {
                return SegmentConstantPoolArrayCache.CachedArray.a((String)object);
            }
            case 4: {
                return IcBands.b((String)object);
            }
            case 3: {
                // Shallow copy: a new list holding the same element references.
                return new ArrayList((List)object);
            }
            case 2: {
                return ZipFile.N((String)object);
            }
            case 1: {
                return SevenZFile.a((Integer)object);
            }
            // No body: control leaves the switch and reaches the empty list below.
            case 0: 
        }
        return new ArrayList();
    }
}
