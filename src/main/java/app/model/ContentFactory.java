/*
 * Implemented by shape items; createContent is called with the drawable, the composition and the
 * owning layer, and may return null.
 */
package app.model;

import app.content.ContentNode;
import app.layer.AnimationOptions;

/**
 * A parsed shape item that makes the content a layer draws (null when it draws nothing itself).
 */
public interface ContentFactory {
    ContentNode createContent(com.oplus.anim.g_2 drawable, com.oplus.anim.a_2 composition, AnimationOptions layer);
}
