/*
 * Reads and writes one long field by reflection, on the object that checkStub returns for the
 * caller's argument. The get methods wrap getWithException and replace any exception with a logged
 * default, and set only logs failures.
 */
package com.oplus.utils.reflect;

import android.util.Log;

import java.lang.reflect.Field;

public class RefLong extends BaseField {
    private static final String TAG = "RefLong";
    /**
     * Fallback for get, taken at class load from BaseRef.DEFAULT_TYPES under the Long key.
     */
    private static final long DEFAULT_VALUE = (long)BaseRef.DEFAULT_TYPES.get(Long.class);

    public RefLong(Class<?> clazz, Field field) {
        super(clazz, field, TAG);
    }

    public long get(Object obj) {
        return getWithDefault(obj, DEFAULT_VALUE);
    }

    public long getWithDefault(Object obj, long defaultValue) {
        try {
            return this.getWithException(obj);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            return defaultValue;
        }
    }

    public long getWithException(Object obj) throws IllegalAccessException {
        Object targetObj = this.checkStub(obj);
        // Field.getLong also reads byte, short, char and int fields by widening, and throws for
        // float or double fields.
        return this.mField.getLong(targetObj);
    }

    /**
     * Write errors are logged and swallowed, so nothing tells the caller that the field was left
     * unchanged.
     */
    public void set(Object obj, long value) {
        try {
            Object targetObj = this.checkStub(obj);
            this.mField.setLong(targetObj, value);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }
}
