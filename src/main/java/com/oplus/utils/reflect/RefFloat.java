/*
 * Reads and writes one float field by reflection, on the object that checkStub returns for the
 * caller's argument. get and getWithDefault wrap getWithException and turn any failure into a
 * logged default, and set logs failures and drops them.
 */
package com.oplus.utils.reflect;

import android.util.Log;

import java.lang.reflect.Field;

public class RefFloat extends BaseField {
    private static final String TAG = "RefFloat";
    /**
     * Fallback for get, read once when the class loads from the shared BaseRef.DEFAULT_TYPES table
     * under the Float key.
     */
    private static final float DEFAULT_VALUE = (float)BaseRef.DEFAULT_TYPES.get(Float.class);

    public RefFloat(Class<?> clazz, Field field) {
        super(clazz, field, TAG);
    }

    public float get(Object obj) {
        return getWithDefault(obj, DEFAULT_VALUE);
    }

    public float getWithDefault(Object obj, float defaultValue) {
        try {
            return this.getWithException(obj);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            return defaultValue;
        }
    }

    public float getWithException(Object obj) throws IllegalAccessException {
        Object targetObj = this.checkStub(obj);
        // Field.getFloat also reads byte, short, char, int and long fields by widening, and throws
        // for a double field.
        return this.mField.getFloat(targetObj);
    }

    /**
     * A failed write is only logged, so the caller cannot tell that the field kept its old value.
     */
    public void set(Object obj, float value) {
        try {
            Object targetObj = this.checkStub(obj);
            this.mField.setFloat(targetObj, value);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }
}
