/*
 * Answers a settings query about whether an enhanced switch item is visible. Only call() does any
 * work; delete, getType, insert, query and update are inert stubs that return 0 or null.
 */
package com.valberen.sau.util;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import app.opex.common.CommonUtil;
import app.opex.common.Logger;
import app.opex.common.SauConfigKeys;

public class SAUSettingsEnhancedSwitchVisibilityProvider extends ContentProvider {
    @Override // android.content.ContentProvider
    public final int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override // android.content.ContentProvider
    public final String getType(Uri uri) {
        return null;
    }

    @Override // android.content.ContentProvider
    public final Uri insert(Uri uri, ContentValues contentValues) {
        return null;
    }

    /**
     * Returning true reports a successful load. Nothing needs initialising, because call() reads
     * only static state.
     */
    @Override // android.content.ContentProvider
    public final boolean onCreate() {
        return true;
    }

    @Override // android.content.ContentProvider
    public final Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override // android.content.ContentProvider
    public final int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        return 0;
    }

    /**
     * Always returns a non-null Bundle. Any method other than getVisibilityAttr gets it empty, and
     * arg and extras are never read.
     */
    @Override // android.content.ContentProvider
    public final Bundle call(String method, String arg, Bundle extras) {
        Bundle result = new Bundle();
        if ("getVisibilityAttr".equals(method)) {
            // Either a domestic area or the hideAutoDownloadSwitch flag puts 1 under item_visible.
            // For example, an area check of false with the flag also false falls to the else
            // branch and puts 0.
            if (CommonUtil.isDomesticArea() || SauConfigKeys.hideAutoDownloadSwitch) {
                Logger.logC("SAUSettingsEnhancedSwitchVisibilityProvider", " isDomestic or Specific operator");
                result.putInt("com.oplus.settings.item_visible", 1);
            } else {
                Logger.logC("SAUSettingsEnhancedSwitchVisibilityProvider", "is Export ");
                result.putInt("com.oplus.settings.item_visible", 0);
            }
        }
        return result;
    }
}
