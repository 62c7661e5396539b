/*
 * Holds two fixed arrays of attribute IDs as shared public constants.
 */
package app.attrs;

public abstract class ThemeAttrIds {
    public static final int[] themeAttrs = new int[]{2130969380, 2130969381};
    public static final int[] widgetAttrs = new int[]{2130969000};
}
