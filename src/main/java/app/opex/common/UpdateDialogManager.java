package app.opex.common;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import app.popup.PopupTask;
import app.sau.binder.UpdateRecord;
import app.update.db.DbHelper;

import com.garberex.appcompat.dialog.COUISecurityAlertDialogBuilder;

public final class UpdateDialogManager {
    public static volatile UpdateDialogManager instance;
    public AlertDialog dialog = null;
    public final Context context;
    public COUISecurityAlertDialogBuilder builder;

    public UpdateDialogManager(Context context) {
        this.context = context;
    }

    /**
     * Stores 0 under the package_version key, where an install confirmation stores 1, then deletes
     * the package's downloaded files and its update info.
     */
    public static void cancelAndSkip(UpdateDialogManager updateDialogManager, Context context, String str, String str2) {
        Logger.logA("AppDialogUtil", "cancel and checkbox is select");
        SharedPreferences sharedPreferences = context.getSharedPreferences("app_pop_dialog_confirm_info", 0);
        String key = androidx.activity.result.TextOutlines.concat(str, "_", str2);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putInt(key, 0);
        edit.commit();
        DbHelper.deleteDownloadFiles(context, str);
        DbHelper.deletePkgUpdateInfo(context, str);
    }

    public static long getDialogShowTime(Context context, String str, String str2) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("app_pop_dialog_confirm_info", 0);
        // The stored time applies only to the same version: if str2 is empty or differs from the
        // saved package_version value, 0 is returned.
        if (TextUtils.isEmpty(str2) || !str2.equals(sharedPreferences.getString(str + "_version", ""))) {
            return 0;
        }
        String timeKey = androidx.activity.result.TextOutlines.concat(str, "_showDialogTime");
        try {
            return sharedPreferences.getLong(timeKey, 0);
        } catch (Exception e) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            edit.remove(timeKey);
            edit.commit();
            Logger.logErrorC("SharedPrefManager", e.getMessage());
            return 0;
        }
    }

    /**
     * Double-checked locking on the volatile field; the context from the first call is kept and
     * later contexts are ignored.
     */
    public static UpdateDialogManager getInstance(Context context) {
        if (instance == null) {
            synchronized (UpdateDialogManager.class) {
                if (instance == null) {
                    instance = new UpdateDialogManager(context);
                }
            }
        }
        return instance;
    }

    public final boolean isDialogShowing() {
        Dialog dialog = this.dialog;
        return dialog != null && dialog.isShowing();
    }

    public final void showDialog(UpdateRecord updateRecord, Handler iAutoUpdateControllerWrapper) {
        if (this.context == null) {
            Logger.logC("AppDialogUtil", "context is null");
            return;
        }
        Logger.logA("AppDialogUtil", "pkg=" + updateRecord.pkgName + ", isDisplayCancel=" + updateRecord.showCancel
                + ", dialogType=" + updateRecord.dialogType + ", newVersion=" + updateRecord.versionCode);
        // getMainThreadHandler makes the popup run on the main thread whichever thread calls
        // showDialog.
        this.context.getMainThreadHandler().post(new PopupTask(this, updateRecord, iAutoUpdateControllerWrapper, 3));
    }
}
