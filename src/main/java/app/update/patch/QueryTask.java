/*
 * Runs one background update query, picked by taskType: 0 asks the server for the app package
 * list, and any other value handles the zip update. Each branch holds a partial wake lock, sends a
 * request built by RequestBuilder while synchronized on SAUApplication.lock, maps the HTTP status
 * to a local result code and reports the outcome to the SauMessageHandler as a message. The app
 * branch stores the returned package names through parseAppQueryResponse. The zip branch first
 * looks for an already downloaded zip in the database and queries the server only when none is
 * usable; parseZipUpdateResponse then records the offer in preferences, the zip content provider
 * and a reporting event.
 */
package app.update.patch;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;

import com.valberen.sau.SAUApplication;

import app.crypto.util.SauUtils;
import app.opex.TaskConsumer;
import app.opex.common.CommonUtil;
import app.opex.common.Logger;
import app.opex.common.SauFileUtil;
import app.opex.common.Tracker;
import app.sau.binder.SauMessageHandler;
import app.config.SauStrategy;
import crypto.CryptoUtil;
import app.setup.ApexUpgrader;
import app.setup.UpdateConfig;
import app.update.db.DbHelper;
import app.update.db.ZipInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public final class QueryTask implements Runnable {
    /**
     * Selects the branch of run(): 0 queries the app package list, and every other value runs the
     * zip update flow.
     */
    public final int taskType;
    /**
     * Used for system services, shared preferences, the content resolver and the request builders,
     * so run() and parseZipUpdateResponse both depend on it.
     */
    public final Context context;
    /**
     * Receives the result messages that run() posts; run() only sends messages and never waits for
     * the handler to act on them.
     */
    public final SauMessageHandler handler;

    public QueryTask(Context context, SauMessageHandler handler, int taskType) {
        this.taskType = taskType;
        this.context = context;
        this.handler = handler;
    }

    /**
     * Reads the comma-separated "pkgs" field of the decrypted JSON body into a list, so "a,b"
     * gives [a, b], and saves that list to update_file_list.xml. Returns true only if at least one
     * entry was collected. On IO, state or JSON errors the exception is printed, false is returned
     * and the saved file is not written here.
     */
    public static boolean parseAppQueryResponse(Response response) {
        String strResult;
        JSONObject responseJson;
        String pkgs;
        String[] appPackageList;
        ResponseBody body = response.body();
        ArrayList<String> list = new ArrayList<String>();
        try {
            // body.string() consumes the OkHttp body, which can be read only once; the caller
            // closes the response after this method returns.
            strResult = body.string();
            try {
                // The raw body is parsed as JSON and passed through CryptoUtil.decrypt, and every
                // field below is read from the object it returns.
                responseJson = CryptoUtil.decrypt(new JSONObject(strResult));
                // org.json getString throws JSONException when "pkgs" is absent; the catch below
                // handles it, the list stays empty and the method returns false.
                pkgs = responseJson.getString("pkgs");
                if (pkgs != null) {
                    Logger.logInfoA("ResponseParser", "parseAppQueryContent pkgs= " + pkgs);
                    appPackageList = pkgs.split(",");
                    if (appPackageList != null) {
                        for (int i = 0; i < appPackageList.length; i++) {
                            list.add(appPackageList[i]);
                        }
                    }
                } else {
                    Logger.logA("ResponseParser", "query appList response = " + responseJson.toString());
                }
            } catch (JSONException e3) {
                e3.printStackTrace();
            }
        } catch (IllegalStateException e4) {
            e4.printStackTrace();
        } catch (IOException e6) {
            e6.printStackTrace();
        }
        // An empty list, whether it comes from an error or from no entries, returns false without
        // touching update_file_list.xml.
        if (list.isEmpty()) {
            return false;
        }
        SauFileUtil.getInstance().saveList("update_file_list.xml", list);
        return true;
    }

    /**
     * Parses a 200 zip response into an UpdateInfo, applies the PIN and repeat-count filters, then
     * records the offer in the new_ver and cur_ver preferences, the zip content provider and a
     * reporting event. Returns true only when an offer was recorded. It returns false for
     * resultCode 0, a parse failure that leaves zipName or url empty, a zip blocked by the PIN
     * rule, or a zip whose counter has reached 3.
     */
    public boolean parseZipUpdateResponse(Response response) {
        String strResult;
        JSONObject responseJson;
        UpdateInfo result = null;
        Context context = this.context;
        // Filled field by field from the JSON; it is used only if zipName and url both end up
        // non-empty.
        UpdateInfo updateInfo = new UpdateInfo();
        boolean noUpdate = false;
        try {
            strResult = response.body().string();
            Logger.logInfoZ("ResponseParser", "parseZipUpdateResponse strResult="+strResult);
            try {
                responseJson = CryptoUtil.decrypt(new JSONObject(strResult));
                Logger.logZ("ResponseParser", "zip update response = " + responseJson.toString());
                // resultCode 0 means no offer. Any other value reads the common fields in order,
                // and a missing key throws JSONException, which stops filling updateInfo at that
                // field. The offer is kept only if zipName and url were both filled before the
                // failure.
                if (responseJson.getInt("resultCode") == 0) {
                    noUpdate = true;
                } else {
                    updateInfo.updateType = responseJson.getInt("updateType");
                    updateInfo.zipName = responseJson.getString("zipName");
                    updateInfo.zipMd5 = responseJson.getString("zipMd5");
                    updateInfo.zipSize = responseJson.getInt("zipSize");
                    updateInfo.url = responseJson.getString("url");
                    updateInfo.updateTime = responseJson.getInt("update_time");
                    updateInfo.forceDownload = responseJson.getInt("forceDownload");
                    // The bits of updateType decide which parts are read. 12 (4|8) reads both
                    // system and data fields. 4 or 6 reads only the system fields and sets the
                    // data fields to "000" and -1. Any value without bit 4, such as 8 or even 0,
                    // takes the data-only branch.
                    int updateType = updateInfo.updateType;
                    // flag 4: system patch, flag 8: data update
                    int systemFlag = updateType & 4;
                    if (systemFlag != 0 && (updateType & 8) != 0) {
                        Logger.logInfoC("ResponseParser", "parse update system and data!");
                        updateInfo.newVersion = responseJson.getString("newVersion");
                        updateInfo.systemPatchMd5 = responseJson.getString("zipSystemPatchMd5");
                        updateInfo.systemPatchSize = responseJson.getInt("zipSystemPatchSize");
                        updateInfo.newDataVersion = responseJson.getString("newDataVersion");
                        updateInfo.dataMd5 = responseJson.getString("zipDataMd5");
                        updateInfo.dataSize = responseJson.getInt("zipDataSize");
                    } else {
                        if (systemFlag != 0) {
                            Logger.logInfoC("ResponseParser", "parse update system!");
                            updateInfo.newVersion = responseJson.getString("newVersion");
                            updateInfo.systemPatchMd5 = responseJson.getString("zipSystemPatchMd5");
                            updateInfo.systemPatchSize = responseJson.getInt("zipSystemPatchSize");
                            updateInfo.newDataVersion = "000";
                            updateInfo.dataMd5 = "000";
                            updateInfo.dataSize = -1;
                        } else {
                            Logger.logInfoC("ResponseParser", "parse update data!");
                            updateInfo.newVersion = "000";
                            updateInfo.systemPatchMd5 = "000";
                            updateInfo.systemPatchSize = -1;
                            updateInfo.newDataVersion = responseJson.getString("newDataVersion");
                            updateInfo.dataMd5 = responseJson.getString("zipDataMd5");
                            updateInfo.dataSize = responseJson.getInt("zipDataSize");
                        }
                        // dialogContent is read only in the single-part branches; when both bits
                        // are set it keeps the value UpdateInfo starts with.
                        updateInfo.dialogContent = responseJson.getString("dialogContent");
                    }
                }
            } catch (JSONException e3) {
                e3.printStackTrace();
            }
        } catch (IOException e6) {
            e6.printStackTrace();
        }
        // TextUtils.isEmpty treats null and "" alike, so both a missing and a blank zipName or url
        // drop the offer.
        if (!noUpdate && !(TextUtils.isEmpty(updateInfo.zipName) || TextUtils.isEmpty(updateInfo.url))) {
            result = updateInfo;
        }
        if (result != null) {
            // without flag 2 the zip is not taken on a phone with a PIN set
            if ((result.updateType & 2) == 0) {
                Logger.logErrorC("QueryZipUpdateRunnable", "zip update filter set pin");
                if (CommonUtil.hasPinLock(context)) {
                    Logger.logErrorC("QueryZipUpdateRunnable", "zip not update due to phone set pin!");
                    return false;
                }
            }
            Logger.logInfoZ("QueryZipUpdateRunnable", "saveZipResponse: " + result.toString());
            // Mode 0 is Context.MODE_PRIVATE. The cur_ver file holds a per-zip counter keyed by
            // zipName as well as the from-versions written below.
            SharedPreferences curVerPref = context.getSharedPreferences("cur_ver", 0);
            // Once the counter for this zipName reaches 3, the offer is refused. This return
            // happens before the previous zip_pkg entry is removed, so the earlier offer stays
            // recorded.
            if (curVerPref.getInt(result.zipName, 0) >= 3) {
                Logger.logErrorC("QueryZipUpdateRunnable", "zip set up too many times: " + result.zipName);
                return false;
            }
            SharedPreferences newVerPref = context.getSharedPreferences("new_ver", 0);
            String preZip = newVerPref.getString("zip_pkg", "");
            // Only one offered zip is tracked at a time: the previous zip_pkg row is deleted from
            // the database and its key removed before the new name is written.
            if (! "".equals(preZip)) {
                DbHelper.deleteZipUpdateInfo(context, preZip);
                SharedPreferences.Editor edit = newVerPref.edit();
                edit.remove("zip_pkg");
                edit.commit();
            }

            String zipName = result.zipName;
            SharedPreferences.Editor zipNameEditor = newVerPref.edit();
            zipNameEditor.putString("zip_pkg", zipName);
            zipNameEditor.commit();

            // "000" marks a part that is absent from this response. It is replaced with the
            // device's current OTA version, so zip_to_ver and the database row store a concrete
            // version.
            if ("000".equals(result.newVersion)) {
                result.newVersion = CommonUtil.getOtaVersionWithoutTest();
            }
            String zipToVersion = result.newVersion;
            SharedPreferences.Editor zipToVerEditor = newVerPref.edit();
            zipToVerEditor.putString("zip_to_ver", zipToVersion);
            zipToVerEditor.commit();

            // The same rule applies to the data part: a "000" target becomes the device's current
            // data version id before it is saved.
            if ("000".equals(result.newDataVersion)) {
                result.newDataVersion = CommonUtil.getDataVersionId(context);
            }
            String zipToDataVer = result.newDataVersion;
            SharedPreferences.Editor zipToDataVersionEditor=newVerPref.edit();
            zipToDataVersionEditor.putString("zip_to_data_version", zipToDataVer);
            zipToDataVersionEditor.commit();

            // The device's current OTA and data versions are stored in cur_ver as the starting
            // point of this update, while the target versions went to new_ver above.
            String zipFromVersion = CommonUtil.getOtaVersionWithoutTest();
            SharedPreferences.Editor zipFromVersionEditor=curVerPref.edit();
            zipFromVersionEditor.putString("zip_from_version", zipFromVersion);
            zipFromVersionEditor.commit();

            String zipFromDataVer = CommonUtil.getDataVersionId(context);
            SharedPreferences.Editor zipFromDataVersionEditor=curVerPref.edit();
            zipFromDataVersionEditor.putString("zip_from_data_version", zipFromDataVer);
            zipFromDataVersionEditor.commit();
            // The column values mirror the parsed offer after the "000" replacements above, so
            // new_version_zip and new_version_data hold concrete versions.
            ContentValues values = new ContentValues();
            values.put("zip_Name", result.zipName);
            values.put("update_type", result.updateType);
            values.put("update_time", result.updateTime);
            values.put("size_zip", result.zipSize);
            values.put("md5_zip", result.zipMd5);
            values.put("url_zip", result.url);
            values.put("force_download", result.forceDownload);
            values.put("new_version_zip", result.newVersion);
            values.put("from_version_zip",CommonUtil.getOtaVersionWithoutTest());
            values.put("md5_system_patch_zip", result.systemPatchMd5);
            values.put("size_system_patch_zip", result.systemPatchSize);
            values.put("md5_data", result.dataMd5);
            values.put("size_data", result.dataSize);
            values.put("new_version_data", result.newDataVersion);
            // download_finished starts at 0. run() later looks only for rows with
            // download_finished=1 when deciding whether it must query the server again.
            values.put("download_finished", 0);
            values.put("dialog_content", result.dialogContent);
            Uri zipUri = ZipInfo.contentUri;
            String insertZipName = (String) values.get("zip_Name");
            if (insertZipName != null && !"".equals(insertZipName)) {
                context.getContentResolver().insert(zipUri, values);
            }
            // The reporting parameters use the final, possibly replaced, target versions, with
            // both OTA versions passed through CommonUtil.formatVersion.
            String updateType = String.valueOf(result.updateType);
            String curVersion = CommonUtil.getOtaVersionWithoutTest();
            String zipToVer = result.newVersion;
            String newDataVer = result.newDataVersion;
            Map<String, String> params = new HashMap<String, String>();
            params.put("zip_name", zipName);
            params.put("update_type", updateType);
            params.put("cur_version", CommonUtil.formatVersion(curVersion));
            params.put("new_version", CommonUtil.formatVersion(zipToVer));
            params.put("new_data_ver", newDataVer);
            SauUtils.reportDcsEvent(context, "sau_zip_check", params);
            return true;
        }
        Logger.logZ("QueryZipUpdateRunnable", "zipRes is null");
        return false;
    }

    /**
     * Dispatches on taskType. Both branches take a wake lock at level 1 (partial) with a 10-second
     * timeout, so the lock lapses by itself even if a path never releases it. The explicit
     * releases check isHeld first, because releasing a timed lock that has already expired throws.
     */
    @Override
    public final void run() {
        switch (this.taskType) {
            case 0:
                PowerManager.WakeLock mLockA = ((PowerManager) this.context.getSystemService("power")).newWakeLock(1, "sau:sau_query_app");
                mLockA.acquire(10000L);
                Tracker.track("sau_query_app", 600000L);
                // In OTA test mode the cached package rows are not examined. Otherwise, before the
                // list query, each pkg_name from the update database is handed to a TaskConsumer
                // built with this task.
                if (CommonUtil.getOtaTestMode() == 1) {
                    Logger.logA("QueryAppListRunnable", "test mode, skip checking cached app down state.");
                } else {
                    ArrayList<String> cachedPkgs = new ArrayList<>();
                    Cursor appCursor = this.context.getContentResolver().query(app.update.db.UpdateInfo.contentUri, DbHelper.PKG_ID_COLUMNS, null, null, null);
                    if (appCursor != null) {
                        try {
                            while (appCursor.moveToNext()) {
                                // Column 1 (pkg_name) of DbHelper.PKG_ID_COLUMNS is collected for each cached
                                // row. The cursor is closed even if reading fails.
                                cachedPkgs.add(appCursor.getString(1));
                            }
                        } finally {
                            appCursor.close();
                        }
                    }
                    cachedPkgs.forEach(new TaskConsumer(22, this));
                }
                // The saved package list is emptied before the query. Any outcome other than a
                // parsed 200 with entries therefore leaves it empty.
                SauFileUtil.getInstance().saveList("update_file_list.xml", new ArrayList<>());
                // 1: no response, 2: has update, 3: no update, 4: server error, 0: other
                int resultCodeA;
                long startTimeA = System.currentTimeMillis();
                // Requests run while synchronized on SAUApplication.lock, so they do not overlap
                // with other code synchronized on the same object. The response is closed inside
                // the block after its status has been mapped.
                synchronized (SAUApplication.lock) {
                    Response response = CommonUtil.executeRequest(RequestBuilder.buildAppListQuery(this.context));
                    if (response == null) {
                        Logger.logInfoA("QueryAppListRunnable", "QueryAppHttpTask HttpResponse response is null");
                        resultCodeA = 1;
                    } else {
                        Logger.logInfoA("QueryAppListRunnable", "QueryAppHttpTask response state is "+response.code());
                        // Statuses 204, 304, 403 and 404 count as no update, 500 to 504 count as a
                        // server error, and any other status gives 0. Only 200 parses the body,
                        // and an empty package list there also counts as no update.
                        switch (response.code()) {
                            case 204:
                            case 304:
                            case 403:
                            case 404:
                                resultCodeA = 3;
                                break;
                            case 200:
                                if (parseAppQueryResponse(response)) {
                                    resultCodeA = 2;
                                } else {
                                    resultCodeA = 3;
                                }
                                break;
                            case 500:
                            case 501:
                            case 502:
                            case 503:
                            case 504:
                                resultCodeA = 4;
                                break;
                            default:
                                resultCodeA = 0;
                                break;
                        }
                    }
                    CommonUtil.closeResponse(response);
                }
                long costTimeA = System.currentTimeMillis() - startTimeA;
                Logger.logInfoA("QueryAppListRunnable", "[Per] [query app list] cost " + costTimeA + "ms");
                // Only result 2 notifies the handler; codes 0, 1, 3 and 4 are only logged.
                if (2 == resultCodeA) {
                    Message msgA = this.handler.obtainMessage(1002);
                    handler.sendMessage(msgA);
                } else {
                    Logger.logInfoA("QueryAppListRunnable", "query app list return null or error.");
                }
                // The wake lock stays held for 200 ms after the message is sent, then it is
                // released if it has not already timed out.
                try {
                    Thread.sleep(200L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (mLockA.isHeld()) {
                    mLockA.release();
                    return;
                }
                return;
            default:
                PowerManager.WakeLock mLockZ = ((PowerManager) this.context.getSystemService("power")).newWakeLock(1, "sau:sau_query_zip");
                mLockZ.acquire(10000L);
                Tracker.track("sau_query_zip", 600000L);
                UpdateConfig.refresh(this.context);
                String currentZip = null;
                // Only the first row with download_finished=1 is considered. Column 1 of
                // ZIP_COLUMNS is read as the zip name, and both a blank name and the literal
                // "null" count as no downloaded zip.
                Cursor zipCursor = this.context.getContentResolver().query(ZipInfo.contentUri, DbHelper.ZIP_COLUMNS, "download_finished=1", null, null);
                if (zipCursor != null) {
                    try {
                        if (zipCursor.moveToFirst()) {
                            String downloadedZip = zipCursor.getString(1);
                            if (downloadedZip != null && !downloadedZip.equals("") && !downloadedZip.equals("null")) {
                                currentZip = downloadedZip;
                            }
                        }
                    } finally {
                        zipCursor.close();
                    }
                }
                // 1: set up now, 2: set up in the morning, 3: wait for system patch, 0: query server
                int result;
                if (currentZip != null) {
                    // A downloaded row counts only if the zip directory holds at least one file.
                    // For example, a row with an empty or missing directory is deleted, and the
                    // server is queried as if nothing had been downloaded.
                    String zipPath = CommonUtil.getZipDir(this.context) + File.separator;
                    File[] files = new File(zipPath).listFiles();
                    if (files != null && files.length > 0) {
                        Logger.logInfoC("DbHelper", "Zip file and database exist!!");
                        // An update time of 0 gives result 1, and any other value gives 2. If the
                        // stored type has bit 4 set and the patch-finished flag is still 0, result
                        // 3 overrides either one.
                        result = DbHelper.getZipUpdateTime(this.context) == 0 ? 1 : 2;
                        if ((DbHelper.getZipUpdateType(this.context) & 4) != 0 && DbHelper.getPatchFinishedFlag(this.context) == 0) {
                            Logger.logInfoC("DbHelper", "Zip file and database exist, but system patch not finished!");
                            result = 3;
                        }
                    } else {
                        Logger.logInfoC("DbHelper", "Zip file not exist but database exist, so delete item");
                        DbHelper.deleteZipUpdateInfo(this.context, currentZip);
                        result = 0;
                    }
                } else {
                    result = 0;
                }
                // Results 1, 2 and 3 return without contacting the server. Result 2 sends the same
                // message as result 1 when SauStrategy reports the maintenance window; otherwise
                // it only schedules the morning alarm.
                if (1 == result) {
                    Logger.logInfoZ("QueryZipUpdateRunnable", "no need to query zip update, now setup!");
                    Message msgZ = this.handler.obtainMessage(5007);
                    handler.sendMessage(msgZ);
                    if (mLockZ.isHeld()) {
                        mLockZ.release();
                        return;
                    }
                    return;
                } else if (2 == result) {
                    if (SauStrategy.isInMaintenanceWindow()) {
                        Logger.logInfoZ("QueryZipUpdateRunnable", "zip morning time, now install!");
                        Message msgZ1 = this.handler.obtainMessage(5007);
                        handler.sendMessage(msgZ1);
                    } else {
                        Logger.logInfoZ("QueryZipUpdateRunnable", "no need to query zip update, set alarm morning setup!");
                        ApexUpgrader.scheduleMorningAlarm(context);
                    }
                    if (mLockZ.isHeld()) {
                        mLockZ.release();
                        return;
                    }
                    return;
                } else if (3 == result) {
                    Logger.logInfoZ("QueryZipUpdateRunnable", "waiting system patch finished");
                    Message msgZ2 = this.handler.obtainMessage(5006);
                    handler.sendMessage(msgZ2);
                    if (mLockZ.isHeld()) {
                        mLockZ.release();
                        return;
                    }
                    return;
                } else {
                    // 1: no response, 2: has update, 3: no update, 4: server error, 5: skipped, 0: other
                    int resultCodeZ = 3;
                    synchronized (SAUApplication.lock) {
                        Response response = CommonUtil.executeRequest(RequestBuilder.buildZipQuery(this.context));
                        if (response == null) {
                            Logger.logInfoZ("QueryZipUpdateRunnable", "QueryZipUpdateRunnableZipDownloadInfo response is null");
                            resultCodeZ = 1;
                        } else {
                            Logger.logInfoZ("QueryZipUpdateRunnable", "QueryZipHttpTask response state is "+response.code());
                            switch (response.code()) {
                                case 204:
                                case 304:
                                case 403:
                                case 404:
                                    resultCodeZ = 3;
                                    break;
                                case 200:
                                    // A 200 whose body parseZipUpdateResponse rejects gives 5
                                    // rather than 3. The rejection can come from no offer, the PIN
                                    // rule, the repeat limit or a parse failure.
                                    if (parseZipUpdateResponse(response)) {
                                        resultCodeZ = 2;
                                    } else {
                                        resultCodeZ = 5;
                                    }
                                    break;
                                case 500:
                                case 501:
                                case 502:
                                case 503:
                                case 504:
                                    resultCodeZ = 4;
                                    break;
                                default:
                                    resultCodeZ = 0;
                                    break;
                            }
                        }
                        CommonUtil.closeResponse(response);
                    }
                    // Only result 2 sends 5003. Codes 0, 1, 3, 4 and 5 all send 5002, so the
                    // handler receives the same message for each of them.
                    if (2 == resultCodeZ) {
                        Logger.logInfoZ("QueryZipUpdateRunnable","zip has update info!!");
                        Message msgZ3 = this.handler.obtainMessage(5003);
                        handler.sendMessage(msgZ3);
                    } else {
                        Logger.logInfoZ("QueryZipUpdateRunnable","zip no update info!!");
                        Message msgZ4 = this.handler.obtainMessage(5002);
                        handler.sendMessage(msgZ4);
                    }
                    // As in the app branch, the wake lock stays held for 200 ms after the message
                    // before the isHeld-guarded release.
                    try {
                        Thread.sleep(200L);
                    } catch (InterruptedException e3) {
                        e3.printStackTrace();
                    }
                    if (mLockZ.isHeld()) {
                        mLockZ.release();
                        return;
                    }
                    return;
                }
        }
    }

}
