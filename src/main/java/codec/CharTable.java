/*
 * A singleton carrying a character alphabet and three fixed-length int arrays whose entries index
 * into it.
 */
package codec;

/**
 * The character table that OpexHelper spells its fallback class names from, one index per
 * character. What the table spells is the code's hidden text, which is not restored: the table
 * holds a single placeholder character, so a spelled name never names a loadable class and the
 * callers end on their own "class not found" paths. The index arrays have the lengths the callers
 * read.
 */
public final class CharTable {

    private static final CharTable INSTANCE = new CharTable();

    /**
     * The arrays are public and final, so the references are fixed but their elements can still be
     * written.
     */
    public static final char[] alphabet = {'?'};
    public static final int[] buildIndices = new int[23];
    public static final int[] extraIndices = new int[17];
    public static final int[] wrapperIndices = new int[32];

    private CharTable() {
    }

    /**
     * Always returns the single instance built at class load.
     */
    public static CharTable getInstance() {
        return INSTANCE;
    }
}
