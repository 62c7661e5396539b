/*
 * Reacts to a package-removed broadcast, ignoring removals that are part of a replacement.
 * Packages that are unknown or not flagged as system are saved as true in the "removed_data_app"
 * preferences. For those packages it also starts DataResService with the package name. In every
 * non-replacing case it then queues MultiTaskRunnable(3) with the context and package on a cached
 * thread pool.
 */
package com.valberen.sau.strategy;

import app.datares.MultiTaskRunnable;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.BaseBundle;

import com.valberen.sau.datares.DataResService;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.opex.common.Logger;

public class AppReceiver extends BroadcastReceiver {
    /**
     * Created on the first broadcast and reused by later broadcasts to this same instance.
     */
    public ExecutorService executor = null;

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (executor == null) {
            executor = Executors.newCachedThreadPool();
        }
        String action = intent.getAction();
        if ("oplus.intent.action.PACKAGE_REMOVED".equals(action)) {
            // For data such as "package:com.example.app", this gives "com.example.app".
            String pkg = intent.getData().getSchemeSpecificPart();
            BaseBundle bundle = intent.getExtras();
            // With no extras, nothing is recorded and no task is queued.
            if (bundle == null) {
                return;
            }
            // true means the package is being updated, not uninstalled, so all work below is
            // skipped.
            boolean replacing = bundle.getBoolean(Intent.EXTRA_REPLACING, false);
            Logger.logInfoC("AppInstallReceiver", "replacing " + replacing);
            if (!replacing) {
                // 非系统应用，添加到removed list
                PackageManager packageManager = context.getPackageManager();
                PackageInfo packageInfo;
                try {
                    // A fully removed package throws here and is handled as non-system; a system
                    // package whose installed copy remains is found with FLAG_SYSTEM set and is
                    // skipped by the check below.
                    packageInfo = packageManager.getPackageInfo(pkg, PackageManager.GET_META_DATA);
                } catch (PackageManager.NameNotFoundException e) {
                    Logger.logWarnC("CommonUtil", "failed judge system package  " + e);
                    packageInfo = null;
                }
                ApplicationInfo applicationInfo;
                if (packageInfo == null || (applicationInfo = packageInfo.applicationInfo) == null
                        || (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                    // 1. 保存removed_data_app.xml
                    SharedPreferences sp = context.getSharedPreferences("removed_data_app", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putBoolean(pkg, true);
                    // commit writes synchronously, so the entry is stored before DataResService is
                    // started.
                    editor.commit();
                    Logger.logInfoC("AppInstallReceiver", pkg + " uninstalled, add to removed_data_app.xml");

                    // 2. 启动DataResService
                    Intent dataIntent = new Intent(context, DataResService.class);
                    dataIntent.setAction("com.valberen.sau.DATARES_CHECK_UNINSTALL_APP");
                    dataIntent.putExtra("pkg", pkg);
                    context.startService(dataIntent);
                }
                
                // This sits outside the system check, so it runs for system and non-system
                // packages alike.
                MultiTaskRunnable mtr = new MultiTaskRunnable(3);
                mtr.mPara2 = context;
                mtr.mPara3 = pkg;
                executor.execute(mtr);
            }
        }
    }
}
