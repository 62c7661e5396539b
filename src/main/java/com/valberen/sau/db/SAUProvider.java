/*
 * Exposes six SQLite tables of one database to other apps through content URIs, with a shared
 * static matcher mapping each registered path to a table. onCreate opens the database and, when
 * the stored update_info schema lacks the cfg_md5 column, drops and recreates the tables before
 * any request runs. query, insert, update, delete and getType all resolve the URI through the same
 * matcher, so a path must be registered in the static block to be usable. Reads from callers other
 * than root or system must carry a selection and run in strict mode, and inserts and deletes
 * notify observers of the changed URI.
 */
package com.valberen.sau.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Binder;
import android.os.UserHandle;
import android.text.TextUtils;

import app.update.db.DataresInfo;
import app.update.db.HotfixInfo;
import app.update.db.ModemInfo;
import app.update.db.SauDatabaseHelper;
import app.update.db.UpdateInfo;
import app.update.db.ZipInfo;

import app.opex.common.Logger;

import app.opex.data.OpexInfo;

public class SAUProvider extends ContentProvider {
    /**
     * Built once in the static block and shared by all instances; an unregistered path matches -1
     * and reaches the default branch, which throws.
     */
    public static final UriMatcher uriMatcher;
    /**
     * Assigned only at the end of onCreate, so every other method relies on onCreate having
     * finished.
     */
    public SauDatabaseHelper dbHelper;

    @Override
    public final boolean onCreate() {
        SauDatabaseHelper helper = new SauDatabaseHelper(getContext(), "sau.db", null, 29);
        String sql = null;
        // Reads the CREATE statement SQLite keeps for update_info; when the table does not exist,
        // no row comes back and sql stays null.
        Cursor cursor = helper.getWritableDatabase().rawQuery("select sql from sqlite_master where type = 'table' and name = 'update_info'", null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    sql = cursor.getString(cursor.getColumnIndex("sql"));
                }
            } catch (Throwable e) {
                // The cursor is closed before rethrowing so a failed read does not leak it; on the
                // normal path it is closed just below.
                if (cursor != null) {
                    cursor.close();
                }
                throw e;
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        boolean cfgMD5Exits = false;
        // For example, a stored statement "CREATE TABLE update_info (_id INTEGER, cfg_md5 TEXT)"
        // keeps the tables, while a null statement or one without that column leads to the
        // rebuild.
        if (sql != null && sql.contains("cfg_md5")) {
            cfgMD5Exits = true;
        }
        Logger.logWarnC("SAUProvider", "cfgMD5 exits=" + cfgMD5Exits);
        // An update_info table without the cfg_md5 column comes from an old schema: rebuild the tables
        if (!cfgMD5Exits) {
            SQLiteDatabase db = helper.getWritableDatabase();
            try {
                Logger.logErrorC("SAUProvider", "delete old tables and recreate");
                // All rows in these five tables are lost; opex_info is not in this list, so its
                // rows survive the rebuild.
                db.execSQL("DROP TABLE if EXISTS update_info;");
                db.execSQL("DROP TABLE if EXISTS zip_info;");
                db.execSQL("DROP TABLE if EXISTS modem_info;");
                db.execSQL("DROP TABLE if EXISTS hotfix_info;");
                db.execSQL("DROP TABLE if EXISTS datares_info;");
                // Relies on the helper's onCreate to create the tables again on the same open
                // database.
                helper.onCreate(db);
            } catch (Exception e2) {
                // A failed rebuild is only printed; onCreate still returns true and the provider
                // keeps running on whatever tables remain.
                e2.printStackTrace();
            }
        }
        this.dbHelper = helper;
        return true;
    }

    @Override
    public final Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        Cursor cursor = null;
        // Callers other than root and system must pass a real selection
        if (UserHandle.getAppId(Binder.getCallingUid()) != 0 && UserHandle.getAppId(Binder.getCallingUid()) != 1000 && (selection == null || selection.trim().length() == 0 || selection.equals("'"))) {
            Logger.logErrorC("SAUProvider", "query selection is forbid, select=" + selection);
            return null;
        }
        if (UserHandle.getAppId(Binder.getCallingUid()) != 0 && UserHandle.getAppId(Binder.getCallingUid()) != 1000) {
            // Strict mode makes the builder validate the caller's selection and its grammar before
            // running it; root and system callers skip this checking.
            queryBuilder.setStrict(true);
            queryBuilder.setStrictGrammar(true);
        }
        // Codes 1 and 3 through 7 each name one table; any other code throws before the database
        // is opened.
        int uriCode = uriMatcher.match(uri);
        switch (uriCode) {
            case 1:
                queryBuilder.setTables("update_info");
                break;
            case 3:
                queryBuilder.setTables("zip_info");
                break;
            case 4:
                queryBuilder.setTables("modem_info");
                break;
            case 5:
                queryBuilder.setTables("hotfix_info");
                break;
            case 6:
                queryBuilder.setTables("datares_info");
                break;
            case 7:
                queryBuilder.setTables("opex_info");
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // A null or empty sort order becomes "", which the builder treats as no ORDER BY clause.
        String orderBy = TextUtils.isEmpty(sortOrder) ? "" : sortOrder;
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        if (db != null) {
            cursor = queryBuilder.query(db, projection, selection, selectionArgs, null, null, orderBy);
        }
        if (cursor != null) {
            // Ties the cursor to the requested URI, so a notifyChange on that URI from insert or
            // delete tells the cursor's holder to requery.
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return cursor;
    }

    @Override
    public final Uri insert(Uri uri, ContentValues values) {
        // The writable database is opened before matching, so even an unknown URI opens it before
        // the exception is thrown.
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        int uriCode = uriMatcher.match(uri);
        switch (uriCode) {
            case 1:
                long rowId2 = db.insert("update_info", null, values);
                // SQLiteDatabase.insert returns -1 when the row cannot be written, so only a
                // positive id counts as success; row 12, for example, yields the table's content
                // URI with /12 appended.
                if (rowId2 > 0) {
                    Uri uriIns = ContentUris.withAppendedId(UpdateInfo.contentUri, rowId2);
                    // Observers are notified on the table URI, not on the returned row URI.
                    getContext().getContentResolver().notifyChange(UpdateInfo.contentUri, null);
                    return uriIns;
                }
                break;
            case 3:
                long rowId3 = db.insert("zip_info", null, values);
                if (rowId3 > 0) {
                    Uri uriIns2 = ContentUris.withAppendedId(ZipInfo.contentUri, rowId3);
                    getContext().getContentResolver().notifyChange(ZipInfo.contentUri, null);
                    return uriIns2;
                }
                break;
            case 4:
                long rowId4 = db.insert("modem_info", null, values);
                if (rowId4 > 0) {
                    Uri uriIns3 = ContentUris.withAppendedId(ModemInfo.contentUri, rowId4);
                    getContext().getContentResolver().notifyChange(ModemInfo.contentUri, null);
                    return uriIns3;
                }
                break;
            case 5:
                long rowId5 = db.insert("hotfix_info", null, values);
                if (rowId5 > 0) {
                    Uri uriIns4 = ContentUris.withAppendedId(HotfixInfo.contentUri, rowId5);
                    getContext().getContentResolver().notifyChange(HotfixInfo.contentUri, null);
                    return uriIns4;
                }
                break;
            case 6:
                long rowId6 = db.insert("datares_info", null, values);
                if (rowId6 > 0) {
                    Uri uriIns5 = ContentUris.withAppendedId(DataresInfo.contentUri, rowId6);
                    getContext().getContentResolver().notifyChange(DataresInfo.contentUri, null);
                    return uriIns5;
                }
                break;
            case 7:
                long rowId7 = db.insert("opex_info", null, values);
                if (rowId7 > 0) {
                    Uri uriIns6 = ContentUris.withAppendedId(OpexInfo.contentUri, rowId7);
                    getContext().getContentResolver().notifyChange(OpexInfo.contentUri, null);
                    return uriIns6;
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Reached only when a matched table rejected the row, so callers get an SQLException
        // rather than a null URI.
        throw new SQLException("Failed to insert row into " + uri);
    }

    @Override
    public final int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int updated;
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        int uriCode = uriMatcher.match(uri);
        switch (uriCode) {
            case 1:
                // Returns the number of rows changed; a null selection updates every row, and no
                // change notification is sent from update.
                updated = db.update("update_info", values, selection, selectionArgs);
                break;
            case 2:
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
            case 3:
                updated = db.update("zip_info", values, selection, selectionArgs);
                break;
            case 4:
                updated = db.update("modem_info", values, selection, selectionArgs);
                break;
            case 5:
                updated = db.update("hotfix_info", values, selection, selectionArgs);
                break;
            case 6:
                updated = db.update("datares_info", values, selection, selectionArgs);
                break;
            case 7:
                updated = db.update("opex_info", values, selection, selectionArgs);
                break;
        }
        return updated;
    }

    @Override
    public final int delete(Uri uri, String selection, String[] selectionArgs) {
        int deleted;
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        int uriCode = uriMatcher.match(uri);
        switch (uriCode) {
            case 1:
                // A null selection deletes every row of the table.
                deleted = db.delete("update_info", selection, selectionArgs);
                break;
            case 2:
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
            case 3:
                deleted = db.delete("zip_info", selection, selectionArgs);
                break;
            case 4:
                deleted = db.delete("modem_info", selection, selectionArgs);
                break;
            case 5:
                deleted = db.delete("hotfix_info", selection, selectionArgs);
                break;
            case 6:
                deleted = db.delete("datares_info", selection, selectionArgs);
                break;
            case 7:
                deleted = db.delete("opex_info", selection, selectionArgs);
                break;
        }
        // Runs even when no row was deleted, so observers of the URI are told to requery after
        // every delete that matched a table.
        getContext().getContentResolver().notifyChange(uri, null);
        return deleted;
    }

    @Override
    public final String getType(Uri uri) {
        // Every table reports a directory MIME type, because the matcher registers only table
        // paths and no single-row paths.
        switch (uriMatcher.match(uri)) {
            case 1:
                return "vnd.android.cursor.dir/vnd.oplus.update_info";
            case 3:
                return "vnd.android.cursor.dir/vnd.oplus.zip_info";
            case 4:
                return "vnd.android.cursor.dir/vnd.oplus.modem_info";
            case 5:
                return "vnd.android.cursor.dir/vnd.oplus.hotfix_info";
            case 6:
                return "vnd.android.cursor.dir/vnd.oplus.datares_info";
            case 7:
                return "vnd.android.cursor.dir/vnd.oplus.opex_info";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    static {
        // -1 is the code given to the root URI; the root and every unmatched path therefore fall
        // into the throwing default branches.
        UriMatcher uriMatcher2 = new UriMatcher(-1);
        uriMatcher = uriMatcher2;
        // These codes must stay in step with the switch statements above: 1 is update_info and 3
        // to 7 are the other tables.
        uriMatcher2.addURI("com.oplus.sau.db", "update_info", 1);
        uriMatcher.addURI("com.oplus.sau.db", "zip_info", 3);
        uriMatcher.addURI("com.oplus.sau.db", "modem_info", 4);
        uriMatcher.addURI("com.oplus.sau.db", "hotfix_info", 5);
        uriMatcher.addURI("com.oplus.sau.db", "datares_info", 6);
        uriMatcher.addURI("com.oplus.sau.db", "opex_info", 7);
    }
}
