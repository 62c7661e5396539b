/*
 * Groups fixed integer id arrays, one per kind of styled attribute, as public static constants
 * with no behaviour of their own.
 */
package app.styleable;

/**
 * Attribute id arrays used to read styled attributes.
 */
public abstract class StyleableIds {
    /**
     * Eleven ids, the longest group; iconAttrs holds just one.
     */
    public static final int[] generalAttrs = new int[]{
            16842927, 2130968744, 2130968745, 2130969075, 2130969169, 2130969186, 2130969189,
            2130969191, 2130969194, 2130969196, 2130969503
    };

    public static final int[] iconAttrs = new int[]{
            2130968708
    };

    public static final int[] tabAttrs = new int[]{
            2130968709, 2130969291, 2130969293
    };

    public static final int[] bannerAttrs = new int[]{
            2130968680, 2130968684, 2130969165, 2130969489
    };
}
