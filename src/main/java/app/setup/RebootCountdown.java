/*
 * Counts down five seconds in one-second ticks and writes the remaining seconds into the title of
 * the owner's dialog through a plural string, then reboots the device. The owner must hold an
 * AlertDialog in extra and a PowerManager in systemService, because both are cast here. For
 * example, a tick with 4999 ms left shows 4, because the division truncates.
 */
package app.setup;

import android.os.CountDownTimer;
import android.os.PowerManager;

import androidx.appcompat.app.AlertDialog;

import com.oplus.sau.R;

import app.opex2.OpexNotificationHelper;

public final class RebootCountdown extends CountDownTimer {
    public final OpexNotificationHelper owner;

    public RebootCountdown(OpexNotificationHelper notificationHelper) {
        super(5000, 1000);
        this.owner = notificationHelper;
    }

    @Override // android.os.CountDownTimer
    public final void onFinish() {
        OpexNotificationHelper helper = this.owner;
        String entry = helper.context.getResources()
                .getQuantityString(R.plurals.device_reboot_dialog_msg_d, 0, 0);
        ((AlertDialog) helper.extra).setTitle(entry);
        ((PowerManager) helper.systemService)
                .reboot("reboot");
    }

    @Override // android.os.CountDownTimer
    public final void onTick(long j) {
        OpexNotificationHelper helper = this.owner;
        String entry = helper.context.getResources()
                .getQuantityString(R.plurals.device_reboot_dialog_msg_d, (int) j / 1000, Long.valueOf(j / 1000));
        ((AlertDialog) helper.extra).setTitle(entry);
    }
}
