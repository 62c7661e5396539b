/*
 * Reads and writes one short field by reflection, on the object that checkStub returns for the
 * caller's argument. The get methods fall back to a logged default on any exception, and set logs
 * failures without rethrowing.
 */
package com.oplus.utils.reflect;

import android.util.Log;

import java.lang.reflect.Field;

public class RefShort extends BaseField {
    private static final String TAG = "RefShort";
    /**
     * Fallback for get, read at class load from BaseRef.DEFAULT_TYPES under the Short key.
     */
    private static final short DEFAULT_VALUE = (short)BaseRef.DEFAULT_TYPES.get(Short.class);

    public RefShort(Class<?> clazz, Field field) {
        super(clazz, field, TAG);
    }

    public short get(Object obj) {
        return this.getWithDefault(obj, DEFAULT_VALUE);
    }

    public short getWithDefault(Object obj, short defaultValue) {
        try {
            return this.getWithException(obj);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            return defaultValue;
        }
    }

    public short getWithException(Object obj) throws IllegalAccessException {
        Object targetObj = this.checkStub(obj);
        // Field.getShort widens only from a byte field, so reading an int or long field this way
        // throws.
        return this.mField.getShort(targetObj);
    }

    public void set(Object obj, short value) {
        try {
            Object targetObj = this.checkStub(obj);
            // setShort can also fill int, long, float or double fields by widening, and any
            // failure is only logged.
            this.mField.setShort(targetObj, value);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }
}
