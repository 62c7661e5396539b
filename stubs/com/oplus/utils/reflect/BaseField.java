package com.oplus.utils.reflect;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Stand-in for the vendor reflection library's field wrapper base: mField is the (accessible)
 * field; checkStub gives the object to read from (null for a static field) or throws when the
 * object can't hold the field.
 */
public class BaseField {
    protected final Class<?> mClass;
    protected final Field mField;
    protected final String mTag;

    public BaseField(Class<?> clazz, Field field, String tag) {
        mClass = clazz;
        mField = field;
        mTag = tag;
        field.setAccessible(true);
    }

    protected Object checkStub(Object obj) {
        if (Modifier.isStatic(mField.getModifiers())) {
            return null;
        }
        if (!mField.getDeclaringClass().isInstance(obj)) {
            throw new IllegalArgumentException(mTag + ": " + obj + " has no field " + mField.getName());
        }
        return obj;
    }

    /** The type's default (0, false) for a primitive field, else null. */
    protected Object getDefaultValue() {
        return BaseRef.DEFAULT_TYPES.get(mField.getType());
    }
}
