/*
 * Provides a SimpleFileVisitor base whose visitFileFailed delegates to a function fixed at
 * construction. The no-argument constructor keeps SimpleFileVisitor's behavior of rethrowing the
 * exception. The other constructor lets a caller supply a replacement, for example one that
 * returns CONTINUE.
 */
package org.apache.commons.io.file;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.util.Objects;

import org.apache.commons.io.function.IOBiFunction;

/**
 * Skeletal class for PathVisitors.
 */
public abstract class SimplePathVisitor extends SimpleFileVisitor<Path> implements PathVisitor {

    private final IOBiFunction<Path, IOException, FileVisitResult> visitFileFailedFunction;

    /**
     * Constructs an instance for subclasses.
     */
    public SimplePathVisitor() {
        // Here super binds to SimpleFileVisitor's method, not to the override below, so the call
        // does not loop back into visitFileFailed.
        this.visitFileFailedFunction = (p, e) -> super.visitFileFailed(p, e);
    }

    /**
     * Constructs an instance for subclasses.
     *
     * @param visitFileFailed Called by {@link #visitFileFailed(Path, IOException)}.
     */
    public SimplePathVisitor(final IOBiFunction<Path, IOException, FileVisitResult> visitFileFailed) {
        this.visitFileFailedFunction = Objects.requireNonNull(visitFileFailed, "visitFileFailed");
    }

    @Override
    public FileVisitResult visitFileFailed(final Path file, final IOException exc) throws IOException {
        return visitFileFailedFunction.apply(file, exc);
    }

}
