/*
 * Reads and writes one field of any type by reflection, on the object that checkStub resolves from
 * the caller's argument. Read failures fall back to a caller value or to the inherited
 * getDefaultValue, and write failures are only logged.
 */
package com.oplus.utils.reflect;

import android.util.Log;

import java.lang.reflect.Field;

public class RefObject extends BaseField {
    private static final String TAG = "RefObject";

    public RefObject(Class<?> clazz, Field field) {
        super(clazz, field, TAG);
    }

    public Object get(Object obj) {
        return getWithDefault(obj, null);
    }

    public Object getWithDefault(Object obj, Object defaultValue) {
        try {
            return this.getWithException(obj);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            // A null defaultValue counts as "none given", so get, which passes null, always falls
            // back to getDefaultValue on failure.
            return defaultValue != null ? defaultValue : this.getDefaultValue();
        }
    }

    public Object getWithException(Object obj) throws IllegalAccessException {
        Object targetObj = this.checkStub(obj);
        // Field.get boxes primitive fields, so an int field comes back as an Integer.
        return this.mField.get(targetObj);
    }

    public void set(Object obj, Object value) {
        try {
            Object targetObj = this.checkStub(obj);
            // For a primitive field, Field.set unboxes the value and throws if its type does not
            // fit, and that error is logged here.
            this.mField.set(targetObj, value);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }
}
