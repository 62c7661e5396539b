package com.garberex.component.responsiveui;

import android.os.Handler;
import android.os.Looper;

import com.garberex.component.responsiveui.status.WindowFeature;

/**
 * Stand-in for the maker's UI library responsive feature holder: b holds the current window
 * feature, set on the main thread or posted to it (as a LiveData would).
 */
public class ResponsiveUIFeature {
    public final Value b = new Value();

    public static class Value {
        private volatile WindowFeature mValue;

        public WindowFeature getValue() {
            return mValue;
        }

        public void setValue(WindowFeature value) {
            mValue = value;
        }

        public void postValue(WindowFeature value) {
            new Handler(Looper.getMainLooper()).post(() -> setValue(value));
        }
    }
}
