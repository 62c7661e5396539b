/*
 * Static copy helper that keeps the source file name and reports failure through d4.Logger instead
 * of throwing.
 */
package g3;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Copies a file into a directory under its own name, replacing any file there; false on failure.
 */
public final class FileCopy {
    private FileCopy() {
    }

    public static boolean copy(String srcPath, String destDir) {
        File src = new File(srcPath);
        try {
            // The destination directory must already exist; a missing directory or a missing
            // source ends in the IOException branch.
            Files.copy(src.toPath(), new File(destDir, src.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            d4.Logger.error("C", "FileCopy", "copy " + srcPath + " failed: " + e);
            return false;
        }
    }
}
