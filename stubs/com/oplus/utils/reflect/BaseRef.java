package com.oplus.utils.reflect;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the vendor reflection library's base: the default value of each field type. */
public class BaseRef {
    public static final Map<Class<?>, Object> DEFAULT_TYPES = new HashMap<>();

    static {
        put(Boolean.class, boolean.class, false);
        put(Byte.class, byte.class, (byte) 0);
        put(Character.class, char.class, (char) 0);
        put(Short.class, short.class, (short) 0);
        put(Integer.class, int.class, 0);
        put(Long.class, long.class, 0L);
        put(Float.class, float.class, 0f);
        put(Double.class, double.class, 0d);
    }

    private static void put(Class<?> boxed, Class<?> primitive, Object value) {
        DEFAULT_TYPES.put(boxed, value);
        DEFAULT_TYPES.put(primitive, value);
    }
}
