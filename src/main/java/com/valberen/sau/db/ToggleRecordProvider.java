/*
 * Lets apps record and read back a small per-package toggle value through call(), stored in a
 * private preferences file keyed by the calling package. Each call may first reschedule a delayed
 * CleanupTask on the main thread; the time of the last scheduling is kept through ConfigReader, so
 * the task is refreshed at most every seven minutes. Each call answers with a Bundle whose
 * "result" int is either a status code or, for getToggleValue, the stored value itself.
 */
package com.valberen.sau.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import app.config.CleanupTask;

import app.crypto.util.SauUtils;

import app.opex.common.ConfigReader;
import app.opex.common.Logger;

public class ToggleRecordProvider extends ContentProvider {
    /**
     * Main-thread handler set in onCreate; call() uses it to post, and later cancel, the delayed
     * task tagged with token 1.
     */
    public Handler handler;

    @Override
    public final boolean onCreate() {
        this.handler = Handler.getMain();
        return false;
    }

    @Override
    public final Bundle call(String method, String arg, Bundle extras) {
        String callingPackageName = getCallingPackage();
        Bundle result = new Bundle();
        Logger.logInfoC("ToggleRecordProvider", "method=" + method + ", arg=" + arg + " from " + callingPackageName);
        ConfigReader configReader = new ConfigReader(getContext(), 0);
        long lastKillTimeed = configReader.getLong("last_kill_message_set_time_for_toggle_recorder", -1L);
        long nowTime = System.currentTimeMillis();
        // Reschedule the delayed kill at most once every 7 minutes
        if (nowTime - lastKillTimeed <= 0 || nowTime - lastKillTimeed > 420000) {
            Logger.logC("ToggleRecordProvider", "will kill ToggleRecordProvider after 10 min ");
            configReader.putLong("last_kill_message_set_time_for_toggle_recorder", nowTime);
            // Any earlier pending task carrying token 1 is removed first, so at most one stays
            // queued.
            if (this.handler.hasMessages(0, 1)) {
                this.handler.removeCallbacksAndMessages(1);
            }
            // 600000 ms is ten minutes; this runs before the permission check, so even a denied
            // call can push the task back.
            this.handler.postDelayed(new CleanupTask(1), 1, 600000);
        }
        // A failed check answers with status 2.
        if (getContext() == null || getContext().checkCallingPermission("com.oplus.permission.safe.SAU") != -1) {
            if (!TextUtils.isEmpty(callingPackageName) && !TextUtils.isEmpty(method)) {
                if (method.equals("recordToggleValue") && TextUtils.isEmpty(arg)) {
                    Logger.logC("ToggleRecordProvider", "call method: recordToggleValue  but the arg is null ");
                    result.putInt("result", 3);
                    return result;
                } else {
                    // Status codes returned: 1 success, 3 missing package, method or argument, 4
                    // unknown method, 5 argument not an integer, 6 every commit failed, 7 value
                    // above 3.
                    int resultCode = 1;
                    if (method.equals("recordToggleValue")) {
                        // Reported before the argument is parsed, so values later rejected as 5 or
                        // 7 are reported too.
                        SauUtils.reportToggleValue(getContext(), callingPackageName);
                        SharedPreferences pref = getContext().getSharedPreferences("app_update_toggle", 0);
                        int value = 0;
                        try {
                            value = Integer.parseInt(arg);
                            // Only an upper bound is checked: "9" gives 7, while "2", "0" or "-5"
                            // are stored.
                            if (value > 3) {
                                resultCode = 7;
                            } else {
                                // Retry the commit up to 10 times
                                int count = 0;
                                while (true) {
                                    if (count >= 10) {
                                        break;
                                    }
                                    SharedPreferences.Editor editor = pref.edit();
                                    editor.putInt(callingPackageName, value);
                                    if (editor.commit()) {
                                        resultCode = 1;
                                        break;
                                    }
                                    // 6 remains the result only if all ten commits return false;
                                    // any later success replaces it with 1.
                                    resultCode = 6;
                                    count++;
                                }
                            }
                        } catch (NumberFormatException e) {
                            Logger.logC("ToggleRecordProvider", "value format error: " + e.getMessage());
                            resultCode = 5;
                        }
                    } else {
                        if (method.equals("getToggleValue")) {
                            SharedPreferences preferences = getContext().getSharedPreferences("app_update_toggle", 0);
                            // The stored value, or -1 when this package never recorded one, is
                            // returned under the same "result" key as the status codes, so the
                            // caller must read it as a value.
                            resultCode = preferences.getInt(callingPackageName, -1);
                        } else {
                            Logger.logC("ToggleRecordProvider", "can not find this method : " + method);
                            resultCode = 4;
                        }
                    }
                    result.putInt("result", resultCode);
                    return result;
                }
            } else {
                Logger.logC("ToggleRecordProvider", "service get package name error , or the method name is null ");
                result.putInt("result", 3);
                return result;
            }
        } else {
            Logger.logC("ToggleRecordProvider", "permission denied!");
            result.putInt("result", 2);
            return result;
        }
    }

    @Override
    public final Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The remaining provider methods are stubs; only getType returns a fixed string for every
        // URI.
        return null;
    }

    @Override
    public final String getType(Uri uri) {
        return "txt/html";
    }

    @Override
    public final Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public final int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public final int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
