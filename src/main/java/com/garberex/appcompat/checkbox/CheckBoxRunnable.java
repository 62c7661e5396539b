/*
 * Runs one of two jobs, chosen by which constructor built it. With a config receiver and context,
 * it fetches config XML and passes it to parseConfig. With a checkbox, it reads the checkbox
 * drawable from styled attributes and applies it. The three shared fields are typed as Object and
 * cast in run according to mode.
 */
package com.garberex.appcompat.checkbox;

import app.config.ConfigReceiver;
import app.opex.common.Logger;
import styleables.ResourceStyleables;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;

import java.lang.ref.WeakReference;

public final class CheckBoxRunnable implements Runnable {
    /**
     * Holds the ConfigReceiver in mode 1 or the AttributeSet in mode 0. In the same way, target
     * holds the Context or a weak reference to the box.
     */
    public final Object attrs;
    public final Object target;
    public final int defStyleAttr;
    public final int mode;

    public CheckBoxRunnable(ConfigReceiver configReceiver, Context context, int action) {
        this.mode = 1;
        this.attrs = configReceiver;
        this.target = context;
        this.defStyleAttr = action;
    }

    public CheckBoxRunnable(COUICheckBox box, AttributeSet attributeSet, int defStyleAttr) {
        this.mode = 0;
        // The box is held weakly, so a queued runnable does not keep the view alive; run returns
        // if the box has been collected.
        this.target = new WeakReference<COUICheckBox>(box);
        this.attrs = attributeSet;
        this.defStyleAttr = defStyleAttr;
    }

    @Override
    public final void run() {
        int defStyleAttr = this.defStyleAttr;
        Object attrs = this.attrs;
        Object target = this.target;
        switch (this.mode) {
            default: {
                Context context = (Context) target;
                ConfigReceiver configReceiver = (ConfigReceiver) attrs;
                String configXml = null;
                // Action 2 also logs when a config was fetched, while action 1 fetches silently.
                // Any other value fetches nothing, so run returns at the null check.
                switch (defStyleAttr) {
                    case 2: {
                        configXml = ConfigReceiver.fetchConfigXml(configReceiver, context);
                        if (configXml == null) break;
                        Logger.logC("ConfigReceiver", "update config my self");
                        break;
                    }
                    case 1: {
                        configXml = ConfigReceiver.fetchConfigXml(configReceiver, context);
                        break;
                    }
                }
                if (configXml == null) return;
                Uri uri = ConfigReceiver.updateListUri;
                configReceiver.parseConfig(context, configXml);
                return;
            }
            case 0:
        }
        COUICheckBox box = (COUICheckBox) ((WeakReference) target).get();
        if (box == null) return;
        // The atomic flag lets only the first run for a box load the drawable; any later run
        // returns at once, whatever thread it is on.
        if (!box.drawableLoadStarted.compareAndSet(false, true)) return;
        long startTime = System.currentTimeMillis();
        boolean debug = COUICheckBox.DEBUG;
        if (debug) {
            Log.d("COUICheckBox", "runnable run, current thread = " + Thread.currentThread() + " start time = " + startTime);
        }
        TypedArray array = box.getContext().obtainStyledAttributes((AttributeSet) attrs, ResourceStyleables.checkBoxAttrs, defStyleAttr, 0);
        Drawable drawable = array.getDrawable(1);
        if (drawable != null) {
            // On the main thread the drawable is applied directly. From any other thread it is
            // posted to the box for its next animation frame.
            if (Looper.getMainLooper() == Looper.myLooper()) {
                COUICheckBox.applyDrawable(box, drawable);
            } else {
                box.postOnAnimation(new androidx.core.content.res.DeferredAction(5, box, drawable));
            }
        }
        if (debug) {
            Log.d("COUICheckBox", "end time = " + (System.currentTimeMillis() - startTime));
        }
        // Recycling is needed because the TypedArray is obtained anew on every run that gets this
        // far.
        array.recycle();
    }
}
