/*
 * Builds and shows one alert dialog, chosen by dialog id, on whatever thread runs it, then records
 * it as the helper's currentDialog. OpexDialogHelper.showDialog posts it to the main thread, and
 * run dismisses any tracked dialog that is still showing before building the new one. The two
 * low-space ids add up the bytes still needed by the matching package records and put that size,
 * in megabytes, into the message. The version id builds a version label from the display id and
 * the number of mounted update overlays. Every dialog wires its buttons to DialogDismissListener,
 * and the message text is centered after the dialog shows.
 */
package app.opex2;

import android.content.Context;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.garberex.appcompat.dialog.COUIAlertDialogBuilder;
import com.oplus.sau.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import app.opex.common.CommonUtil;
import app.opex.common.Logger;
import app.opex.common.OpexHelper;
import app.opex.data.DownloadDbHelper;
import app.opex.data.OpexInfo;

public final class DialogShowTask implements Runnable {
    public final OpexDialogHelper opexHelper;
    public final int dialogId;
    public final Context context;

    public DialogShowTask(OpexDialogHelper opexHelper, int dialogId, Context context) {
        this.opexHelper = opexHelper;
        this.dialogId = dialogId;
        this.context = context;
    }

    @Override
    public final void run() {
        OpexDialogHelper opexHelper = this.opexHelper;
        // currentDialog is state shared through the helper; closing it first keeps an older dialog
        // from staying behind the new one.
        if (opexHelper.currentDialog != null && opexHelper.currentDialog.isShowing()) {
            Logger.logC("OpexDialogHelper", "isShowing, dismiss firstly");
            opexHelper.currentDialog.dismiss();
        }
        AlertDialog updateDialog;
        int dialogId = this.dialogId;
        Context context = this.context;
        // Stays null for an unknown id, which makes currentDialog null after the switch.
        updateDialog = null;
        Context themedContext = CommonUtil.createThemedContext(context);
        COUIAlertDialogBuilder couiAlertDialogBuilder = new COUIAlertDialogBuilder(themedContext);
        switch (dialogId) {
            case 123476:
            case 123480: {
                List<OpexInfo> failOpexList;
                // The download variant selects records with statuses 0, 2 and 3. The install
                // variant selects a status range from 5 to 22, passed as string selection
                // arguments.
                if (dialogId == 123476) {
                    failOpexList = OpexHelper.queryOpexInfosByStatus(context, new int[]{0, 2, 3});
                } else {
                    failOpexList = OpexHelper.queryOpexInfosBySelection(
                            context, OpexInfo.PROJECTION, "status>=? and status<=? ",
                            new String[]{"5", "22"});
                }

                Logger.logC("OpexDialogHelper", (dialogId == 123476 ? "opex download list size:"
                        : "opex install list size:") + failOpexList.size());
                long totalSize = 0;
                for (OpexInfo opexInfo : failOpexList) {
                    final long availableSpace;
                    DownloadDbHelper downloadDbHelper;
                    // A new DownloadDbHelper is created for each record. Its second argument is 2
                    // for the download variant and 4 for the install variant.
                    if (dialogId == 123476) {
                        downloadDbHelper = new DownloadDbHelper(context, 2);
                    } else {
                        downloadDbHelper = new DownloadDbHelper(context, 4);
                    }
                    int local_version = downloadDbHelper.getFailedVer(opexInfo.businessCode);
                    String local_hash = downloadDbHelper.getFailedHash(opexInfo.businessCode);

                    // The skip needs both the version and the hash to match, so a record with a
                    // new version or a different hash is counted again.
                    if (local_version == opexInfo.versionCode && local_hash.equals(opexInfo.imgHash)) {
                        androidx.activity.result.TextOutlines.appendAndLogDebug(new StringBuilder(dialogId == 123476
                                ? "remove download failed times limit opex: "
                                : "remove install failed times limit opex: ")
                                .append(opexInfo.businessCode).append(", version:"), opexInfo.versionCode, "O", "OpexDialogHelper");
                        continue; //异常情况，不提示，不统计空间
                    }

                    // A download needs only the bytes not yet fetched, while an install needs the
                    // whole zip. Example: zipSize 50 MiB and downloadSize 20 MiB add 30 MiB in the
                    // download variant and 50 MiB in the install variant.
                    if (dialogId == 123476) {
                        availableSpace = opexInfo.zipSize - opexInfo.downloadSize;
                    } else {
                        availableSpace = opexInfo.zipSize;
                    }
                    totalSize += availableSpace;
                }
                NumberFormat formatSize = new DecimalFormat("0.00");
                // Bytes become megabytes through two float divisions by 1024. Example: 3145728
                // bytes formats as 3.00, and the suffix makes it 3.00MB.
                String formattedSize = formatSize.format(totalSize / 1024.0f / 1024.0f);
                formattedSize += "MB";
                String noEnoughSpaceStr = context.getResources().getString(R.string.notify_at_low_storage);

                // The overlay window type is assigned only when Settings.canDrawOverlays allows
                // it; otherwise the field is left untouched.
                if (Settings.canDrawOverlays(context)) {
                    couiAlertDialogBuilder.q = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                }

                // hasClearMainActivity decides whether the extra call with
                // R.string.button_at_low_storage is made. Both branches set the same formatted
                // message and attach the same listener type.
                if (!CommonUtil.hasClearMainActivity(context)) {
                    couiAlertDialogBuilder.h(String.format(noEnoughSpaceStr, formattedSize));
                    couiAlertDialogBuilder.d(R.string.OK, new DialogDismissListener(dialogId, context));
                    updateDialog = couiAlertDialogBuilder.show();
                } else {
                    couiAlertDialogBuilder.h(String.format(noEnoughSpaceStr, formattedSize));
                    couiAlertDialogBuilder.e(R.string.button_at_low_storage, new DialogDismissListener(dialogId, context));
                    couiAlertDialogBuilder.d(R.string.OK, new DialogDismissListener(dialogId, context));
                    updateDialog = couiAlertDialogBuilder.show();
                }
                break;
            }
            case 123477: {
                if (Settings.canDrawOverlays(context)) {
                    couiAlertDialogBuilder.q = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                }
                couiAlertDialogBuilder.g(R.string.no_network_connect_str);
                couiAlertDialogBuilder.d(R.string.OK, new DialogDismissListener(dialogId, context));
                updateDialog = couiAlertDialogBuilder.show();
                break;
            }
            case 123478: {
                if (Settings.canDrawOverlays(context)) {
                    couiAlertDialogBuilder.q = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                }
                couiAlertDialogBuilder.g(R.string.device_low_battery_notice);
                couiAlertDialogBuilder.d(R.string.OK, new DialogDismissListener(dialogId, context));
                updateDialog = couiAlertDialogBuilder.show();
                break;
            }
            case 123479: {
                if (Settings.canDrawOverlays(context)) {
                    couiAlertDialogBuilder.q = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                }
                couiAlertDialogBuilder.g(R.string.no_update);
                couiAlertDialogBuilder.d(R.string.OK, new DialogDismissListener(dialogId, context));
                updateDialog = couiAlertDialogBuilder.show();
                break;
            }
            case 123481: {

                if (Settings.canDrawOverlays(context)) {
                    couiAlertDialogBuilder.q = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                }

                String versionTitle = context.getString(R.string.opex_version);
                String otaVersion = CommonUtil.getDisplayId();
                String version = "";
                // The version is the part of the display id after its first underscore, cut before
                // any opening parenthesis. Example: a display id shaped like A_B(C) yields B.
                // Without an underscore the version stays empty.
                if (!TextUtils.isEmpty(otaVersion) && (otaVersion.indexOf('_') >= 0)) {
                    version = otaVersion.substring(otaVersion.indexOf('_') + 1);
                }
                // remove info in brackets
                if (!TextUtils.isEmpty(version) && (version.indexOf('(') >= 0)) {
                    version = version.substring(0, version.indexOf('('));
                }

                ArrayList<OpexInfo> installoedlist = OpexHelper.getMountOpexInfoList();
                int patchnum = 0;
                for (OpexInfo info : installoedlist) {
                    // Only mounted entries whose business code starts with ovl_update count as
                    // patches.
                    if (info.businessCode.startsWith("ovl_update")) {
                        patchnum++;
                    }
                }

                // The patch count is zero-padded to two digits, so 3 patches append Patch03.
                if (patchnum > 0) {
                    version = version + "Patch" + String.format("%02d", patchnum);
                }
                String versionNumber = String.format(versionTitle, version);
                String versionDes = "<b>" + versionNumber + "</b><br>"
                        + context.getString(R.string.opex_description) + "<br>";
                // Html.fromHtml turns the bold tag and the line breaks into styled text.
                Spanned currentWP = Html.fromHtml(versionDes);
                couiAlertDialogBuilder.g(R.string.description_title);
                couiAlertDialogBuilder.c(currentWP);
                couiAlertDialogBuilder.d(R.string.OK, new DialogDismissListener(dialogId, context));
                updateDialog = couiAlertDialogBuilder.show();
                break;
            }
            default:
                Logger.logC("OpexDialogHelper", "Id does not belong to COUIAlertDialog !!");
                break;
        }
        // Stored even when null, so an unknown id also clears the helper's reference.
        opexHelper.currentDialog = updateDialog;
        if (opexHelper.currentDialog != null) {
            Logger.logC("OpexDialogHelper", "Alert Dialog is showing");
            // Centering depends on finding the standard android.R.id.message view; when the layout
            // lacks it, nothing changes.
            TextView dialogText = (TextView) opexHelper.currentDialog.findViewById(android.R.id.message);
            if (dialogText != null) {
                dialogText.setGravity(Gravity.CENTER);
            }
        } else {
            Logger.logC("OpexDialogHelper", "Alert Dialog is null");
        }
    }
}
