package app.opex.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;

import app.dialog.DialogButtonListener;
import app.sau.binder.UpdateRecord;

public final class PkgUpdateGate implements DialogButtonListener {
    public static volatile PkgUpdateGate instance;
    public Object context;
    public Object patchFailedStore;
    public Object installCountStore;

    public static PkgUpdateGate getInstance(Context context) {
        // Double-checked locking on the volatile field yields one instance, and the application
        // context is kept so the singleton does not hold the caller's context.
        if (instance == null) {
            synchronized (PkgUpdateGate.class) {
                if (instance == null) {
                    PkgUpdateGate gate = new PkgUpdateGate();
                    Context applicationContext = context.getApplicationContext();
                    gate.context = applicationContext;
                    gate.patchFailedStore = new ConfigReader(applicationContext, 8);
                    gate.installCountStore = new ConfigReader(applicationContext, 9);
                    instance = gate;
                }
            }
        }
        return instance;
    }

    // When used as a dialog listener, the fields hold the record, the handler and the dialog manager.
    @Override
    public void onButtonClick(int which, boolean isCheckBoxChecked) {
        UpdateRecord updateRecord = (UpdateRecord) context;
        UpdateDialogManager dialogManager = (UpdateDialogManager) installCountStore;
        // which follows the DialogInterface button constants: -2 is the negative button and -1 the
        // positive one; any other value does nothing.
        if (which != -2) {
            if (which == -1) {
                Context context = dialogManager.context;
                String pkgName = updateRecord.pkgName;
                String versionName = updateRecord.versionCode;
                Logger.logA("AppDialogUtil", "only install button is clicked");
                // Records the confirmation as 1 under the key pkgName_versionCode; commit writes
                // synchronously, so the record is stored before the message is sent.
                SharedPreferences sharedPreferences = context.getSharedPreferences("app_pop_dialog_confirm_info", 0);
                String string = androidx.activity.result.TextOutlines.concat(pkgName, "_", versionName);
                SharedPreferences.Editor edit = sharedPreferences.edit();
                edit.putInt(string, 1);
                edit.commit();
                Handler iAutoUpdateControllerWrapper = (Handler) this.patchFailedStore;
                // Message 4001 carries the package name in obj and 1 in arg1 to the Handler held
                // in patchFailedStore.
                Message obtainMessage = iAutoUpdateControllerWrapper.obtainMessage(4001);
                obtainMessage.obj = pkgName;
                obtainMessage.arg1 = 1;
                iAutoUpdateControllerWrapper.sendMessage(obtainMessage);
                return;
            }
            return;
        }
        // Without the checkbox, cancel only logs; with it, cancelAndSkip marks the version and
        // removes its downloaded files and update info.
        if (isCheckBoxChecked) {
            UpdateDialogManager.cancelAndSkip(dialogManager, dialogManager.context, updateRecord.pkgName, updateRecord.versionCode);
        } else {
            Logger.logA("AppDialogUtil", "cancel is selected");
        }
    }

    public int requiresFullUpdate(String str) {
        Context context = (Context) this.context;
        ApplicationInfo applicationInfo;
        try {
            applicationInfo = context.getPackageManager().getApplicationInfo(str, 1073741952);
        } catch (PackageManager.NameNotFoundException e) {
            applicationInfo = null;
        }
        // A package that is not installed always gets 1.
        if (applicationInfo == null) {
            return 1;
        }
        // A true flag in patchFailedStore, or a count above 2 (3 or more) in installCountStore,
        // forces 1.
        if (((ConfigReader) this.patchFailedStore).preferences.getBoolean(str, false)) {
            Logger.logInfoA("PkgType", str + " last patch failed and not successfully installed yet, so require all-update apk.");
            return 1;
        } else if (((ConfigReader) this.installCountStore).preferences.getInt(str, 0) > 2) {
            return 1;
        } else {
            // Looks the package up again; if it is gone since the first lookup the result is 1,
            // otherwise 0.
            PackageManager packageManager = context.getPackageManager();
            try {
                applicationInfo = packageManager.getApplicationInfo(str, 1073741952);
                if (applicationInfo == null) {
                    return 1;
                }
                // the apex check does not change the result
                applicationInfo.sourceDir.endsWith("apex");
                return 0;
            } catch (PackageManager.NameNotFoundException e) {
                return 1;
            }
        }
    }
}
