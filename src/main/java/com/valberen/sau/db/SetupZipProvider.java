/*
 * Lets other processes read, write and remove single entries in this app's SharedPreferences
 * through ContentProvider.call. A caller passes a method name, a key and a Bundle; call checks the
 * caller's permission and maps the method name to an action. It then uses the bundle's sp_code to
 * pick one of 28 named preferences files, or the default preferences for any other code, and uses
 * the bundle's type to pick the kind of value. A read returns a new Bundle that holds the value
 * under the caller's key. Writes, removes and rejected calls return null. The provider holds no
 * state of its own, and the table methods (query, insert, update, delete, getType) are empty stubs
 * that return null, zero or false.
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

import app.opex.common.Logger;

/**
 * Apart from two static constants there are no fields. Each call builds its own locals and looks
 * the preferences up again through getContext(), so several binder threads can run call at once
 * without sharing any per-request state in this class.
 */
public class SetupZipProvider extends ContentProvider {
    /**
     * Parsed once when the class is loaded and shared by every reference, since the field is
     * static and final.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.oplus.sau.zip/");
    /**
     * Log tag for every message that call writes, except the failed long read, which logs under a
     * separate tag string.
     */
    private static final String TAG = "SauSetupZipProvider";

    /**
     * Entry point for all traffic. callingMethod picks read, write or remove, key names the entry,
     * and bundle carries sp_code, type and, for writes, the new value under key. Only a read that
     * passes the checks returns a Bundle. Writes, removes, unknown method names, a null bundle and
     * a denied permission all return null, so the return value cannot tell a failed write from a
     * successful one.
     */
    @Override
    public final Bundle call(String callingMethod, String key, Bundle bundle) {
        // Logs before any check, so denied and malformed calls still leave a line with the method,
        // the key and the calling package as the platform reports it.
        Logger.logInfoC(TAG, "method=" + callingMethod + ", key=" + key + " from " + getCallingPackage());
        // checkCallingPermission returns PackageManager.PERMISSION_DENIED (-1) or
        // PERMISSION_GRANTED (0). This test therefore lets the call through when the binder caller
        // holds the permission named in the string; otherwise control jumps to the denial log at
        // the end of the method.
        if (getContext() == null || getContext().checkCallingPermission("oplus.permission.OPLUS_COMPONENT_SAFE") != -1) {
            // The bundle is rejected before sp_code or type are read, because both come from it.
            // The method logs and returns null without opening any preferences file.
            if (bundle == null) {
                Logger.logC(TAG, "bundle = null!");
                return null;
            }
            // sp_code selects the preferences file; unknown codes use the default preferences
            int spCode = bundle.getInt("sp_code", 0);
            // -1 stands for an unknown method name. With that value none of the three action
            // branches runs, and the call reaches the shared return null without reading type or
            // touching any file.
            int action = -1;
            // Names are matched exactly and are case-sensitive. For example, "read_sp" sets 0,
            // "remove_sp" sets 2, and "Read_SP" or "read" leaves -1.
            switch (callingMethod) {
                case "read_sp":
                    action = 0;
                    break;
                case "write_sp":
                    action = 1;
                    break;
                case "remove_sp":
                    action = 2;
                    break;
            }
            // Read path. The stored value is copied into a fresh Bundle under the same key the
            // caller passed, so the caller reads it back with the Bundle getter for the type it
            // asked for.
            if (action == 0) {
                // Created before the type is checked, so a type that matches no branch returns
                // this empty Bundle instead of null, unlike the write and remove paths.
                Bundle result = new Bundle();
                // type picks the value kind: 1 String, 2 int, 3 boolean, 4 long, 5 float. The read
                // branches below test them in the order 1, 3, 2, 4, 5, but each number means the
                // same kind here and on the write path. A missing type, or one stored in the
                // bundle as a non-int, reads as 0 and matches no branch.
                int type = bundle.getInt("type", 0);
                // Logs the raw type number, so a type such as 7 still shows up in the log even
                // though the reply Bundle comes back empty.
                Logger.logC(TAG, "get read data type form bundle ,type = " + type);
                // String read. Like every branch below, it resolves the file with its own switch
                // on spCode and then reads a single entry.
                if (type == 1) {
                    Context context = getContext();
                    SharedPreferences defaultSharedPreferences;
                    // sp_code 1 to 28 each name one private preferences file. Any other value,
                    // including the 0 that a missing sp_code yields, falls to the default
                    // preferences. This code-to-file table is repeated in all eleven switches of
                    // this method. A file added or renamed in one switch must be changed in every
                    // one, or a write and a later read with the same sp_code would reach different
                    // files.
                    switch (spCode) {
                        // Lowest mapped code. An sp_code of 0 or below matches no case in this
                        // switch.
                        case 1:
                            // Mode 0 is Context.MODE_PRIVATE, so the named file is created private
                            // to this app.
                            defaultSharedPreferences = context.getSharedPreferences("has_update", 0);
                            break;
                        case 2:
                            defaultSharedPreferences = context.getSharedPreferences("cur_ver", 0);
                            break;
                        case 3:
                            defaultSharedPreferences = context.getSharedPreferences("new_ver", 0);
                            break;
                        case 4:
                            defaultSharedPreferences = context.getSharedPreferences("removed_data_app", 0);
                            break;
                        case 5:
                            defaultSharedPreferences = context.getSharedPreferences("pkgs_download_id", 0);
                            break;
                        case 6:
                            defaultSharedPreferences = context.getSharedPreferences("download_fail_times", 0);
                            break;
                        case 7:
                            defaultSharedPreferences = context.getSharedPreferences("force_update_pkg", 0);
                            break;
                        case 8:
                            defaultSharedPreferences = context.getSharedPreferences("patch_fail_pkgs", 0);
                            break;
                        case 9:
                            defaultSharedPreferences = context.getSharedPreferences("install_fail_times", 0);
                            break;
                        case 10:
                            defaultSharedPreferences = context.getSharedPreferences("forbid_pkg_version", 0);
                            break;
                        case 11:
                            defaultSharedPreferences = context.getSharedPreferences("app_pop_dialog_confirm_info", 0);
                            break;
                        case 12:
                            defaultSharedPreferences = context.getSharedPreferences("datares_upgrade_fail_times", 0);
                            break;
                        case 13:
                            defaultSharedPreferences = context.getSharedPreferences("datares_patch_fail", 0);
                            break;
                        case 14:
                            defaultSharedPreferences = context.getSharedPreferences("datares_download_fail_times", 0);
                            break;
                        case 15:
                            defaultSharedPreferences = context.getSharedPreferences("datares_push_clear", 0);
                            break;
                        case 16:
                            defaultSharedPreferences = context.getSharedPreferences("binder_last_request_check_time", 0);
                            break;
                        case 17:
                            defaultSharedPreferences = context.getSharedPreferences("app_push_quick_query", 0);
                            break;
                        case 18:
                            defaultSharedPreferences = context.getSharedPreferences("zip_push_quick_query", 0);
                            break;
                        case 19:
                            defaultSharedPreferences = context.getSharedPreferences("datares_push_quick_query", 0);
                            break;
                        case 20:
                            defaultSharedPreferences = context.getSharedPreferences("download_status", 0);
                            break;
                        case 21:
                            defaultSharedPreferences = context.getSharedPreferences("nv_carrier", 0);
                            break;
                        case 22:
                            defaultSharedPreferences = context.getSharedPreferences("vab_update", 0);
                            break;
                        case 23:
                            defaultSharedPreferences = context.getSharedPreferences("app_feature", 0);
                            break;
                        case 24:
                            defaultSharedPreferences = context.getSharedPreferences("added_data_app", 0);
                            break;
                        case 25:
                            defaultSharedPreferences = context.getSharedPreferences("opex_pref", 0);
                            break;
                        case 26:
                            defaultSharedPreferences = context.getSharedPreferences("app_update_toggle", 0);
                            break;
                        case 27:
                            defaultSharedPreferences = context.getSharedPreferences("apk_feedback_cache", 0);
                            break;
                        // Highest mapped code in the table. 29 and above fall through to the
                        // default branch.
                        case 28:
                            defaultSharedPreferences = context.getSharedPreferences("opex_push_quick_query", 0);
                            break;
                        default:
                            // Reached for sp_code 0, for negative codes and for anything above 28.
                            // For example, sp_code 29 reads the default preferences file rather
                            // than being rejected.
                            defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                            break;
                    }
                    // The value goes back under the caller's own key. For key "a" the caller reads
                    // it with getString("a"); an absent entry comes back as the given default.
                    result.putString(key, defaultSharedPreferences.getString(key, ""));
                } else if (type == 3) {
                    // Each type branch declares its own context and preferences locals, so no
                    // branch depends on another having run first.
                    Context context = getContext();
                    SharedPreferences defaultSharedPreferences;
                    // Boolean reads resolve the file the same way. For example, sp_code 7 with key
                    // "x" runs getBoolean("x", false) on the file named in case 7.
                    switch (spCode) {
                        case 1:
                            defaultSharedPreferences = context.getSharedPreferences("has_update", 0);
                            break;
                        case 2:
                            defaultSharedPreferences = context.getSharedPreferences("cur_ver", 0);
                            break;
                        case 3:
                            defaultSharedPreferences = context.getSharedPreferences("new_ver", 0);
                            break;
                        case 4:
                            defaultSharedPreferences = context.getSharedPreferences("removed_data_app", 0);
                            break;
                        case 5:
                            defaultSharedPreferences = context.getSharedPreferences("pkgs_download_id", 0);
                            break;
                        case 6:
                            defaultSharedPreferences = context.getSharedPreferences("download_fail_times", 0);
                            break;
                        case 7:
                            defaultSharedPreferences = context.getSharedPreferences("force_update_pkg", 0);
                            break;
                        case 8:
                            defaultSharedPreferences = context.getSharedPreferences("patch_fail_pkgs", 0);
                            break;
                        case 9:
                            defaultSharedPreferences = context.getSharedPreferences("install_fail_times", 0);
                            break;
                        case 10:
                            defaultSharedPreferences = context.getSharedPreferences("forbid_pkg_version", 0);
                            break;
                        case 11:
                            defaultSharedPreferences = context.getSharedPreferences("app_pop_dialog_confirm_info", 0);
                            break;
                        case 12:
                            defaultSharedPreferences = context.getSharedPreferences("datares_upgrade_fail_times", 0);
                            break;
                        case 13:
                            defaultSharedPreferences = context.getSharedPreferences("datares_patch_fail", 0);
                            break;
                        case 14:
                            defaultSharedPreferences = context.getSharedPreferences("datares_download_fail_times", 0);
                            break;
                        case 15:
                            defaultSharedPreferences = context.getSharedPreferences("datares_push_clear", 0);
                            break;
                        case 16:
                            defaultSharedPreferences = context.getSharedPreferences("binder_last_request_check_time", 0);
                            break;
                        case 17:
                            defaultSharedPreferences = context.getSharedPreferences("app_push_quick_query", 0);
                            break;
                        case 18:
                            defaultSharedPreferences = context.getSharedPreferences("zip_push_quick_query", 0);
                            break;
                        case 19:
                            defaultSharedPreferences = context.getSharedPreferences("datares_push_quick_query", 0);
                            break;
                        case 20:
                            defaultSharedPreferences = context.getSharedPreferences("download_status", 0);
                            break;
                        case 21:
                            defaultSharedPreferences = context.getSharedPreferences("nv_carrier", 0);
                            break;
                        case 22:
                            defaultSharedPreferences = context.getSharedPreferences("vab_update", 0);
                            break;
                        case 23:
                            defaultSharedPreferences = context.getSharedPreferences("app_feature", 0);
                            break;
                        case 24:
                            defaultSharedPreferences = context.getSharedPreferences("added_data_app", 0);
                            break;
                        case 25:
                            defaultSharedPreferences = context.getSharedPreferences("opex_pref", 0);
                            break;
                        case 26:
                            defaultSharedPreferences = context.getSharedPreferences("app_update_toggle", 0);
                            break;
                        case 27:
                            defaultSharedPreferences = context.getSharedPreferences("apk_feedback_cache", 0);
                            break;
                        case 28:
                            defaultSharedPreferences = context.getSharedPreferences("opex_push_quick_query", 0);
                            break;
                        default:
                            // Unlike the numbered cases, this file comes from PreferenceManager,
                            // which derives its name from the app rather than from a literal
                            // written here.
                            defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                            break;
                    }
                    // An absent key reads as false, so the caller cannot tell a stored false from
                    // a missing entry.
                    result.putBoolean(key, defaultSharedPreferences.getBoolean(key, false));
                } else if (type == 2) {
                    // Int read. The caller gets the value back with Bundle.getInt under the same
                    // key.
                    Context context = getContext();
                    SharedPreferences defaultSharedPreferences;
                    // Same table for int reads. For example, sp_code 5, key "n" and a stored 3
                    // return a Bundle that holds n = 3.
                    switch (spCode) {
                        case 1:
                            defaultSharedPreferences = context.getSharedPreferences("has_update", 0);
                            break;
                        case 2:
                            defaultSharedPreferences = context.getSharedPreferences("cur_ver", 0);
                            break;
                        case 3:
                            defaultSharedPreferences = context.getSharedPreferences("new_ver", 0);
                            break;
                        case 4:
                            defaultSharedPreferences = context.getSharedPreferences("removed_data_app", 0);
                            break;
                        case 5:
                            defaultSharedPreferences = context.getSharedPreferences("pkgs_download_id", 0);
                            break;
                        case 6:
                            defaultSharedPreferences = context.getSharedPreferences("download_fail_times", 0);
                            break;
                        case 7:
                            defaultSharedPreferences = context.getSharedPreferences("force_update_pkg", 0);
                            break;
                        case 8:
                            defaultSharedPreferences = context.getSharedPreferences("patch_fail_pkgs", 0);
                            break;
                        case 9:
                            defaultSharedPreferences = context.getSharedPreferences("install_fail_times", 0);
                            break;
                        case 10:
                            defaultSharedPreferences = context.getSharedPreferences("forbid_pkg_version", 0);
                            break;
                        case 11:
                            defaultSharedPreferences = context.getSharedPreferences("app_pop_dialog_confirm_info", 0);
                            break;
                        case 12:
                            defaultSharedPreferences = context.getSharedPreferences("datares_upgrade_fail_times", 0);
                            break;
                        case 13:
                            defaultSharedPreferences = context.getSharedPreferences("datares_patch_fail", 0);
                            break;
                        case 14:
                            defaultSharedPreferences = context.getSharedPreferences("datares_download_fail_times", 0);
                            break;
                        case 15:
                            defaultSharedPreferences = context.getSharedPreferences("datares_push_clear", 0);
                            break;
                        case 16:
                            defaultSharedPreferences = context.getSharedPreferences("binder_last_request_check_time", 0);
                            break;
                        case 17:
                            defaultSharedPreferences = context.getSharedPreferences("app_push_quick_query", 0);
                            break;
                        case 18:
                            defaultSharedPreferences = context.getSharedPreferences("zip_push_quick_query", 0);
                            break;
                        case 19:
                            defaultSharedPreferences = context.getSharedPreferences("datares_push_quick_query", 0);
                            break;
                        case 20:
                            defaultSharedPreferences = context.getSharedPreferences("download_status", 0);
                            break;
                        case 21:
                            defaultSharedPreferences = context.getSharedPreferences("nv_carrier", 0);
                            break;
                        case 22:
                            defaultSharedPreferences = context.getSharedPreferences("vab_update", 0);
                            break;
                        case 23:
                            defaultSharedPreferences = context.getSharedPreferences("app_feature", 0);
                            break;
                        case 24:
                            defaultSharedPreferences = context.getSharedPreferences("added_data_app", 0);
                            break;
                        case 25:
                            defaultSharedPreferences = context.getSharedPreferences("opex_pref", 0);
                            break;
                        case 26:
                            defaultSharedPreferences = context.getSharedPreferences("app_update_toggle", 0);
                            break;
                        case 27:
                            defaultSharedPreferences = context.getSharedPreferences("apk_feedback_cache", 0);
                            break;
                        case 28:
                            defaultSharedPreferences = context.getSharedPreferences("opex_push_quick_query", 0);
                            break;
                        default:
                            // The default file also serves int reads for every code outside 1 to
                            // 28, so a caller that sends no sp_code reads from it.
                            defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                            break;
                    }
                    // An absent key reads as 0, but the int write path stores -1 when its value is
                    // missing. A type 2 write with no value, followed by a type 2 read of the same
                    // key, therefore returns -1, not 0.
                    result.putInt(key, defaultSharedPreferences.getInt(key, 0));
                } else if (type == 4) {
                    // Long read. It is the only read branch that guards the typed getter against
                    // an entry of another type.
                    Context context = getContext();
                    SharedPreferences defaultSharedPreferences;
                    // Long reads use the same sp_code table as every other branch, so a long
                    // written with sp_code 12 is only found again with sp_code 12.
                    switch (spCode) {
                        case 1:
                            defaultSharedPreferences = context.getSharedPreferences("has_update", 0);
                            break;
                        case 2:
                            defaultSharedPreferences = context.getSharedPreferences("cur_ver", 0);
                            break;
                        case 3:
                            defaultSharedPreferences = context.getSharedPreferences("new_ver", 0);
                            break;
                        case 4:
                            defaultSharedPreferences = context.getSharedPreferences("removed_data_app", 0);
                            break;
                        case 5:
                            defaultSharedPreferences = context.getSharedPreferences("pkgs_download_id", 0);
                            break;
                        case 6:
                            defaultSharedPreferences = context.getSharedPreferences("download_fail_times", 0);
                            break;
                        case 7:
                            defaultSharedPreferences = context.getSharedPreferences("force_update_pkg", 0);
                            break;
                        case 8:
                            defaultSharedPreferences = context.getSharedPreferences("patch_fail_pkgs", 0);
                            break;
                        case 9:
                            defaultSharedPreferences = context.getSharedPreferences("install_fail_times", 0);
                            break;
                        case 10:
                            defaultSharedPreferences = context.getSharedPreferences("forbid_pkg_version", 0);
                            break;
                        case 11:
                            defaultSharedPreferences = context.getSharedPreferences("app_pop_dialog_confirm_info", 0);
                            break;
                        case 12:
                            defaultSharedPreferences = context.getSharedPreferences("datares_upgrade_fail_times", 0);
                            break;
                        case 13:
                            defaultSharedPreferences = context.getSharedPreferences("datares_patch_fail", 0);
                            break;
                        case 14:
                            defaultSharedPreferences = context.getSharedPreferences("datares_download_fail_times", 0);
                            break;
                        case 15:
                            defaultSharedPreferences = context.getSharedPreferences("datares_push_clear", 0);
                            break;
                        case 16:
                            defaultSharedPreferences = context.getSharedPreferences("binder_last_request_check_time", 0);
                            break;
                        case 17:
                            defaultSharedPreferences = context.getSharedPreferences("app_push_quick_query", 0);
                            break;
                        case 18:
                            defaultSharedPreferences = context.getSharedPreferences("zip_push_quick_query", 0);
                            break;
                        case 19:
                            defaultSharedPreferences = context.getSharedPreferences("datares_push_quick_query", 0);
                            break;
                        case 20:
                            defaultSharedPreferences = context.getSharedPreferences("download_status", 0);
                            break;
                        case 21:
                            defaultSharedPreferences = context.getSharedPreferences("nv_carrier", 0);
                            break;
                        case 22:
                            defaultSharedPreferences = context.getSharedPreferences("vab_update", 0);
                            break;
                        case 23:
                            defaultSharedPreferences = context.getSharedPreferences("app_feature", 0);
                            break;
                        case 24:
                            defaultSharedPreferences = context.getSharedPreferences("added_data_app", 0);
                            break;
                        case 25:
                            defaultSharedPreferences = context.getSharedPreferences("opex_pref", 0);
                            break;
                        case 26:
                            defaultSharedPreferences = context.getSharedPreferences("app_update_toggle", 0);
                            break;
                        case 27:
                            defaultSharedPreferences = context.getSharedPreferences("apk_feedback_cache", 0);
                            break;
                        case 28:
                            defaultSharedPreferences = context.getSharedPreferences("opex_push_quick_query", 0);
                            break;
                        default:
                            // As in the other switches, any sp_code without a numbered case reads
                            // the long from the default preferences.
                            defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                            break;
                    }
                    // Starts at -1, so an absent key and a failed read both report -1. A stored -1
                    // cannot be told apart from either.
                    long longValue = -1L;
                    // getLong throws ClassCastException when the stored entry is not a long, for
                    // example an int that a type 2 write left under the same key.
                    try {
                        longValue = defaultSharedPreferences.getLong(key, -1L);
                    } catch (Exception e) {
                        // a value of another type is stored under this key: drop it
                        SharedPreferences.Editor editor = defaultSharedPreferences.edit();
                        // After the mismatched entry is removed, the next long read of this key
                        // finds nothing and returns -1 without throwing. For example, key "t"
                        // holding the int 5 is read once as -1 and deleted, and from then on it is
                        // absent.
                        editor.remove(key);
                        // commit writes synchronously, so the removal is stored before the reply
                        // carrying -1 is built.
                        editor.commit();
                        // Uses its own tag string instead of TAG, so a log filter on TAG does not
                        // show this failure.
                        Logger.logErrorC("SharedPrefManager", e.getMessage());
                    }
                    // Runs whether or not the read failed; after the catch, longValue is still -1.
                    result.putLong(key, longValue);
                } else if (type == 5) {
                    // Float read, built the same way as the int and boolean reads.
                    Context context = getContext();
                    SharedPreferences defaultSharedPreferences;
                    // The float branch keeps the same code-to-file table; sp_code 23 here reads
                    // the same file that a type 5 write with sp_code 23 updates.
                    switch (spCode) {
                        case 1:
                            defaultSharedPreferences = context.getSharedPreferences("has_update", 0);
                            break;
                        case 2:
                            defaultSharedPreferences = context.getSharedPreferences("cur_ver", 0);
                            break;
                        case 3:
                            defaultSharedPreferences = context.getSharedPreferences("new_ver", 0);
                            break;
                        case 4:
                            defaultSharedPreferences = context.getSharedPreferences("removed_data_app", 0);
                            break;
                        case 5:
                            defaultSharedPreferences = context.getSharedPreferences("pkgs_download_id", 0);
                            break;
                        case 6:
                            defaultSharedPreferences = context.getSharedPreferences("download_fail_times", 0);
                            break;
                        case 7:
                            defaultSharedPreferences = context.getSharedPreferences("force_update_pkg", 0);
                            break;
                        case 8:
                            defaultSharedPreferences = context.getSharedPreferences("patch_fail_pkgs", 0);
                            break;
                        case 9:
                            defaultSharedPreferences = context.getSharedPreferences("install_fail_times", 0);
                            break;
                        case 10:
                            defaultSharedPreferences = context.getSharedPreferences("forbid_pkg_version", 0);
                            break;
                        case 11:
                            defaultSharedPreferences = context.getSharedPreferences("app_pop_dialog_confirm_info", 0);
                            break;
                        case 12:
                            defaultSharedPreferences = context.getSharedPreferences("datares_upgrade_fail_times", 0);
                            break;
                        case 13:
                            defaultSharedPreferences = context.getSharedPreferences("datares_patch_fail", 0);
                            break;
                        case 14:
                            defaultSharedPreferences = context.getSharedPreferences("datares_download_fail_times", 0);
                            break;
                        case 15:
                            defaultSharedPreferences = context.getSharedPreferences("datares_push_clear", 0);
                            break;
                        case 16:
                            defaultSharedPreferences = context.getSharedPreferences("binder_last_request_check_time", 0);
                            break;
                        case 17:
                            defaultSharedPreferences = context.getSharedPreferences("app_push_quick_query", 0);
                            break;
                        case 18:
                            defaultSharedPreferences = context.getSharedPreferences("zip_push_quick_query", 0);
                            break;
                        case 19:
                            defaultSharedPreferences = context.getSharedPreferences("datares_push_quick_query", 0);
                            break;
                        case 20:
                            defaultSharedPreferences = context.getSharedPreferences("download_status", 0);
                            break;
                        case 21:
                            defaultSharedPreferences = context.getSharedPreferences("nv_carrier", 0);
                            break;
                        case 22:
                            defaultSharedPreferences = context.getSharedPreferences("vab_update", 0);
                            break;
                        case 23:
                            defaultSharedPreferences = context.getSharedPreferences("app_feature", 0);
                            break;
                        case 24:
                            defaultSharedPreferences = context.getSharedPreferences("added_data_app", 0);
                            break;
                        case 25:
                            defaultSharedPreferences = context.getSharedPreferences("opex_pref", 0);
                            break;
                        case 26:
                            defaultSharedPreferences = context.getSharedPreferences("app_update_toggle", 0);
                            break;
                        case 27:
                            defaultSharedPreferences = context.getSharedPreferences("apk_feedback_cache", 0);
                            break;
                        case 28:
                            defaultSharedPreferences = context.getSharedPreferences("opex_push_quick_query", 0);
                            break;
                        default:
                            // Any sp_code outside the table reads the float from the default
                            // preferences.
                            defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                            break;
                    }
                    // An absent key reads as -1.0f, the same number the float write path stores
                    // for a missing value, so the two cases look alike.
                    result.putFloat(key, defaultSharedPreferences.getFloat(key, -1.0f));
                }
                // Returned for every read that gets this far, even when type matched no branch and
                // the Bundle is empty.
                return result;
            } else if (action == 1) {
                // Write path. The new value travels in the same bundle as sp_code and type, under
                // the caller's key, so a key spelled "type" or "sp_code" collides with them. For
                // example, an int write with key "type" stores the int 2, the type itself.
                int type = bundle.getInt("type", 0);
                // Only the type number is logged; the value being written is not.
                Logger.logC(TAG, "get write data type form bundle ,type = " + type);
                // String write. If type matches none of 1 to 5 below, nothing is written and the
                // call still returns null.
                if (type == 1) {
                    // A missing value, or one stored in the bundle as another type, becomes the
                    // empty default, and that default overwrites any existing entry under key.
                    String string = bundle.getString(key, "");
                    Context context = getContext();
                    SharedPreferences defaultSharedPreferences;
                    // Writes use the same table as the reads, which is what lets a write_sp
                    // followed by a read_sp with equal sp_code and key round-trip. For example,
                    // sp_code 2 writes to and reads from the file named in case 2.
                    switch (spCode) {
                        case 1:
                            defaultSharedPreferences = context.getSharedPreferences("has_update", 0);
                            break;
                        case 2:
                            defaultSharedPreferences = context.getSharedPreferences("cur_ver", 0);
                            break;
                        case 3:
                            defaultSharedPreferences = context.getSharedPreferences("new_ver", 0);
                            break;
                        case 4:
                            defaultSharedPreferences = context.getSharedPreferences("removed_data_app", 0);
                            break;
                        case 5:
                            defaultSharedPreferences = context.getSharedPreferences("pkgs_download_id", 0);
                            break;
                        case 6:
                            defaultSharedPreferences = context.getSharedPreferences("download_fail_times", 0);
                            break;
                        case 7:
                            defaultSharedPreferences = context.getSharedPreferences("force_update_pkg", 0);
                            break;
                        case 8:
                            defaultSharedPreferences = context.getSharedPreferences("patch_fail_pkgs", 0);
                            break;
                        case 9:
                            defaultSharedPreferences = context.getSharedPreferences("install_fail_times", 0);
                            break;
                        case 10:
                            defaultSharedPreferences = context.getSharedPreferences("forbid_pkg_version", 0);
                            break;
                        case 11:
                            defaultSharedPreferences = context.getSharedPreferences("app_pop_dialog_confirm_info", 0);
                            break;
                        case 12:
                            defaultSharedPreferences = context.getSharedPreferences("datares_upgrade_fail_times", 0);
                            break;
                        case 13:
                            defaultSharedPreferences = context.getSharedPreferences("datares_patch_fail", 0);
                            break;
                        case 14:
                            defaultSharedPreferences = context.getSharedPreferences("datares_download_fail_times", 0);
                            break;
                        case 15:
                            defaultSharedPreferences = context.getSharedPreferences("datares_push_clear", 0);
                            break;
                        case 16:
                            defaultSharedPreferences = context.getSharedPreferences("binder_last_request_check_time", 0);
                            break;
                        case 17:
                            defaultSharedPreferences = context.getSharedPreferences("app_push_quick_query", 0);
                            break;
                        case 18:
                            defaultSharedPreferences = context.getSharedPreferences("zip_push_quick_query", 0);
                            break;
                        case 19:
                            defaultSharedPreferences = context.getSharedPreferences("datares_push_quick_query", 0);
                            break;
                        case 20:
                            defaultSharedPreferences = context.getSharedPreferences("download_status", 0);
                            break;
                        case 21:
                            defaultSharedPreferences = context.getSharedPreferences("nv_carrier", 0);
                            break;
                        case 22:
                            defaultSharedPreferences = context.getSharedPreferences("vab_update", 0);
                            break;
                        case 23:
                            defaultSharedPreferences = context.getSharedPreferences("app_feature", 0);
                            break;
                        case 24:
                            defaultSharedPreferences = context.getSharedPreferences("added_data_app", 0);
                            break;
                        case 25:
                            defaultSharedPreferences = context.getSharedPreferences("opex_pref", 0);
                            break;
                        case 26:
                            defaultSharedPreferences = context.getSharedPreferences("app_update_toggle", 0);
                            break;
                        case 27:
                            defaultSharedPreferences = context.getSharedPreferences("apk_feedback_cache", 0);
                            break;
                        case 28:
                            defaultSharedPreferences = context.getSharedPreferences("opex_push_quick_query", 0);
                            break;
                        default:
                            // Writes with sp_code 0, a missing sp_code or a code above 28 all land
                            // in the default preferences, alongside anything written there before.
                            defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                            break;
                    }
                    // Each edit() call returns a new editor, so the put and the commit must go
                    // through this same instance.
                    SharedPreferences.Editor editor = defaultSharedPreferences.edit();
                    editor.putString(key, string);
                    // commit blocks until the change is written, and its boolean result is
                    // ignored, so a failed disk write still ends in the same null reply as a
                    // success.
                    editor.commit();
                } else if (type == 2) {
                    // A missing int value becomes -1 and is stored, replacing whatever was there
                    // before. Because the int read default is 0, this write is visible afterwards
                    // as -1.
                    int intValue = bundle.getInt(key, -1);
                    Context context = getContext();
                    SharedPreferences defaultSharedPreferences;
                    // Int writes resolve the file with the same table; sp_code 9 writes to the
                    // file named in case 9, and only an int read with sp_code 9 sees it.
                    switch (spCode) {
                        case 1:
                            defaultSharedPreferences = context.getSharedPreferences("has_update", 0);
                            break;
                        case 2:
                            defaultSharedPreferences = context.getSharedPreferences("cur_ver", 0);
                            break;
                        case 3:
                            defaultSharedPreferences = context.getSharedPreferences("new_ver", 0);
                            break;
                        case 4:
                            defaultSharedPreferences = context.getSharedPreferences("removed_data_app", 0);
                            break;
                        case 5:
                            defaultSharedPreferences = context.getSharedPreferences("pkgs_download_id", 0);
                            break;
                        case 6:
                            defaultSharedPreferences = context.getSharedPreferences("download_fail_times", 0);
                            break;
                        case 7:
                            defaultSharedPreferences = context.getSharedPreferences("force_update_pkg", 0);
                            break;
                        case 8:
                            defaultSharedPreferences = context.getSharedPreferences("patch_fail_pkgs", 0);
                            break;
                        case 9:
                            defaultSharedPreferences = context.getSharedPreferences("install_fail_times", 0);
                            break;
                        case 10:
                            defaultSharedPreferences = context.getSharedPreferences("forbid_pkg_version", 0);
                            break;
                        case 11:
                            defaultSharedPreferences = context.getSharedPreferences("app_pop_dialog_confirm_info", 0);
                            break;
                        case 12:
                            defaultSharedPreferences = context.getSharedPreferences("datares_upgrade_fail_times", 0);
                            break;
                        case 13:
                            defaultSharedPreferences = context.getSharedPreferences("datares_patch_fail", 0);
                            break;
                        case 14:
                            defaultSharedPreferences = context.getSharedPreferences("datares_download_fail_times", 0);
                            break;
                        case 15:
                            defaultSharedPreferences = context.getSharedPreferences("datares_push_clear", 0);
                            break;
                        case 16:
                            defaultSharedPreferences = context.getSharedPreferences("binder_last_request_check_time", 0);
                            break;
                        case 17:
                            defaultSharedPreferences = context.getSharedPreferences("app_push_quick_query", 0);
                            break;
                        case 18:
                            defaultSharedPreferences = context.getSharedPreferences("zip_push_quick_query", 0);
                            break;
                        case 19:
                            defaultSharedPreferences = context.getSharedPreferences("datares_push_quick_query", 0);
                            break;
                        case 20:
                            defaultSharedPreferences = context.getSharedPreferences("download_status", 0);
                            break;
                        case 21:
                            defaultSharedPreferences = context.getSharedPreferences("nv_carrier", 0);
                            break;
                        case 22:
                            defaultSharedPreferences = context.getSharedPreferences("vab_update", 0);
                            break;
                        case 23:
                            defaultSharedPreferences = context.getSharedPreferences("app_feature", 0);
                            break;
                        case 24:
                            defaultSharedPreferences = context.getSharedPreferences("added_data_app", 0);
                            break;
                        case 25:
                            defaultSharedPreferences = context.getSharedPreferences("opex_pref", 0);
                            break;
                        case 26:
                            defaultSharedPreferences = context.getSharedPreferences("app_update_toggle", 0);
                            break;
                        case 27:
                            defaultSharedPreferences = context.getSharedPreferences("apk_feedback_cache", 0);
                            break;
                        case 28:
                            defaultSharedPreferences = context.getSharedPreferences("opex_push_quick_query", 0);
                            break;
                        default:
                            // The default preferences take int writes for every unmapped sp_code.
                            defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                            break;
                    }
                    SharedPreferences.Editor editor = defaultSharedPreferences.edit();
                    // putInt replaces an entry of any type under key. A long stored there before
                    // becomes an int, and a later long read of that key then goes through the
                    // catch in the read path.
                    editor.putInt(key, intValue);
                    // Synchronous, like every commit in this method, so the int is stored before
                    // the null reply goes out.
                    editor.commit();
                } else if (type == 3) {
                    // A missing boolean becomes false and is stored as false, so omitting the
                    // value clears a true flag rather than leaving it as it was.
                    boolean boolValue = bundle.getBoolean(key, false);
                    Context context = getContext();
                    SharedPreferences defaultSharedPreferences;
                    // Boolean writes go through the same code-to-file table as the other branches.
                    switch (spCode) {
                        case 1:
                            defaultSharedPreferences = context.getSharedPreferences("has_update", 0);
                            break;
                        case 2:
                            defaultSharedPreferences = context.getSharedPreferences("cur_ver", 0);
                            break;
                        case 3:
                            defaultSharedPreferences = context.getSharedPreferences("new_ver", 0);
                            break;
                        case 4:
                            defaultSharedPreferences = context.getSharedPreferences("removed_data_app", 0);
                            break;
                        case 5:
                            defaultSharedPreferences = context.getSharedPreferences("pkgs_download_id", 0);
                            break;
                        case 6:
                            defaultSharedPreferences = context.getSharedPreferences("download_fail_times", 0);
                            break;
                        case 7:
                            defaultSharedPreferences = context.getSharedPreferences("force_update_pkg", 0);
                            break;
                        case 8:
                            defaultSharedPreferences = context.getSharedPreferences("patch_fail_pkgs", 0);
                            break;
                        case 9:
                            defaultSharedPreferences = context.getSharedPreferences("install_fail_times", 0);
                            break;
                        case 10:
                            defaultSharedPreferences = context.getSharedPreferences("forbid_pkg_version", 0);
                            break;
                        case 11:
                            defaultSharedPreferences = context.getSharedPreferences("app_pop_dialog_confirm_info", 0);
                            break;
                        case 12:
                            defaultSharedPreferences = context.getSharedPreferences("datares_upgrade_fail_times", 0);
                            break;
                        case 13:
                            defaultSharedPreferences = context.getSharedPreferences("datares_patch_fail", 0);
                            break;
                        case 14:
                            defaultSharedPreferences = context.getSharedPreferences("datares_download_fail_times", 0);
                            break;
                        case 15:
                            defaultSharedPreferences = context.getSharedPreferences("datares_push_clear", 0);
                            break;
                        case 16:
                            defaultSharedPreferences = context.getSharedPreferences("binder_last_request_check_time", 0);
                            break;
                        case 17:
                            defaultSharedPreferences = context.getSharedPreferences("app_push_quick_query", 0);
                            break;
                        case 18:
                            defaultSharedPreferences = context.getSharedPreferences("zip_push_quick_query", 0);
                            break;
                        case 19:
                            defaultSharedPreferences = context.getSharedPreferences("datares_push_quick_query", 0);
                            break;
                        case 20:
                            defaultSharedPreferences = context.getSharedPreferences("download_status", 0);
                            break;
                        case 21:
                            defaultSharedPreferences = context.getSharedPreferences("nv_carrier", 0);
                            break;
                        case 22:
                            defaultSharedPreferences = context.getSharedPreferences("vab_update", 0);
                            break;
                        case 23:
                            defaultSharedPreferences = context.getSharedPreferences("app_feature", 0);
                            break;
                        case 24:
                            defaultSharedPreferences = context.getSharedPreferences("added_data_app", 0);
                            break;
                        case 25:
                            defaultSharedPreferences = context.getSharedPreferences("opex_pref", 0);
                            break;
                        case 26:
                            defaultSharedPreferences = context.getSharedPreferences("app_update_toggle", 0);
                            break;
                        case 27:
                            defaultSharedPreferences = context.getSharedPreferences("apk_feedback_cache", 0);
                            break;
                        case 28:
                            defaultSharedPreferences = context.getSharedPreferences("opex_push_quick_query", 0);
                            break;
                        default:
                            // Unmapped sp_code values send boolean writes to the default
                            // preferences.
                            defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                            break;
                    }
                    SharedPreferences.Editor editor = defaultSharedPreferences.edit();
                    // Replaces any existing entry under key, whatever its type.
                    editor.putBoolean(key, boolValue);
                    // The commit result is discarded here as well.
                    editor.commit();
                } else if (type == 4) {
                    // A missing long is stored as -1, the same number the long read returns for an
                    // absent or mismatched entry, so a reader cannot tell those three cases apart.
                    long longValue = bundle.getLong(key, -1L);
                    Context context = getContext();
                    SharedPreferences defaultSharedPreferences;
                    // Long writes pick their file with the same table; sp_code 16 writes into the
                    // file named in case 16.
                    switch (spCode) {
                        case 1:
                            defaultSharedPreferences = context.getSharedPreferences("has_update", 0);
                            break;
                        case 2:
                            defaultSharedPreferences = context.getSharedPreferences("cur_ver", 0);
                            break;
                        case 3:
                            defaultSharedPreferences = context.getSharedPreferences("new_ver", 0);
                            break;
                        case 4:
                            defaultSharedPreferences = context.getSharedPreferences("removed_data_app", 0);
                            break;
                        case 5:
                            defaultSharedPreferences = context.getSharedPreferences("pkgs_download_id", 0);
                            break;
                        case 6:
                            defaultSharedPreferences = context.getSharedPreferences("download_fail_times", 0);
                            break;
                        case 7:
                            defaultSharedPreferences = context.getSharedPreferences("force_update_pkg", 0);
                            break;
                        case 8:
                            defaultSharedPreferences = context.getSharedPreferences("patch_fail_pkgs", 0);
                            break;
                        case 9:
                            defaultSharedPreferences = context.getSharedPreferences("install_fail_times", 0);
                            break;
                        case 10:
                            defaultSharedPreferences = context.getSharedPreferences("forbid_pkg_version", 0);
                            break;
                        case 11:
                            defaultSharedPreferences = context.getSharedPreferences("app_pop_dialog_confirm_info", 0);
                            break;
                        case 12:
                            defaultSharedPreferences = context.getSharedPreferences("datares_upgrade_fail_times", 0);
                            break;
                        case 13:
                            defaultSharedPreferences = context.getSharedPreferences("datares_patch_fail", 0);
                            break;
                        case 14:
                            defaultSharedPreferences = context.getSharedPreferences("datares_download_fail_times", 0);
                            break;
                        case 15:
                            defaultSharedPreferences = context.getSharedPreferences("datares_push_clear", 0);
                            break;
                        case 16:
                            defaultSharedPreferences = context.getSharedPreferences("binder_last_request_check_time", 0);
                            break;
                        case 17:
                            defaultSharedPreferences = context.getSharedPreferences("app_push_quick_query", 0);
                            break;
                        case 18:
                            defaultSharedPreferences = context.getSharedPreferences("zip_push_quick_query", 0);
                            break;
                        case 19:
                            defaultSharedPreferences = context.getSharedPreferences("datares_push_quick_query", 0);
                            break;
                        case 20:
                            defaultSharedPreferences = context.getSharedPreferences("download_status", 0);
                            break;
                        case 21:
                            defaultSharedPreferences = context.getSharedPreferences("nv_carrier", 0);
                            break;
                        case 22:
                            defaultSharedPreferences = context.getSharedPreferences("vab_update", 0);
                            break;
                        case 23:
                            defaultSharedPreferences = context.getSharedPreferences("app_feature", 0);
                            break;
                        case 24:
                            defaultSharedPreferences = context.getSharedPreferences("added_data_app", 0);
                            break;
                        case 25:
                            defaultSharedPreferences = context.getSharedPreferences("opex_pref", 0);
                            break;
                        case 26:
                            defaultSharedPreferences = context.getSharedPreferences("app_update_toggle", 0);
                            break;
                        case 27:
                            defaultSharedPreferences = context.getSharedPreferences("apk_feedback_cache", 0);
                            break;
                        case 28:
                            defaultSharedPreferences = context.getSharedPreferences("opex_push_quick_query", 0);
                            break;
                        default:
                            // The default preferences receive long writes for any sp_code outside
                            // 1 to 28.
                            defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                            break;
                    }
                    SharedPreferences.Editor editor = defaultSharedPreferences.edit();
                    // putLong replaces an entry of another type under key, so after this write a
                    // long read of the key succeeds instead of going through the catch.
                    editor.putLong(key, longValue);
                    editor.commit();
                } else if (type == 5) {
                    // A missing float is stored as -1.0f, matching the float read default.
                    float floatValue = bundle.getFloat(key, -1.0f);
                    Context context = getContext();
                    SharedPreferences defaultSharedPreferences;
                    // Float writes share the table; the code chosen here must match the one the
                    // reader sends.
                    switch (spCode) {
                        case 1:
                            defaultSharedPreferences = context.getSharedPreferences("has_update", 0);
                            break;
                        case 2:
                            defaultSharedPreferences = context.getSharedPreferences("cur_ver", 0);
                            break;
                        case 3:
                            defaultSharedPreferences = context.getSharedPreferences("new_ver", 0);
                            break;
                        case 4:
                            defaultSharedPreferences = context.getSharedPreferences("removed_data_app", 0);
                            break;
                        case 5:
                            defaultSharedPreferences = context.getSharedPreferences("pkgs_download_id", 0);
                            break;
                        case 6:
                            defaultSharedPreferences = context.getSharedPreferences("download_fail_times", 0);
                            break;
                        case 7:
                            defaultSharedPreferences = context.getSharedPreferences("force_update_pkg", 0);
                            break;
                        case 8:
                            defaultSharedPreferences = context.getSharedPreferences("patch_fail_pkgs", 0);
                            break;
                        case 9:
                            defaultSharedPreferences = context.getSharedPreferences("install_fail_times", 0);
                            break;
                        case 10:
                            defaultSharedPreferences = context.getSharedPreferences("forbid_pkg_version", 0);
                            break;
                        case 11:
                            defaultSharedPreferences = context.getSharedPreferences("app_pop_dialog_confirm_info", 0);
                            break;
                        case 12:
                            defaultSharedPreferences = context.getSharedPreferences("datares_upgrade_fail_times", 0);
                            break;
                        case 13:
                            defaultSharedPreferences = context.getSharedPreferences("datares_patch_fail", 0);
                            break;
                        case 14:
                            defaultSharedPreferences = context.getSharedPreferences("datares_download_fail_times", 0);
                            break;
                        case 15:
                            defaultSharedPreferences = context.getSharedPreferences("datares_push_clear", 0);
                            break;
                        case 16:
                            defaultSharedPreferences = context.getSharedPreferences("binder_last_request_check_time", 0);
                            break;
                        case 17:
                            defaultSharedPreferences = context.getSharedPreferences("app_push_quick_query", 0);
                            break;
                        case 18:
                            defaultSharedPreferences = context.getSharedPreferences("zip_push_quick_query", 0);
                            break;
                        case 19:
                            defaultSharedPreferences = context.getSharedPreferences("datares_push_quick_query", 0);
                            break;
                        case 20:
                            defaultSharedPreferences = context.getSharedPreferences("download_status", 0);
                            break;
                        case 21:
                            defaultSharedPreferences = context.getSharedPreferences("nv_carrier", 0);
                            break;
                        case 22:
                            defaultSharedPreferences = context.getSharedPreferences("vab_update", 0);
                            break;
                        case 23:
                            defaultSharedPreferences = context.getSharedPreferences("app_feature", 0);
                            break;
                        case 24:
                            defaultSharedPreferences = context.getSharedPreferences("added_data_app", 0);
                            break;
                        case 25:
                            defaultSharedPreferences = context.getSharedPreferences("opex_pref", 0);
                            break;
                        case 26:
                            defaultSharedPreferences = context.getSharedPreferences("app_update_toggle", 0);
                            break;
                        case 27:
                            defaultSharedPreferences = context.getSharedPreferences("apk_feedback_cache", 0);
                            break;
                        case 28:
                            defaultSharedPreferences = context.getSharedPreferences("opex_push_quick_query", 0);
                            break;
                        default:
                            // Unmapped codes send float writes to the default preferences.
                            defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                            break;
                    }
                    SharedPreferences.Editor editor = defaultSharedPreferences.edit();
                    // Overwrites any entry under key, whatever its earlier type.
                    editor.putFloat(key, floatValue);
                    // Blocks until written; the result is ignored, and control goes on to the
                    // shared null return.
                    editor.commit();
                }
            } else if (action == 2) {
                // Remove path. It never reads type; only sp_code and key matter, and removing a
                // key that is not present leaves the file unchanged.
                Context context = getContext();
                SharedPreferences defaultSharedPreferences;
                // Removal resolves the file with the same table as reads and writes. For example,
                // sp_code 4 with key "p" deletes "p" only from the file named in case 4, not from
                // the others.
                switch (spCode) {
                    case 1:
                        defaultSharedPreferences = context.getSharedPreferences("has_update", 0);
                        break;
                    case 2:
                        defaultSharedPreferences = context.getSharedPreferences("cur_ver", 0);
                        break;
                    case 3:
                        defaultSharedPreferences = context.getSharedPreferences("new_ver", 0);
                        break;
                    case 4:
                        defaultSharedPreferences = context.getSharedPreferences("removed_data_app", 0);
                        break;
                    case 5:
                        defaultSharedPreferences = context.getSharedPreferences("pkgs_download_id", 0);
                        break;
                    case 6:
                        defaultSharedPreferences = context.getSharedPreferences("download_fail_times", 0);
                        break;
                    case 7:
                        defaultSharedPreferences = context.getSharedPreferences("force_update_pkg", 0);
                        break;
                    case 8:
                        defaultSharedPreferences = context.getSharedPreferences("patch_fail_pkgs", 0);
                        break;
                    case 9:
                        defaultSharedPreferences = context.getSharedPreferences("install_fail_times", 0);
                        break;
                    case 10:
                        defaultSharedPreferences = context.getSharedPreferences("forbid_pkg_version", 0);
                        break;
                    case 11:
                        defaultSharedPreferences = context.getSharedPreferences("app_pop_dialog_confirm_info", 0);
                        break;
                    case 12:
                        defaultSharedPreferences = context.getSharedPreferences("datares_upgrade_fail_times", 0);
                        break;
                    case 13:
                        defaultSharedPreferences = context.getSharedPreferences("datares_patch_fail", 0);
                        break;
                    case 14:
                        defaultSharedPreferences = context.getSharedPreferences("datares_download_fail_times", 0);
                        break;
                    case 15:
                        defaultSharedPreferences = context.getSharedPreferences("datares_push_clear", 0);
                        break;
                    case 16:
                        defaultSharedPreferences = context.getSharedPreferences("binder_last_request_check_time", 0);
                        break;
                    case 17:
                        defaultSharedPreferences = context.getSharedPreferences("app_push_quick_query", 0);
                        break;
                    case 18:
                        defaultSharedPreferences = context.getSharedPreferences("zip_push_quick_query", 0);
                        break;
                    case 19:
                        defaultSharedPreferences = context.getSharedPreferences("datares_push_quick_query", 0);
                        break;
                    case 20:
                        defaultSharedPreferences = context.getSharedPreferences("download_status", 0);
                        break;
                    case 21:
                        defaultSharedPreferences = context.getSharedPreferences("nv_carrier", 0);
                        break;
                    case 22:
                        defaultSharedPreferences = context.getSharedPreferences("vab_update", 0);
                        break;
                    case 23:
                        defaultSharedPreferences = context.getSharedPreferences("app_feature", 0);
                        break;
                    case 24:
                        defaultSharedPreferences = context.getSharedPreferences("added_data_app", 0);
                        break;
                    case 25:
                        defaultSharedPreferences = context.getSharedPreferences("opex_pref", 0);
                        break;
                    case 26:
                        defaultSharedPreferences = context.getSharedPreferences("app_update_toggle", 0);
                        break;
                    case 27:
                        defaultSharedPreferences = context.getSharedPreferences("apk_feedback_cache", 0);
                        break;
                    case 28:
                        defaultSharedPreferences = context.getSharedPreferences("opex_push_quick_query", 0);
                        break;
                    default:
                        // Removal with an unmapped sp_code deletes the key from the default
                        // preferences.
                        defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                        break;
                }
                // The remove and the commit are chained on one editor, so the removal is written
                // before the call returns.
                defaultSharedPreferences.edit().remove(key).commit();
            }
            // Shared exit for writes, removes and unknown method names. Only the read path returns
            // data, and it returns earlier.
            return null;
        }
        // Reached only when the permission test fails. In that case neither the bundle nor any
        // preferences file is read.
        Logger.logC(TAG, "permission denied!");
        return null;
    }

    /**
     * The table operations have no data behind them; delete reports zero rows removed for every
     * URI and selection.
     */
    @Override
    public final int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    /**
     * No MIME type is given for any URI, so a type lookup against this provider gets null.
     */
    @Override
    public final String getType(Uri uri) {
        return null;
    }

    /**
     * Stores nothing and returns null instead of a new row URI; writes go through call with
     * write_sp.
     */
    @Override
    public final Uri insert(Uri uri, ContentValues contentValues) {
        return null;
    }

    /**
     * Does no setup and returns false. call needs no setup, because it fetches the context and
     * preferences on each request.
     */
    @Override
    public final boolean onCreate() {
        return false;
    }

    /**
     * Reports zero rows updated for any URI, values or selection.
     */
    @Override
    public final int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        return 0;
    }

    /**
     * Returns no cursor for any query; reads go through call with read_sp.
     */
    @Override
    public final Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }
}
