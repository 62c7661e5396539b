/*
 * Clickable text span. On a tap it reports a show_description event, opens the activity behind
 * OpexUtils.createOtaPendingIntent when that returns one, and then dismisses the dialog that holds
 * the span. Its text is drawn in a fixed blue with any shadow removed.
 */
package app.opex2;

import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Color;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import app.opex.common.Logger;
import app.opex.common.OpexHelper;

public final class DescriptionSpan extends ClickableSpan {
    public final Context context;
    public final AlertDialog dialog;

    public DescriptionSpan(Context context, AlertDialog dialog) {
        super();
        this.context = context;
        this.dialog = dialog;
    }

    @Override
    public void onClick(@NonNull View widget) {
        OpexHelper.uploadInstallReminder(context, "show_description");
        Logger.logInfoC("OpexDialogHelper", "User view opex description ");
        PendingIntent mWpPendingIntent = OpexUtils.createOtaPendingIntent(context);
        // With no pending intent nothing is launched, but the dialog is still dismissed below.
        if (mWpPendingIntent != null) {
            context.startActivity(mWpPendingIntent.getIntent());
        }
        dialog.dismiss();
    }

    @Override
    public void updateDrawState(@NonNull TextPaint ds) {
        // Only the color and shadow are set, and nothing else from the default link style is
        // applied.
        ds.setColor(Color.rgb(0, 102, 255));
        ds.clearShadowLayer();
    }
}
