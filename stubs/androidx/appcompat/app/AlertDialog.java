/*
 * Appcompat's real AlertDialog extends AppCompatDialog, not this platform dialog.
 */
package androidx.appcompat.app;

import android.content.Context;

/**
 * Stand-in for appcompat's AlertDialog (its resources and themes can't be built here): the
 * platform android.app.AlertDialog under the appcompat name.
 */
public class AlertDialog extends android.app.AlertDialog {
    public AlertDialog(Context context) {
        super(context);
    }

    public AlertDialog(Context context, int themeResId) {
        super(context, themeResId);
    }
}
