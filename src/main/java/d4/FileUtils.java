/*
 * File-system helpers for the work directory on shared storage, for creating directories and for
 * setting POSIX permissions. Failures come back as null or false instead of being thrown, so
 * callers must check every result.
 */
package d4;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.util.EnumSet;
import java.util.Set;

/**
 * File helpers of the patch functions. The work directory is ".OTA" on the shared storage; it is
 * null while that storage is not mounted.
 */
public final class FileUtils {
    private FileUtils() {
    }

    public static File getWorkDir() {
        // Only the read-write mounted state counts; read-only or absent storage gives null.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return null;
        }
        return new File(Environment.getExternalStorageDirectory(), ".OTA");
    }

    public static boolean prepareDir(String path) {
        File dir = new File(path);
        // Returns true when the directory already exists or was created along with its parents,
        // and false when a file occupies the path or creation fails.
        return dir.isDirectory() || dir.mkdirs();
    }

    public static boolean setPermissions(String path, PosixFilePermission... permissions) {
        // The set starts empty, so any permission not passed is removed; an empty argument list
        // clears all permission bits, and duplicates collapse.
        Set<PosixFilePermission> set = EnumSet.noneOf(PosixFilePermission.class);
        for (PosixFilePermission permission : permissions) {
            set.add(permission);
        }
        try {
            Files.setPosixFilePermissions(Paths.get(path), set);
            return true;
        } catch (IOException | UnsupportedOperationException e) {
            Logger.error("C", "FileUtils", "setPermissions failed: " + e);
            return false;
        }
    }
}
