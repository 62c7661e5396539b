package utils;

/**
 * Path name helper of the animation loader.
 */
public final class PathHelper {
    /** True when path ends with suffix; a null path never does. */
    public static boolean endsWith(String path, String suffix) {
        return path != null && path.endsWith(suffix);
    }
}
