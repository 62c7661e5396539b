/*
 * Callback interface receiving a Context together with a TrackEvent.
 */
package app.sau.support;

import android.content.Context;

import app.track.TrackEvent;

public interface ContextCallback {
    public void onResult(Context ctx, TrackEvent event);
}
