/*
 * Posts and updates the opex notifications under one fixed id, 10000, so download progress,
 * install success and install failure replace one another in the same slot. The type-0 instance,
 * which getInstance creates, holds the NotificationManager and makes sure both channels exist. A
 * type-1 instance holds the PowerManager instead and serves OpexDialogClickListener's reboot
 * action. notifyProgress builds its ongoing builder once, keeps it in progressBuilder and
 * refreshes only the progress and text afterwards. cancelNotification drops that builder, so the
 * next progress call builds it again.
 */
package app.opex2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.BidiFormatter;

import com.oplus.sau.R;
import com.valberen.sau.opex.service.OpexWorkService;

import java.text.DecimalFormat;

import app.opex.common.Logger;
import app.opex.common.OpexHelper;

public final class OpexNotificationHelper {
    public static volatile OpexNotificationHelper instance;
    public final Context context;
    /**
     * Typed as Object because it holds either a PowerManager or a NotificationManager, depending
     * on type; every use casts it to the matching class.
     */
    public final Object systemService;

    /**
     * Kept between notifyProgress calls; null means it must be rebuilt together with its stop
     * action.
     */
    public Object progressBuilder;
    public Object pauseBuilder;
    public Object extra;

    // type 1 holds the PowerManager, any other type the NotificationManager with its channels
    public OpexNotificationHelper(Context context, int type) {
        // Type 1 skips channel setup and leaves progressBuilder and extra at their default of
        // null.
        switch (type) {
            case 1:
                this.context = context;
                this.systemService = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                return;
            default: {
                this.progressBuilder = null;
                this.extra = null;
                this.context = context;
                this.systemService = context.getSystemService(Context.NOTIFICATION_SERVICE);
                Notification notification = new Notification();
                notification.icon = android.R.drawable.stat_sys_download;
                NotificationChannel highChannel = ((NotificationManager) systemService).getNotificationChannel("opex_notify_new_channel_id");
                NotificationChannel middleChannel = ((NotificationManager) systemService).getNotificationChannel("opex_notify_new_channel_default_id");
                // Each channel is created only when the lookup returns null, so building the
                // helper again leaves existing channels alone. createBaseBuilder targets the
                // high-importance channel.
                if (highChannel == null) {
                    CharSequence middleName = context.getResources().getText(R.string.channel_name);
                    NotificationChannel channel = new NotificationChannel("opex_notify_new_channel_id", middleName, NotificationManager.IMPORTANCE_HIGH);
                    ((NotificationManager) systemService).createNotificationChannel(channel);
                }
                if (middleChannel == null) {
                    CharSequence header = context.getResources().getText(R.string.install_notice_middle);
                    NotificationChannel channel = new NotificationChannel("opex_notify_new_channel_default_id", header, NotificationManager.IMPORTANCE_DEFAULT);
                    ((NotificationManager) systemService).createNotificationChannel(channel);
                }
                break;
            }
        }
    }

    /**
     * getInstance always builds a type-0 instance from the first context it receives; contexts
     * passed later are ignored.
     */
    public static OpexNotificationHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (OpexNotificationHelper.class) {
                if (instance == null) {
                    instance = new OpexNotificationHelper(context, 0);
                }
            }
        }
        return instance;
    }

    public Notification.Builder createBaseBuilder(Context context) {
        Bundle bundle = new Bundle();
        // The android.substName extra replaces the app name shown in the notification header.
        bundle.putString("android.substName", this.context.getString(R.string.opex_update_notice));
        Notification.Builder builder = new Notification.Builder(context);
        builder.setSmallIcon(R.drawable.opex_notice).setWhen(System.currentTimeMillis()).
                setTicker(this.context.getString(R.string.update_package)).setStyle(new Notification.BigTextStyle()).addExtras(bundle);
        PendingIntent otaPendingIntent = OpexUtils.createOtaPendingIntent(context);
        if (otaPendingIntent != null) {
            builder.setContentIntent(otaPendingIntent);
        }
        // Every notification built from this base goes to the high-importance channel.
        builder.setChannelId("opex_notify_new_channel_id");
        return builder;
    }

    public void notifyProgress() {
        Logger.logC("OpexNotificationHelper", "OpexNotificationHelper notifyProgress");
        if (this.progressBuilder == null) {
            // The stop action sends service task 93. FLAG_CANCEL_CURRENT replaces any earlier
            // pending intent with the same request code, and FLAG_IMMUTABLE stops receivers from
            // changing the intent.
            PendingIntent service = PendingIntent.getService(context, 93,
                    OpexWorkService.createTaskIntent(93, context),
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            this.progressBuilder = createBaseBuilder(context);
            ((Notification.Builder) this.progressBuilder).setOngoing(true).setOnlyAlertOnce(true).setPriority(Notification.PRIORITY_HIGH).setContentTitle(this.context.getString(R.string.downloading_title));
            Notification.Action.Builder actionBuilder = new Notification.Action.Builder(null, this.context.getResources().getText(R.string.button_stop), service);
            ((Notification.Builder) this.progressBuilder).addAction(actionBuilder.build());

        }
        long downloadedSize = OpexHelper.getDownloadSize(this.context);
        long totalSize = OpexHelper.getTotalSize(this.context);
        // With a total of 0, the progress and text are not touched, but the notification is still
        // posted below.
        if (totalSize != 0) {
            // Example: 512 of 2048 bytes gives 25.0 percent and a bar of 25. The bar truncates, so
            // 99.95 shows a bar of 99.
            float percent = ((float) downloadedSize) * 1.0F / ((float) totalSize) * 100.0F;
            int progressBar = (int) percent;
            try {
                ((Notification.Builder) this.progressBuilder).setProgress(100, progressBar, false);
                DecimalFormat decimalFormat = new DecimalFormat("##0.0");
                String percentage = decimalFormat.format((double) percent);
                // Values above 99.9 are pinned to 99.9, so the text never reads 100.0 while the
                // notification is still ongoing. The percentage and language suffix are then
                // wrapped by BidiFormatter so they keep their order inside right-to-left text.
                if (percent > 99.9F) {
                    percentage = "99.9";
                }
                ((Notification.Builder) this.progressBuilder).setContentText(String.format(this.context.getString(R.string.downloading_text), BidiFormatter.getInstance().unicodeWrap(percentage + OpexUtils.getLanguageCode(this.context))));
                PendingIntent otaPendingIntent = OpexUtils.createOtaPendingIntent(this.context);
                if (otaPendingIntent != null) {
                    ((Notification.Builder) this.progressBuilder).setContentIntent(otaPendingIntent);
                }
                Logger.logInfo("OpexNotificationHelper", "updateProgress downloadedSize= " + downloadedSize + ", totalSize= " + totalSize, ", percent=" + percentage);
            } catch (Exception e) {
                Logger.logInfoC("OpexNotificationHelper", "updateProgress percent= " + e.toString());
            }
        }

        Notification notification = ((Notification.Builder) this.progressBuilder).build();
        // FLAG_NO_CLEAR keeps clear-all from removing the progress notification.
        notification.flags |= Notification.FLAG_NO_CLEAR;
        ((NotificationManager) this.systemService).notify(10000, notification);
    }

    public void notifyInstallSuccess() {
        Notification.Builder baseBuilder;
        baseBuilder = createBaseBuilder(context);
        // Success replaces the progress notification in slot 10000 and is removed when tapped; the
        // failure notification below works the same way.
        baseBuilder.setContentText(this.context.getString(R.string.notify_install_success)).setOnlyAlertOnce(true).setPriority(Notification.PRIORITY_HIGH).setAutoCancel(true);
        Notification notification = baseBuilder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        ((NotificationManager) this.systemService).notify(10000, notification);
    }

    public void notifyInstallFailed() {
        Notification.Builder baseBuilder;
        baseBuilder = createBaseBuilder(context);
        baseBuilder.setContentText(this.context.getString(R.string.notify_install_failed)).setOnlyAlertOnce(true).setPriority(Notification.PRIORITY_HIGH).setAutoCancel(true);
        Notification notification = baseBuilder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        ((NotificationManager) this.systemService).notify(10000, notification);
    }

    public void cancelNotification(boolean shouldLog) {
        if (shouldLog) {
            Logger.logC("OpexNotificationHelper", "cancel the Notification");
        }
        // Clearing the builder matters: without it, the next notifyProgress would reuse the old
        // builder and its stale state.
        this.progressBuilder = null;
        this.extra = null;
        ((NotificationManager) this.systemService).cancel(10000);
    }
}
