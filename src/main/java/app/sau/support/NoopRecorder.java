/*
 * Meets ContextCallback with an onResult that does nothing, so callers can record unconditionally.
 */
package app.sau.support;

import android.content.Context;

import app.track.TrackEvent;

/**
 * The recorder EffectAnimCache keeps when the device has no statistics provider: events are
 * dropped.
 */
public final class NoopRecorder implements ContextCallback {
    @Override
    public void onResult(Context ctx, TrackEvent event) {
    }
}
