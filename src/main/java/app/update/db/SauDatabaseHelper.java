/*
 * Defines and evolves an SQLite schema of six tables: update_info, zip_info, modem_info,
 * hotfix_info, datares_info and opex_info. Their columns hold version, download and result fields.
 * SQLiteOpenHelper picks the callback by comparing the stored version with the requested one:
 * onCreate for an empty database, onUpgrade for a lower stored version and onDowngrade for a
 * higher one. onUpgrade and onDowngrade reuse onCreate, and the upgrade steps repeat its table
 * texts, so a table change must be copied into every place it appears. Each migration statement
 * catches its own exception, so one failing step does not stop the steps after it.
 */
package app.update.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.opex.common.Logger;

/**
 * Supplies only the schema callbacks; opening, caching and version bookkeeping come from
 * SQLiteOpenHelper.
 */
public final class SauDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Passes every argument unchanged to SQLiteOpenHelper. When the database is first opened, the
     * version given here is compared with the version stored in the file to choose the callback,
     * so it must be at least 1 and must be raised with each new migration step.
     */
    public SauDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    /**
     * Runs for a database that has no schema yet, and is also reused by onUpgrade and onDowngrade
     * after they drop tables. Every statement uses create table if not exists, so only missing
     * tables are created and any surviving table keeps its rows and columns. SQLiteOpenHelper runs
     * this in its own transaction, so an exception thrown out of here leaves the version unset.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        Logger.logWarnC("SAUProvider", "SQLiteOpenHelper.onCreate");
        // _id INTEGER PRIMARY KEY makes _id an alias of the SQLite rowid, so an insert without _id
        // gets the next row number; it matches the BaseColumns _ID name. Several flags default to
        // nonzero values (force_download 1, can_use_old 1, sau_type 2, icon_exists 1,
        // is_display_cancel 1), so an insert that omits them reads those values back rather than
        // 0.
        db.execSQL("create table if not exists update_info ("
                + "_id INTEGER PRIMARY KEY, "
                + "pkg_name TEXT, "
                + "type INTEGER, "
                + "module_type INTEGER, "
                + "new_version_code INTEGER, "
                + "new_version_name TEXT, "
                + "description TEXT, "
                + "force_download INTEGER DEFAULT 1,"
                + "force_install INTEGER DEFAULT 0,"
                + "can_use_old INTEGER DEFAULT 1,"
                + "md5_patch TEXT, "
                + "md5_all TEXT, "
                + "url TEXT, "
                + "size INTEGER, "
                + "all_size INTEGER, "
                + "patch_file_name TEXT, "
                + "file_name TEXT, "
                + "download_file_name TEXT, "
                + "old_file_dir TEXT, "
                + "downloaded_size INTEGER, "
                + "download_finished INTEGER DEFAULT 0,"
                + "patch_finished INTEGER DEFAULT 0,"
                + "install_finished INTEGER DEFAULT 0,"
                + "error_type INTEGER DEFAULT 0,"
                + "sau_type INTEGER DEFAULT 2,"
                + "icon_exists INTEGER DEFAULT 1,"
                + "status_updating INTEGER DEFAULT 0,"
                + "upgrade_status INTEGER DEFAULT 0,"
                + "download_id INTEGER DEFAULT 0,"
                + "cfg_md5 TEXT, "
                + "may_display INTEGER DEFAULT 0,"
                + "dialog_title TEXT  DEFAULT NULL, "
                + "dialog_content TEXT DEFAULT NULL, "
                + "is_display_cancel INTEGER DEFAULT 1, "
                + "depends TEXT DEFAULT NULL, "
                + "manual_url TEXT DEFAULT NULL "
                + ");");

        // Names such as zip_Name use mixed case, but SQLite matches column names without regard to
        // case, so zip_name in a query finds the same column.
        db.execSQL("create table if not exists zip_info ("
                + "_id INTEGER PRIMARY KEY, "
                + "zip_Name TEXT, "
                + "zip_system_Name TEXT, "
                + "zip_data_Name TEXT, "
                + "new_version_zip TEXT, "
                + "new_version_data TEXT, "
                + "from_version_zip TEXT, "
                + "force_download INTEGER DEFAULT 1,"
                + "md5_zip TEXT, "
                + "md5_system_patch_zip TEXT, "
                + "url_zip TEXT, "
                + "size_zip INTEGER, "
                + "size_system_patch_zip INTEGER, "
                + "download_finished INTEGER DEFAULT 0,"
                + "update_time INTEGER DEFAULT 0, "
                + "md5_data TEXT, "
                + "size_data INTEGER, "
                + "patch_finished INTEGER DEFAULT 0,"
                + "patch_finished_path TEXT, "
                + "update_type INTEGER DEFAULT 1, "
                + "dialog_content TEXT "
                + ");");

        // The declared type LONG contains none of the SQLite affinity keywords, so file_size,
        // download_size and download_id get NUMERIC affinity. Whole numbers are still stored as
        // 64-bit integers, so a value such as 5000000000 keeps its exact value.
        db.execSQL("create table if not exists modem_info ("
                + "_id INTEGER PRIMARY KEY, "
                + "current_version TEXT, "
                + "new_version TEXT, "
                + "cfg_value INTEGER DEFAULT 0, "
                + "update_type INTEGER DEFAULT 0, "
                + "download_url TEXT, "
                + "file_name TEXT, "
                + "file_md5 TEXT, "
                + "file_size LONG DEFAULT 0, "
                + "error_type INTEGER DEFAULT 0, "
                + "error_key TEXT, "
                + "upgrade_status INTEGER DEFAULT 0, "
                + "download_size LONG DEFAULT 0, "
                + "download_id LONG DEFAULT 0, "
                + "download_file TEXT, "
                + "file_unzip TEXT, "
                + "data_zip_file TEXT, "
                + "backup_result INTEGER DEFAULT 0, "
                + "upgrade_result INTEGER DEFAULT 0, "
                + "upgrade_fail_reboot_retry INTEGER DEFAULT 0, "
                + "boot_status INTEGER DEFAULT 0, "
                + "restore_result INTEGER DEFAULT 0, "
                + "feedback_result INTEGER DEFAULT 0, "
                + "feedback_fail_time INTEGER DEFAULT 0 "
                + ");");

        // The first fifteen column definitions are identical to those in modem_info, but the two
        // tables are independent, so altering a shared column in one leaves the other unchanged.
        // This text must match the hotfix_info text in the version 19 upgrade step.
        db.execSQL("create table if not exists hotfix_info ("
                + "_id INTEGER PRIMARY KEY, "
                + "current_version TEXT, "
                + "new_version TEXT, "
                + "cfg_value INTEGER DEFAULT 0, "
                + "update_type INTEGER DEFAULT 0, "
                + "download_url TEXT, "
                + "file_name TEXT, "
                + "file_md5 TEXT, "
                + "file_size LONG DEFAULT 0, "
                + "error_type INTEGER DEFAULT 0, "
                + "error_key TEXT, "
                + "upgrade_status INTEGER DEFAULT 0, "
                + "download_size LONG DEFAULT 0, "
                + "download_id LONG DEFAULT 0, "
                + "download_file TEXT, "
                + "work_path TEXT, "
                + "upgrade_result INTEGER DEFAULT 0, "
                + "feedback_result INTEGER DEFAULT 0, "
                + "feedback_fail_time INTEGER DEFAULT 0,"
                + "reboot_retry_time INTEGER DEFAULT 0,"
                + "patch_all_num INTEGER DEFAULT 0,"
                + "patch_succ_num INTEGER DEFAULT 0,"
                + "start_dialog_type INTEGER DEFAULT 0,"
                + "start_dialog_text TEXT,"
                + "start_dialog_title TEXT,"
                + "succ_notify_text TEXT,"
                + "succ_notify_title TEXT,"
                + "succ_notify_url TEXT,"
                + "fail_dialog_type INTEGER DEFAULT 0,"
                + "fail_dialog_text TEXT,"
                + "fail_dialog_title TEXT,"
                + "extra TEXT "
                + ");");

        // cfg_value is TEXT here but INTEGER in modem_info and hotfix_info, while current_version
        // and new_version are INTEGER here but TEXT there, so the same column name holds different
        // storage classes per table. This text must match the version 21 upgrade step.
        db.execSQL("create table if not exists datares_info ("
                + "_id INTEGER PRIMARY KEY, "
                + "business_code TEXT,"
                + "current_version INTEGER DEFAULT 0,"
                + "new_version INTEGER DEFAULT 0,"
                + "cfg_value TEXT,"
                + "update_type INTEGER DEFAULT 0,"
                + "download_url TEXT,"
                + "file_name TEXT,"
                + "file_md5 TEXT,"
                + "file_size LONG DEFAULT 0,"
                + "expect_path TEXT,"
                + "expect_perm TEXT,"
                + "bind_pkgs TEXT,"
                + "se_ctx TEXT,"
                + "res_type INTEGER DEFAULT 0,"
                + "upgrade_status INTEGER DEFAULT 0,"
                + "download_size LONG DEFAULT 0,"
                + "download_id LONG DEFAULT 0,"
                + "download_file TEXT,"
                + "temp_path TEXT,"
                + "work_path TEXT,"
                + "upgrade_result INTEGER DEFAULT 0,"
                + "error_type INTEGER DEFAULT 0,"
                + "error_key TEXT,"
                + "feedback_result INTEGER DEFAULT 0,"
                + "feedback_fail_time INTEGER DEFAULT 0,"
                + "upgrade_flag INTEGER DEFAULT 0,"
                + "check_time LONG DEFAULT 0,"
                + "download_time LONG DEFAULT 0 "
                + ");");
        // The table is keyed by business_code rather than by an _id rowid alias, so each code can
        // have only one row. A second plain insert with the same code fails with a constraint
        // error. This text must match the version 26 upgrade step.
        db.execSQL("create table if not exists opex_info ("
                + "business_code TEXT PRIMARY KEY, "
                + "version_code INTEGER DEFAULT 0, "
                + "type INTEGER DEFAULT 0, "
                + "base_version INTEGER DEFAULT 0, "
                + "version_type TEXT, "
                + "zip_hash TEXT, "
                + "zip_size LONG DEFAULT 0, "
                + "img_hash TEXT, "
                + "img_size LONG DEFAULT 0, "
                + "auto_url TEXT, "
                + "manual_url TEXT, "
                + "description TEXT, "
                + "download_type INTEGER DEFAULT 0, "
                + "install_type INTEGER DEFAULT 0, "
                + "hotfix_type INTEGER DEFAULT 0, "
                + "disuse_type INTEGER DEFAULT 0, "
                + "biz_extra TEXT, "
                + "status INTEGER DEFAULT 0, "
                + "last_status INTEGER DEFAULT 0, "
                + "download_id LONG DEFAULT 0, "
                + "download_path TEXT, "
                + "download_size LONG DEFAULT 0, "
                + "start_time LONG DEFAULT 0, "
                + "end_time LONG DEFAULT 0, "
                + "needDialog INTEGER DEFAULT 0 "
                + ");");
    }

    /**
     * Overrides the default, which throws SQLiteException whenever the stored version is higher
     * than the requested one. Here a downgrade discards all stored rows instead: the six tables
     * are dropped and rebuilt empty.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger.logInfoC("SAUProvider", "SQLiteOpenHelper.onDowngrade oldVersion="+oldVersion+", newVersion="+newVersion);
        // SQLiteOpenHelper calls this only when the requested version is lower, so this check
        // passes on every such call; for example, stored 29 and requested 28.
        if (newVersion < oldVersion ) {
            try {
                db.execSQL("DROP TABLE if EXISTS update_info;");
                db.execSQL("DROP TABLE if EXISTS zip_info;");
                db.execSQL("DROP TABLE if EXISTS modem_info;");
                db.execSQL("DROP TABLE if EXISTS hotfix_info;");
                db.execSQL("DROP TABLE if EXISTS datares_info;");
                db.execSQL("DROP TABLE if EXISTS opex_info;");

                // The drops must come first, because create table if not exists would otherwise
                // keep each old table with its old columns.
                onCreate(db);
            } catch (Exception e) {
                // The exception is swallowed, so the callback returns normally and
                // SQLiteOpenHelper still records newVersion, even if only some tables were
                // rebuilt.
                e.printStackTrace();
            }
        }
    }

    /**
     * Applies one gate per schema version from 17 upward. Each gate compares only against
     * oldVersion, so every gate above the stored version runs, in file order. For example, stored
     * 18 fails the first three checks and then runs the steps for 19 through 29 in sequence. A new
     * step must be appended at the end with the next number so that it runs after all earlier
     * changes.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger.logInfoC("SAUProvider", "SQLiteOpenHelper.onUpgrade oldVersion="+oldVersion+", newVersion="+newVersion);
        // Stored versions below 16 get no migration: the listed tables are dropped and onCreate
        // builds the current schema. The return then skips the incremental steps, whose statements
        // would only hit tables and columns that already exist.
        if (oldVersion < 16 ) { // too old to migrate, re-create the tables
            Logger.logC("SAUProvider","upgrade from too old version "+oldVersion+", re-create db");
            try {
                db.execSQL("DROP TABLE if EXISTS update_info;");
                db.execSQL("DROP TABLE if EXISTS zip_info;");
                db.execSQL("DROP TABLE if EXISTS modem_info;");
                db.execSQL("DROP TABLE if EXISTS hotfix_info;");
                db.execSQL("DROP TABLE if EXISTS datares_info;");

                onCreate(db);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        if (oldVersion < 17) {
            Logger.logC("SAUProvider", "upgrade from 16 to 17, add colomn cfgMd5");
            try {
                // ALTER TABLE ADD COLUMN appends the column and leaves NULL in every existing row,
                // because no default is given.
                db.execSQL("ALTER TABLE update_info ADD COLUMN cfg_md5 TEXT;");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (oldVersion < 18) {
            Logger.logC("SAUProvider", "upgrade from 17 to 18, add modem table");
            try {
                // Identical to the modem_info text in onCreate; if not exists makes it a no-op
                // when the table is already there.
                db.execSQL("create table if not exists modem_info ("
                        + "_id INTEGER PRIMARY KEY, "
                        + "current_version TEXT, "
                        + "new_version TEXT, "
                        + "cfg_value INTEGER DEFAULT 0, "
                        + "update_type INTEGER DEFAULT 0, "
                        + "download_url TEXT, "
                        + "file_name TEXT, "
                        + "file_md5 TEXT, "
                        + "file_size LONG DEFAULT 0, "
                        + "error_type INTEGER DEFAULT 0, "
                        + "error_key TEXT, "
                        + "upgrade_status INTEGER DEFAULT 0, "
                        + "download_size LONG DEFAULT 0, "
                        + "download_id LONG DEFAULT 0, "
                        + "download_file TEXT, "
                        + "file_unzip TEXT, "
                        + "data_zip_file TEXT, "
                        + "backup_result INTEGER DEFAULT 0, "
                        + "upgrade_result INTEGER DEFAULT 0, "
                        + "upgrade_fail_reboot_retry INTEGER DEFAULT 0, "
                        + "boot_status INTEGER DEFAULT 0, "
                        + "restore_result INTEGER DEFAULT 0, "
                        + "feedback_result INTEGER DEFAULT 0, "
                        + "feedback_fail_time INTEGER DEFAULT 0 "
                        + ");");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (oldVersion < 19) {
            Logger.logC("SAUProvider", "upgrade from 18 to 19, add hotfix table");
            try {
                // Identical to the hotfix_info text in onCreate; a stored version of 18 or lower
                // gets the table created here.
                db.execSQL("create table if not exists hotfix_info ("
                        + "_id INTEGER PRIMARY KEY, "
                        + "current_version TEXT, "
                        + "new_version TEXT, "
                        + "cfg_value INTEGER DEFAULT 0, "
                        + "update_type INTEGER DEFAULT 0, "
                        + "download_url TEXT, "
                        + "file_name TEXT, "
                        + "file_md5 TEXT, "
                        + "file_size LONG DEFAULT 0, "
                        + "error_type INTEGER DEFAULT 0, "
                        + "error_key TEXT, "
                        + "upgrade_status INTEGER DEFAULT 0, "
                        + "download_size LONG DEFAULT 0, "
                        + "download_id LONG DEFAULT 0, "
                        + "download_file TEXT, "
                        + "work_path TEXT, "
                        + "upgrade_result INTEGER DEFAULT 0, "
                        + "feedback_result INTEGER DEFAULT 0, "
                        + "feedback_fail_time INTEGER DEFAULT 0,"
                        + "reboot_retry_time INTEGER DEFAULT 0,"
                        + "patch_all_num INTEGER DEFAULT 0,"
                        + "patch_succ_num INTEGER DEFAULT 0,"
                        + "start_dialog_type INTEGER DEFAULT 0,"
                        + "start_dialog_text TEXT,"
                        + "start_dialog_title TEXT,"
                        + "succ_notify_text TEXT,"
                        + "succ_notify_title TEXT,"
                        + "succ_notify_url TEXT,"
                        + "fail_dialog_type INTEGER DEFAULT 0,"
                        + "fail_dialog_text TEXT,"
                        + "fail_dialog_title TEXT,"
                        + "extra TEXT "
                        + ");");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (oldVersion < 20) {
            Logger.logC("SAUProvider", "upgrade from 19 to 20, modify app table for pop_dialog");
            try {
                // Drops update_info and all its rows instead of altering it, then recreates it
                // from the full current column list. That list already holds depends, manual_url
                // and module_type, so when this step runs, the later ALTER steps for those columns
                // throw a duplicate column error, which their catch blocks absorb.
                db.execSQL("DROP TABLE if EXISTS update_info;");

                db.execSQL("create table if not exists update_info ("
                        + "_id INTEGER PRIMARY KEY, "
                        + "pkg_name TEXT, "
                        + "type INTEGER, "
                        + "module_type INTEGER, "
                        + "new_version_code INTEGER, "
                        + "new_version_name TEXT, "
                        + "description TEXT, "
                        + "force_download INTEGER DEFAULT 1,"
                        + "force_install INTEGER DEFAULT 0,"
                        + "can_use_old INTEGER DEFAULT 1,"
                        + "md5_patch TEXT, "
                        + "md5_all TEXT, "
                        + "url TEXT, "
                        + "size INTEGER, "
                        + "all_size INTEGER, "
                        + "patch_file_name TEXT, "
                        + "file_name TEXT, "
                        + "download_file_name TEXT, "
                        + "old_file_dir TEXT, "
                        + "downloaded_size INTEGER, "
                        + "download_finished INTEGER DEFAULT 0,"
                        + "patch_finished INTEGER DEFAULT 0,"
                        + "install_finished INTEGER DEFAULT 0,"
                        + "error_type INTEGER DEFAULT 0,"
                        + "sau_type INTEGER DEFAULT 2,"
                        + "icon_exists INTEGER DEFAULT 1,"
                        + "status_updating INTEGER DEFAULT 0,"
                        + "upgrade_status INTEGER DEFAULT 0,"
                        + "download_id INTEGER DEFAULT 0,"
                        + "cfg_md5 TEXT, "
                        + "may_display INTEGER DEFAULT 0,"
                        + "dialog_title TEXT  DEFAULT NULL, "
                        + "dialog_content TEXT DEFAULT NULL, "
                        + "is_display_cancel INTEGER DEFAULT 1, "
                        + "depends TEXT DEFAULT NULL, "
                        + "manual_url TEXT DEFAULT NULL "
                        + ");");

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (oldVersion < 21) {
            Logger.logC("SAUProvider", "upgrade from 20 to 21, add datares table");
            try {
                // Creates datares_info already containing se_ctx and res_type. For a stored
                // version of 20 or lower, the two ALTER steps after it therefore throw a duplicate
                // column error, which their catch blocks absorb.
                db.execSQL("create table if not exists datares_info ("
                        + "_id INTEGER PRIMARY KEY, "
                        + "business_code TEXT,"
                        + "current_version INTEGER DEFAULT 0,"
                        + "new_version INTEGER DEFAULT 0,"
                        + "cfg_value TEXT,"
                        + "update_type INTEGER DEFAULT 0,"
                        + "download_url TEXT,"
                        + "file_name TEXT,"
                        + "file_md5 TEXT,"
                        + "file_size LONG DEFAULT 0,"
                        + "expect_path TEXT,"
                        + "expect_perm TEXT,"
                        + "bind_pkgs TEXT,"
                        + "se_ctx TEXT,"
                        + "res_type INTEGER DEFAULT 0,"
                        + "upgrade_status INTEGER DEFAULT 0,"
                        + "download_size LONG DEFAULT 0,"
                        + "download_id LONG DEFAULT 0,"
                        + "download_file TEXT,"
                        + "temp_path TEXT,"
                        + "work_path TEXT,"
                        + "upgrade_result INTEGER DEFAULT 0,"
                        + "error_type INTEGER DEFAULT 0,"
                        + "error_key TEXT,"
                        + "feedback_result INTEGER DEFAULT 0,"
                        + "feedback_fail_time INTEGER DEFAULT 0,"
                        + "upgrade_flag INTEGER DEFAULT 0,"
                        + "check_time LONG DEFAULT 0,"
                        + "download_time LONG DEFAULT 0 "
                        + ");");

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (oldVersion < 22) {
            Logger.logC("SAUProvider", "upgrade from 21 to 22, add column se_ctx");
            try {
                db.execSQL("ALTER TABLE datares_info ADD COLUMN se_ctx TEXT;");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (oldVersion < 23) {
            Logger.logC("SAUProvider", "upgrade from 22 to 23, add column res_type");
            try {
                // The column is added with no default, so rows that exist at upgrade time read
                // res_type as NULL, whereas a table built by onCreate fills in 0 for rows that
                // omit it.
                db.execSQL("ALTER TABLE datares_info ADD COLUMN res_type INTEGER;");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (oldVersion < 24) {
            Logger.logC("SAUProvider", "upgrade from 23 to 24, add column dialog_content");
            try {
                // No step after the version 16 check drops zip_info, so this ALTER is the only way
                // an upgraded zip_info gains dialog_content.
                db.execSQL("ALTER TABLE zip_info ADD COLUMN dialog_content TEXT;");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (oldVersion < 25) {
            Logger.logC("SAUProvider", "upgrade from 24 to 25, add column depends");
            try {
                // When the stored version is below 20, update_info was rebuilt in the version 20
                // step and already has depends. This ALTER can therefore add the column only for
                // stored versions 20 to 24.
                db.execSQL("ALTER TABLE update_info ADD COLUMN depends TEXT;");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (oldVersion < 26) {
            Logger.logC("SAUProvider", "upgrade from 25 to 26, add opex table");
            try {
                // Identical to the opex_info text in onCreate, including needDialog, so the
                // version 29 step fails with a duplicate column error for any stored version below
                // 26.
                db.execSQL("create table if not exists opex_info ("
                        + "business_code TEXT PRIMARY KEY, "
                        + "version_code INTEGER DEFAULT 0, "
                        + "type INTEGER DEFAULT 0, "
                        + "base_version INTEGER DEFAULT 0, "
                        + "version_type TEXT, "
                        + "zip_hash TEXT, "
                        + "zip_size LONG DEFAULT 0, "
                        + "img_hash TEXT, "
                        + "img_size LONG DEFAULT 0, "
                        + "auto_url TEXT, "
                        + "manual_url TEXT, "
                        + "description TEXT, "
                        + "download_type INTEGER DEFAULT 0, "
                        + "install_type INTEGER DEFAULT 0, "
                        + "hotfix_type INTEGER DEFAULT 0, "
                        + "disuse_type INTEGER DEFAULT 0, "
                        + "biz_extra TEXT, "
                        + "status INTEGER DEFAULT 0, "
                        + "last_status INTEGER DEFAULT 0, "
                        + "download_id LONG DEFAULT 0, "
                        + "download_path TEXT, "
                        + "download_size LONG DEFAULT 0, "
                        + "start_time LONG DEFAULT 0, "
                        + "end_time LONG DEFAULT 0, "
                        + "needDialog INTEGER DEFAULT 0 "
                        + ");");

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (oldVersion < 27) {
            Logger.logC("SAUProvider", "upgrade from 26 to 27, add column manual_url");
            try {
                // As with depends, manual_url already exists when the version 20 step rebuilt
                // update_info during this same upgrade.
                db.execSQL("ALTER TABLE update_info ADD COLUMN manual_url TEXT;");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (oldVersion < 28) {
            Logger.logC("SAUProvider", "upgrade from 27 to 28, add column MODULE_TYPE");
            try {
                // module_type is also part of the version 20 rebuild. Here it is INTEGER with no
                // default, as in onCreate, so rows that already exist read NULL.
                db.execSQL("ALTER TABLE update_info ADD COLUMN module_type INTEGER;");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }	

        if (oldVersion < 29) {
            Logger.logC("SAUProvider", "upgrade from 28 to 29, add column needDialog");
            try {
                db.execSQL("ALTER TABLE opex_info ADD COLUMN needDialog INTEGER;");
            } catch (Exception e) {
                // Unlike the other steps, this failure is logged through Logger with its message
                // rather than printed as a stack trace. The upgrade still returns normally and
                // newVersion is recorded.
                Logger.logC("SAUProvider", "add column needDialog failed, error message is: " + e.getMessage());
            }
        }
    }
}
