/*
 * Groups unrelated deferred jobs behind one Runnable: taskId selects a branch in run, and payload
 * is cast to the type that branch expects. Branch 0 is the install timeout scheduled by
 * SingleAppInstallRunnable; 1 and 2 send an accessibility event for a progress bar; 3 gives haptic
 * feedback on a switch; 4 is the job service's reporting and update-check work; 5 to 7 adjust
 * views; 8 wipes stored update data; any other id shows a reboot dialog with a countdown. A
 * payload of the wrong type for the chosen id fails with ClassCastException when run.
 */
package app.update.sau;

import android.animation.AnimatorSet;
import pushhelper.PushHelper;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;

import androidx.appcompat.view.ContextThemeWrapper;

import com.garberex.appcompat.couiswitch.COUISwitch;
import com.garberex.appcompat.dialog.COUIAlertDialogBuilder;
import com.garberex.appcompat.dialog.widget.COUIMaxHeightNestedScrollView;
import com.garberex.appcompat.progressbar.COUICircleProgressBar;
import com.garberex.appcompat.progressbar.COUICircularProgressBar;
import com.garberex.appcompat.progressbar.o_2;
import com.oplus.sau.R;
import com.valberen.sau.opex.service.OpexWorkService;
import com.valberen.sau.service.JobUpdateService;
import com.valberen.sau.service.SAUAppService;

import java.io.File;

import app.feedback.FeedbackReporter;
import app.opex2.OpexDialogClickListener;
import app.opex2.OpexNotificationHelper;
import app.crypto.util.SauUtils;
import app.config.SauStrategy;
import app.update.db.DbHelper;
import app.update.db.ZipInfo;
import app.opex.common.CommonUtil;
import app.opex.common.Logger;
import app.setup.RebootCountdown;
import app.setup.SetupHandler;
import span.ProgressHolder;
import ota.ab.AbUpdateUtils;
import theme.DialogStrings;
import theme.ThemeHelper;

public final class TaskRunnable implements Runnable {
    /**
     * Fixed at construction and read only by the switch in run, so one instance always does the
     * same job.
     */
    public final int taskId;
    /**
     * Input for the chosen branch; only branch 6 clears it after use, so running that task a
     * second time does nothing.
     */
    public Object payload;

    /**
     * Leaves payload null; of all branches, only 6 checks for null.
     */
    public TaskRunnable(int taskId) {
        this.taskId = taskId;
    }

    public TaskRunnable(int taskId, Object obj) {
        this.taskId = taskId;
        this.payload = obj;
    }

    @Override
    public final void run() {
        switch (this.taskId) {
            // install timeout
            case 0:
                // Runs on installHandler 120 seconds after the install started, using the
                // runnable's context, package and request code.
                SingleAppInstallRunnable installRunnable = (SingleAppInstallRunnable) this.payload;

                Intent installResultIntent = new Intent("com.valberen.sau.APP_INSTALL_RESULT");
                installResultIntent.setPackage(installRunnable.context.getPackageName());
                // PendingIntent equality ignores extras, so this matches an existing broadcast
                // PendingIntent only when the action, package and request code are the same;
                // 67108864 is FLAG_IMMUTABLE.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(installRunnable.context, installRunnable.requestCode, installResultIntent, 67108864);
                AlarmManager alarmManager = (AlarmManager) installRunnable.context.getSystemService("alarm");
                // The alarm service can come back null, and then no cancel is attempted.
                if (alarmManager != null) {
                    alarmManager.cancel(pendingIntent);
                }

                // Builds a fake install result in place of a real one: status 3, which
                // PackageInstaller defines as STATUS_FAILURE_ABORTED, the message "install time
                // out", and install type 2, the same type SingleAppInstallRunnable passes to
                // installApk.
                Bundle bundle = new Bundle();
                bundle.putString("EXTRA_PACKAGE_NAME", installRunnable.pkgOrPath);
                bundle.putLong("EXTRA_START_TIME", System.currentTimeMillis());
                bundle.putInt("EXTRA_REQUEST_CODE", installRunnable.requestCode);
                bundle.putInt("android.content.pm.extra.STATUS", 3);
                bundle.putString("android.content.pm.extra.STATUS_MESSAGE", "install time out");
                bundle.putInt("EXTRA_INSTALL_TYPE", 2);

                Message msg = installRunnable.installHandler.obtainMessage(4003);
                msg.setData(bundle);
                // Sent as message 4003 to the same handler that holds this task in
                // pendingRequests.
                msg.sendToTarget();
                break;

            case 1:
                ((COUICircleProgressBar) this.payload).sendAccessibilityEvent(4);
                break;

            case 2:
                ((COUICircularProgressBar) this.payload).sendAccessibilityEvent(4);
                break;

            case 3:
                try {
                    // Blocks whichever thread runs this task for 263 ms, and an interrupt only
                    // prints the trace, so the check below still runs.
                    Thread.sleep(263);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                COUISwitch couiSwitch = (COUISwitch) this.payload;
                AnimatorSet animatorSet = couiSwitch.j_2;
                // Feedback is given only if the switch's animator exists and is still running
                // after the wait.
                if (animatorSet != null && animatorSet.isRunning()) {
                    couiSwitch.performHapticFeedback(302);
                    break;
                }
                break;

            // scheduled job: report results and start the update checks
            case 4:
                // The steps run in order: report pending feedback and the zip check result, start
                // datares feedback, register push, start the three update checks, report switches,
                // send event 40, then set the screen-off flag.
                JobUpdateService jobService = (JobUpdateService) this.payload;
                FeedbackReporter.getInstance(jobService.service).reportPendingFeedback();

                Context context = jobService.service;
                Logger.logInfoZ("SAUStrategy", "zip check update result report");
                SharedPreferences sp_has_update = context.getSharedPreferences("has_update", 0);
                int result = sp_has_update.getInt("zip_report_result", -1);
                // Only stored results 0, 1 or 2 trigger the report broadcast; the default -1 for a
                // missing key skips it.
                if (1 == result || 0 == result || 2 == result) {
                    Logger.logInfoZ("SAUStrategy", "zip result report : " + result);
                    Intent intent = new Intent("oplus.intent.action.OPLUS_SAU_REPORT_RESULT");
                    intent.setPackage(context.getPackageName());
                    // The broadcast stays inside this package, and receivers must hold that
                    // permission.
                    context.sendBroadcast(intent, "oplus.permission.OPLUS_COMPONENT_SAFE");
                }

                Context context2 = jobService.service;
                // The datares feedback service is started only when the database lists at least
                // one updatable datares item.
                if (!DbHelper.getUpdatableDataResList(context2).isEmpty()) {
                    Intent intent = new Intent("com.valberen.sau.DATARES_FEEDBACK");
                    intent.setPackage(context2.getPackageName());
                    context2.startService(intent);
                }

                PushHelper.tryRegisterPush(jobService.service, "job is triggered");

                // The three checks go to the same service as separate start commands with the
                // actions datares, system app and zip, in that order.
                Intent checkDatarestUpdateIntent = new Intent(jobService, SAUAppService.class);
                checkDatarestUpdateIntent.setAction("com.valberen.sau.CHECK_DATARES_UPDATE");
                jobService.startService(checkDatarestUpdateIntent);


                Intent checkSysAppUpdateIntent = new Intent(jobService, SAUAppService.class);
                checkSysAppUpdateIntent.setAction("com.valberen.sau.CHECK_SYS_APP_UPDATE");
                jobService.startService(checkSysAppUpdateIntent);

                Intent checkZipUpdateIntent = new Intent(jobService, SAUAppService.class);
                checkZipUpdateIntent.setAction("com.valberen.sau.CHECK_ZIP_UPDATE");
                jobService.startService(checkZipUpdateIntent);

                JobUpdateService context3 = jobService.service;
                // 604800000 ms is seven days: the WLAN and auto-update switches are reported only
                // when the stored upload-time key shows no record within that window, and only
                // with a non-null service.
                if (context3 != null && !SauUtils.isRecentlyRecorded(context3, 604800000L, "sp_app_wlan_switch_upload_time")) {
                    SauUtils.reportWlanSwitch(context3, PreferenceManager.getDefaultSharedPreferences(context3).getBoolean("market_wlan_setting", false));
                    SauUtils.reportAutoUpdateSwitch(context3, SauStrategy.isSauAutoUpdateEnabled(context3), false);
                }

                OpexWorkService.sendEvent(40, jobService.service, null);

                SauStrategy.setScreenOffHasWorkFlag(jobService.service);
                break;

            // requestLayout
            case 5:
                ((COUIMaxHeightNestedScrollView) this.payload).requestLayout();
                break;

            // requestLayout
            case 6:
                View view = (View) this.payload;
                if (view != null) {
                    view.requestLayout();
                    // Dropping the reference after the first layout request makes any later run
                    // skip it.
                    this.payload = null;
                }
                break;

            // record the view height
            case 7:
                o_2 holderRef = (o_2) this.payload;
                ProgressHolder viewHolder = (ProgressHolder) holderRef.b;
                // Stores the holder view's current height in t.
                viewHolder.t = viewHolder.a.getHeight();
                break;

            // clear data
            case 8:
                // Payload must be a Context; it clears app records, the zip table, zip files on
                // disk and the update preferences.
                Context context4 = (Context) this.payload;
                DbHelper.clearAppUpdateInfo(context4);
                Logger.logInfoC("DbHelper", "delete zip update info for new system version");

                ContentResolver contentResolver = context4.getContentResolver();
                contentResolver.delete(ZipInfo.contentUri, null, null);

                File zipDir = CommonUtil.getZipDir(context4);
                String absolutePath = zipDir.getAbsolutePath();
                DbHelper.deleteFileOrDir(absolutePath, false);

                Logger.logZ("DbHelper", "delete all sau zip file");
                DbHelper.deleteFileOrDir("/data/ota_package/SAU", true);
                SharedPreferences sp_vab_update_01 = context4.getSharedPreferences("vab_update", 0);
                // vab_update is cleared with commit, a synchronous write, while the preference
                // loop below uses apply.
                sp_vab_update_01.edit().clear().commit();

                if (!AbUpdateUtils.isAbUserType(context4)) {
                    // The global vab_update_user_type setting is reset to 0 only when the device
                    // is not an A/B user type.
                    Settings.Global.putInt(context4.getContentResolver(), "vab_update_user_type", 0);
                }

                // Only ids 17, 19, 18 and 28 are cleared, mapping to app_push_quick_query,
                // datares_push_quick_query, zip_push_quick_query and opex_push_quick_query; the
                // other switch cases are not reached from this array.
                int[] sp_name_list = {17, 19, 18, 28};
                for (int i = 0; i < sp_name_list.length; i++) {
                    SharedPreferences prefs;
                    switch (sp_name_list[i]) {
                        case 0:
                            prefs = PreferenceManager.getDefaultSharedPreferences(context4);
                            break;
                        case 1:
                            prefs = context4.getSharedPreferences("has_update", 0);
                            break;
                        case 2:
                            prefs = context4.getSharedPreferences("cur_ver", 0);
                            break;
                        case 3:
                            prefs = context4.getSharedPreferences("new_ver", 0);
                            break;
                        case 4:
                            prefs = context4.getSharedPreferences("removed_data_app", 0);
                            break;
                        case 5:
                            prefs = context4.getSharedPreferences("pkgs_download_id", 0);
                            break;
                        case 6:
                            prefs = context4.getSharedPreferences("download_fail_times", 0);
                            break;
                        case 7:
                            prefs = context4.getSharedPreferences("force_update_pkg", 0);
                            break;
                        case 8:
                            prefs = context4.getSharedPreferences("patch_fail_pkgs", 0);
                            break;
                        case 9:
                            prefs = context4.getSharedPreferences("install_fail_times", 0);
                            break;
                        case 10:
                            prefs = context4.getSharedPreferences("forbid_pkg_version", 0);
                            break;
                        case 11:
                            prefs = context4.getSharedPreferences("app_pop_dialog_confirm_info", 0);
                            break;
                        case 12:
                            prefs = context4.getSharedPreferences("datares_upgrade_fail_times", 0);
                            break;
                        case 13:
                            prefs = context4.getSharedPreferences("datares_patch_fail", 0);
                            break;
                        case 14:
                            prefs = context4.getSharedPreferences("datares_download_fail_times", 0);
                            break;
                        case 15:
                            prefs = context4.getSharedPreferences("datares_push_clear", 0);
                            break;
                        case 16:
                            prefs = context4.getSharedPreferences("binder_last_request_check_time", 0);
                            break;
                        case 17:
                            prefs = context4.getSharedPreferences("app_push_quick_query", 0);
                            break;
                        case 18:
                            prefs = context4.getSharedPreferences("zip_push_quick_query", 0);
                            break;
                        case 19:
                            prefs = context4.getSharedPreferences("datares_push_quick_query", 0);
                            break;
                        case 20:
                            prefs = context4.getSharedPreferences("download_status", 0);
                            break;
                        case 21:
                            prefs = context4.getSharedPreferences("nv_carrier", 0);
                            break;
                        case 22:
                            prefs = context4.getSharedPreferences("vab_update", 0);
                            break;
                        case 23:
                            prefs = context4.getSharedPreferences("app_feature", 0);
                            break;
                        case 24:
                            prefs = context4.getSharedPreferences("added_data_app", 0);
                            break;
                        case 25:
                            prefs = context4.getSharedPreferences("opex_pref", 0);
                            break;
                        case 26:
                            prefs = context4.getSharedPreferences("app_update_toggle", 0);
                            break;
                        case 27:
                            prefs = context4.getSharedPreferences("apk_feedback_cache", 0);
                            break;
                        case 28:
                            prefs = context4.getSharedPreferences("opex_push_quick_query", 0);
                            break;
                        default:
                            prefs = PreferenceManager.getDefaultSharedPreferences(context4);
                            break;
                    }
                    // apply clears each file in memory at once and writes it to disk
                    // asynchronously.
                    prefs.edit().clear().apply();
                }
                break;

            default:
                Logger.logZ("SetupZipService", "zip show reboot dialog!");
                // Payload must be a SetupHandler; the dialog and countdown work through the helper
                // reached from its service.
                SetupHandler setupHandler = (SetupHandler) this.payload;
                OpexNotificationHelper handler = setupHandler.service.zipInstaller;
                Context context5 = handler.context;
                ContextThemeWrapper contextWrapper = new ContextThemeWrapper(context5, R.style.AppTheme);
                String themeValue = DialogStrings.TAG;
                // The theme is applied to the wrapper before the builder is created from it.
                ThemeHelper.INSTANCE.apply(contextWrapper);
                COUIAlertDialogBuilder dialog = new COUIAlertDialogBuilder(contextWrapper);
                // Quantity is 0, so the plural form for zero is chosen and formatted with 0.
                int i = 0;
                dialog.h(context5.getResources().getQuantityString(R.plurals.device_reboot_dialog_msg_d, i, Integer.valueOf(i)));
                dialog.q = 2038;
                dialog.f(context5.getResources().getString(R.string.reboot_dialog_button), new OpexDialogClickListener(2, handler));
                // The builder and, below, the shown dialog are stored on the same helper that the
                // click listener and the countdown receive.
                handler.progressBuilder = dialog;
                // With cancel disabled, back and outside taps cannot dismiss the dialog, which
                // leaves only the reboot button.
                dialog.setCancelable(false);
                Dialog create = ((COUIAlertDialogBuilder) handler.progressBuilder).create();
                handler.extra = create;
                create.show();
                // The countdown starts only after the dialog is shown.
                new RebootCountdown(handler).start();
                break;
        }
    }
}
