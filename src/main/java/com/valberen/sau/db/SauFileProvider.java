/*
 * Answers cross-app calls that change a single setting: a caller holding the component permission
 * and identified as the market app package can set the WLAN switch preference, which is then also
 * reported through SauUtils. Every table-style operation is a stub that returns null or 0.
 */
package com.valberen.sau.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import app.crypto.util.SauUtils;

import app.opex.common.Logger;

public class SauFileProvider extends ContentProvider {
    @Override
    public final boolean onCreate() {
        Logger.logInfoC("SauFileProvider", "onCreate");
        return false;
    }

    @Override
    public final Bundle call(String method, String arg, Bundle extras) {
        String callingPackage = getCallingPackage();
        Logger.logInfoC("SauFileProvider", "method=" + method + ", arg=" + arg + " from " + callingPackage);
        // -1 is PERMISSION_DENIED; when there is no context, the permission check is not made.
        if (getContext() != null && getContext().checkCallingPermission("oplus.permission.OPLUS_COMPONENT_SAFE") == -1) {
            Logger.logC("SauFileProvider", "permission denied!");
            return null;
        } else if (TextUtils.isEmpty(callingPackage) || TextUtils.isEmpty(method) || TextUtils.isEmpty(arg)) {
            return null;
        } else {
            // Only the market app may change the WLAN switch
            if (method.equals("setWlanSwitch")) {
                if (callingPackage.equals("com.heytap.market")) {
                    Context context = getContext();
                    Logger.logInfoC("SauFileProvider", "setMarketWlanSwitch " + arg);
                    if (TextUtils.isEmpty(arg)) {
                        Logger.logWarnC("SauFileProvider", "setMarketWlanSwitch can't set null value");
                    } else {
                        // Boolean.parseBoolean returns true only for "true" in any letter case, so
                        // "TRUE" stores true while "1" or "yes" store false.
                        boolean wlanValue = Boolean.parseBoolean(arg);
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                        editor.putBoolean("market_wlan_setting", wlanValue);
                        // commit writes synchronously; its boolean result is not checked.
                        editor.commit();
                        // The report is sent after the write whether or not commit succeeded.
                        SauUtils.reportWlanSwitch(context, wlanValue);
                    }
                } else {
                    Logger.logWarnC("SauFileProvider", "return illegal " + method + " from " + callingPackage);
                }
            }
            // Every call that passes the checks, including setWlanSwitch, ends here; the base
            // ContentProvider.call returns null, so the caller never gets a result Bundle.
            return super.call(method, arg, extras);
        }
    }

    @Override
    public final Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // query, getType, insert, delete and update are stubs that return null or 0 for any URI.
        return null;
    }

    @Override
    public final String getType(Uri uri) {
        return null;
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
