package com.oplus.settingstilelib.application;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;

import app.opex.TaskConsumer;
import app.opex.common.SauSettingsEntry;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Stand-in for the settings tile library's switch provider base (obfuscated member names kept):
 * {@code a} is the provider's authority, {@code b} the registered switch entries by key, {@code c}
 * their settings bundles, and {@code a()} the entries the subclass offers. onCreate registers each
 * entry through the library's registration lambda, which the app holds as TaskConsumer kind 2.
 * The Settings app calls the entry's switch_uri: {@code getSwitchData} gives the entries' bundles
 * ({@code switch_data}), {@code isChecked} with a key gives that entry's state ({@code checked_state});
 * a query gives one row per key with the same bundles as the cursor's extras. The app's entries
 * are SauSettingsEntry, and there is no change handler.
 */
public abstract class SwitchesProvider extends ContentProvider {
    public String a;
    public final HashMap<String, Object> b = new HashMap<>();
    public final ArrayList<Bundle> c = new ArrayList<>();

    public abstract ArrayList a();

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        if (info != null) {
            a = info.authority;
        }
        super.attachInfo(context, info);
    }

    @Override
    public boolean onCreate() {
        a().forEach(new TaskConsumer(2, this));
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[] {"key"});
        for (String key : b.keySet()) {
            cursor.addRow(new Object[] {key});
        }
        cursor.setExtras(call("getSwitchData", null, null));
        return cursor;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle result = new Bundle();
        if ("getSwitchData".equals(method)) {
            result.putParcelableArrayList("switch_data", c);
        } else if ("isChecked".equals(method) && b.get(arg) instanceof SauSettingsEntry) {
            result.putBoolean("checked_state", ((SauSettingsEntry) b.get(arg)).isSauSwitchOn());
        }
        return result;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
