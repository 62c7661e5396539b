package com.oplus.util;

/** Stand-in for the vendor framework's checked cast helper. */
public class OplusTypeCastingHelper {
    /** The object as the given type, or null when it is not one. */
    public static <T> T typeCasting(Class<T> type, Object obj) {
        return type.isInstance(obj) ? type.cast(obj) : null;
    }
}
