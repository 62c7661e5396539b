/*
 * Keeps pending APK feedback records as a JSON array under the ConfigReader key "feedback_data"
 * and uploads them to the server. getInstance builds a mode-0 singleton that holds the application
 * context; its jsonHelper field is itself a mode-1 instance holding the ConfigReader and a Gson.
 * Under the static lock, reportPendingFeedback groups the stored records by type and deletes the
 * key. It then uploads the DOWNLOAD records followed by the RESULT records, one at a time, and
 * writes back only the failures, at most 30. Each upload takes a wake lock and posts the JSON
 * built by buildRequest.
 */
package app.feedback;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;
import android.text.TextUtils;

import com.oplus.os.OplusBuild;
import com.valberen.sau.feedback.ApkFeedbackData;
import com.valberen.sau.feedback.FeedbackType;

import java.io.IOException;
import java.io.StringWriter;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import app.crypto.util.SauUtils;
import app.opex.common.CommonUtil;
import app.opex.common.ConfigReader;
import app.opex.common.Logger;
import app.opex.common.OsVersionInfo;
import app.opex.common.SauConfigKeys;
import app.update.patch.RequestBuilder;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public final class FeedbackReporter {
    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully built object to
     * other threads.
     */
    public static volatile FeedbackReporter instance;
    /**
     * Held by reportPendingFeedback across reading, clearing, uploading and rewriting the stored
     * list, so other code synchronized on it never sees that cycle half done.
     */
    public static final Object lock;
    /**
     * Holds a Gson in mode 1 and a mode-1 FeedbackReporter otherwise; every use casts it, so
     * calling a method on an instance of the wrong mode fails with ClassCastException.
     */
    public final Object jsonHelper;
    /**
     * Holds a ConfigReader in mode 1 and the application Context otherwise.
     */
    public final Object storage;

    static {
        lock = new Object();
    }

    // Mode 1 holds the stored feedback and its JSON helper; any other mode holds
    // the application context and a mode-1 instance.
    public FeedbackReporter(Context context, int mode) {
        switch (mode) {
            case 1: {
                this.storage = new ConfigReader(context, 27);
                this.jsonHelper = new Gson();
                return;
            }
            default: {
                // The application context is stored, so the long-lived singleton holds no Activity
                // or other short-lived context.
                Context applicationContext = context.getApplicationContext();
                this.storage = applicationContext;
                this.jsonHelper = new FeedbackReporter(applicationContext, 1);
                return;
            }
        }
    }

    /**
     * The unsynchronized first check skips locking once the instance exists; the second check,
     * inside the lock, stops two threads that both saw null from building two instances. Only the
     * first call's context is used, and later arguments are ignored.
     */
    public static FeedbackReporter getInstance(Context context) {
        if (instance == null) {
            synchronized (FeedbackReporter.class) {
                if (instance == null) {
                    instance = new FeedbackReporter(context, 0);
                }
            }
        }
        return instance;
    }

    /**
     * Result code from the body: 1 logs success, 0 and -1 log failure, and any other value logs
     * nothing.
     */
    public static void logFeedbackResult(ApkFeedbackData apkFeedbackData, Response response) {
        int n = SauUtils.getResultCode(response);
        String message = apkFeedbackData.getType() + " feedback " + apkFeedbackData.getPkgName();
        if (n != -1) {
            if (n != 0) {
                if (n == 1) {
                    Logger.logA("ApkFeedbackReporter", message + " success!");
                }
            } else {
                Logger.logA("ApkFeedbackReporter", message + " fail!");
            }
        } else {
            Logger.logA("ApkFeedbackReporter", message + " fail, return null!");
        }
    }

    public boolean uploadFeedback(ApkFeedbackData apkFeedbackData) {
        // Locks the class object, the same monitor getInstance uses, so uploads from any thread
        // run one at a time.
        synchronized (FeedbackReporter.class) {
            // Casts storage to Context, so this must run on a mode-0 instance.
            PowerManager.WakeLock wakeLock = ((PowerManager)((Context)this.storage).getSystemService("power"))
                    .newWakeLock(1, "sau:sau_apk_feedback");
            wakeLock.acquire(10000L);
            Response response = null;
            boolean success = false;
            try {
                response = CommonUtil.executeRequest(this.buildRequest(apkFeedbackData));
                // Only a 200 counts as sent; the body's result code is only logged. A 200 whose
                // body reports failure therefore still returns true, and reportPendingFeedback
                // drops that record.
                if (response != null && response.code() == 200) {
                    logFeedbackResult(apkFeedbackData, response);
                    success = true;
                }
            } catch (Throwable throwable) {
                CommonUtil.closeResponse(response);
                if (wakeLock.isHeld()) {
                    wakeLock.release();
                }
                throw throwable;
            }
            if (success) {
                response.close();
            } else {
                CommonUtil.closeResponse(response);
            }
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
            return success;
        }
    }

    /**
     * DOWNLOAD records go to Download_Feedback with size, success flag and fail count; every other
     * type goes to Result_Feedback with result and error type. Both append the endpoint name to
     * SauConfigKeys.url, and both send patchType 0 as "PATCH" and any other value as "ALL".
     */
    public Request buildRequest(ApkFeedbackData apkFeedbackData) {
        if (apkFeedbackData.getType() != FeedbackType.DOWNLOAD) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(SauConfigKeys.url);
            stringBuilder.append("Result_Feedback");
            URI uri = URI.create(stringBuilder.toString());
            JSONObject jSONObject = new JSONObject();
            try {
                jSONObject.put("version", 3);
                jSONObject.put("pkgName", apkFeedbackData.getPkgName());
                jSONObject.put("productName", CommonUtil.getProductName());
                jSONObject.put("osVersion", OsVersionInfo.getOsVersionTag((Context)this.storage));
                jSONObject.put("androidVersion", CommonUtil.getAndroidVersionString());
                jSONObject.put("fromVersion", apkFeedbackData.getFromVer());
                jSONObject.put("toVersion", apkFeedbackData.getToVer());
                String string3 = "patchType";
                String string2 = apkFeedbackData.getPatchType() == 0 ? "PATCH" : "ALL";
                jSONObject.put(string3, string2);
                jSONObject.put("time", apkFeedbackData.getTime());
                jSONObject.put("result", apkFeedbackData.getResult());
                jSONObject.put("errorType", apkFeedbackData.getErrorType());
                jSONObject.put("errorKey", apkFeedbackData.getReason());
                jSONObject.put("osVersionNum", OplusBuild.getOplusOSVERSION());
                jSONObject.put("androidSdk", Build.VERSION.SDK_INT);
            }
            catch (JSONException jSONException) {
                Logger.logErrorC("RequestBuilder", "RequestBuilderupgradeResultFeedback JSONException\uff1a " + jSONException.getMessage());
            }
            // Logged before the second batch of puts, so carrier, ROM, region, IMEI and OTA
            // version are kept out of this log line.
            Logger.logRequestA("appUpgrade url=" + uri.toString());
            Logger.logRequestA("upgradeResultFeedback json string = " + jSONObject.toString());
            try {
                jSONObject.put("operator", CommonUtil.getPipelineCarrier());
                jSONObject.put("romVersion", CommonUtil.getDisplayId());
                jSONObject.put("trackRegion", CommonUtil.getPipelineRegion());
                jSONObject.put("nvCarrier", CommonUtil.getNvId());
                jSONObject.put("imei", CommonUtil.getDeviceImei((Context)this.storage));
                String string2 = CommonUtil.getOtaVersionWithoutTest();
                jSONObject.put("otaVersion", string2);
                // The plain OTA version is logged only when printLog is set, while its SHA-256
                // hash is logged every time.
                if (SauConfigKeys.printLog) {
                    Logger.logC("RequestBuilder", "version : " + string2);
                }
                Logger.logC("RequestBuilder", "shaVersion : " + CommonUtil.getSha256(string2));
            }
            catch (JSONException jSONException) {
                Logger.logC("RequestBuilder", "put imei JSONException is " + jSONException.getMessage());
            }
            return RequestBuilder.buildRequest((Context)this.storage, uri, jSONObject);
        }
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(SauConfigKeys.url);
        stringBuilder.append("Download_Feedback");
        URI uri = URI.create(stringBuilder.toString());
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put("version", 3);
            jSONObject.put("pkgName", apkFeedbackData.getPkgName());
            jSONObject.put("fromVersion", apkFeedbackData.getFromVer());
            jSONObject.put("toVersion", apkFeedbackData.getToVer());
            jSONObject.put("productName", CommonUtil.getProductName());
            jSONObject.put("osVersion", OsVersionInfo.getOsVersionTag((Context)this.storage));
            jSONObject.put("androidVersion", CommonUtil.getAndroidVersionString());
            jSONObject.put("time", apkFeedbackData.getTime());
            String string5 = "patchType";
            String string4 = apkFeedbackData.getPatchType() == 0 ? "PATCH" : "ALL";
            jSONObject.put(string5, string4);
            jSONObject.put("size", apkFeedbackData.getSize());
            jSONObject.put("osVersionNum", OplusBuild.getOplusOSVERSION());
            jSONObject.put("androidSdk", Build.VERSION.SDK_INT);
            jSONObject.put("result", apkFeedbackData.isSuccess());
            jSONObject.put("failTimes", apkFeedbackData.getFailTimes());
            jSONObject.put("errorKey", apkFeedbackData.getReason());
        }
        catch (JSONException jSONException) {
            Logger.logErrorC("RequestBuilder", "RequestBuilderdownloadSuccessResultFeedback JSONException: " + jSONException.getMessage());
        }
        Logger.logRequestA("appDownload url=" + uri.toString());
        Logger.logRequestA("downloadSuccessResultFeedback json string = " + jSONObject.toString());
        try {
            // Added after the log line, so the url is kept out of the logged body as well.
            jSONObject.put("url", apkFeedbackData.getUrl());
            jSONObject.put("operator", CommonUtil.getPipelineCarrier());
            jSONObject.put("romVersion", CommonUtil.getDisplayId());
            jSONObject.put("trackRegion", CommonUtil.getPipelineRegion());
            jSONObject.put("nvCarrier", CommonUtil.getNvId());
            jSONObject.put("imei", CommonUtil.getDeviceImei((Context)this.storage));
            String string6 = CommonUtil.getOtaVersionWithoutTest();
            jSONObject.put("otaVersion", string6);
            if (SauConfigKeys.printLog) {
                Logger.logC("RequestBuilder", "version : " + string6);
            }
            Logger.logC("RequestBuilder", "shaVersion : " + CommonUtil.getSha256(string6));
        }
        catch (JSONException jSONException) {
            Logger.logC("RequestBuilder", "put imei JSONException is " + jSONException.getMessage());
        }
        return RequestBuilder.buildRequest((Context)this.storage, uri, jSONObject);
    }

    /**
     * Null or empty input and any parse failure, including a JSON null that makes Arrays.asList
     * throw, give an empty mutable list, never null.
     */
    public ArrayList<ApkFeedbackData> parseFeedbackList(String json) {
        if (TextUtils.isEmpty(json)) {
            return new ArrayList<>();
        }
        try {
            ApkFeedbackData[] feedbackArray = ((Gson)this.jsonHelper).fromJson(json, ApkFeedbackData[].class);
            return new ArrayList<>(Arrays.asList(feedbackArray));
        }
        catch (Exception exception) {
            Logger.logErrorC("ApkFeedbackManager", "from json list error:" + exception.getMessage());
            return new ArrayList<>();
        }
    }

    /**
     * Replaces the stored record of the same package and type with this one. Returns false, and
     * stores nothing, when there is no such record. The caller holds lock.
     */
    public boolean updateExisting(ApkFeedbackData feedback) {
        // The stored list lives in the mode-1 instance, so this runs on a mode-0 instance. Only
        // the first matching record is replaced, and the save applies the 30-record cap.
        FeedbackReporter store = (FeedbackReporter) this.jsonHelper;
        ArrayList<ApkFeedbackData> list = store.parseFeedbackList(((ConfigReader) store.storage).preferences.getString("feedback_data", ""));
        for (int i = 0; i < list.size(); i++) {
            ApkFeedbackData old = list.get(i);
            if (old.getType() == feedback.getType() && TextUtils.equals(old.getPkgName(), feedback.getPkgName())) {
                list.set(i, feedback);
                store.saveFeedbackList(list);
                return true;
            }
        }
        return false;
    }

    /**
     * Runs on the mode-1 instance. Records keep their stored order within each type; a type with
     * no records gets no key, so get returns null for it.
     */
    public EnumMap<FeedbackType, List<ApkFeedbackData>> groupFeedbackByType() {
        ArrayList<ApkFeedbackData> feedbackList = this.parseFeedbackList(((ConfigReader)this.storage).preferences.getString("feedback_data", ""));
        EnumMap<FeedbackType, List<ApkFeedbackData>> enumMap = new EnumMap<FeedbackType, List<ApkFeedbackData>>(FeedbackType.class);
        for (ApkFeedbackData apkFeedbackData : feedbackList) {
            enumMap.computeIfAbsent(apkFeedbackData.getType(), type -> new ArrayList<>()).add(apkFeedbackData);
        }
        return enumMap;
    }

    public void reportPendingFeedback() {
        Object object = lock;
        synchronized (object) {
            // Network type 0 is treated as offline: nothing is read or removed, so the stored
            // records stay.
            if (CommonUtil.getNetworkType((Context)this.storage) == 0) {
                Logger.logA("ApkFeedbackReporter", "no network return.");
                return;
            }
            FeedbackReporter store = (FeedbackReporter)this.jsonHelper;
            EnumMap<FeedbackType, List<ApkFeedbackData>> enumMap = store.groupFeedbackByType();
            Logger.logA("ApkFeedbackReporter", "start feedback it.");
            ((ConfigReader)store.storage).remove("feedback_data");
            ArrayList<ApkFeedbackData> arrayList = new ArrayList<ApkFeedbackData>();
            // Download records go first; failures from both lists gather in arrayList.
            this.uploadFeedbackList(enumMap.get(FeedbackType.DOWNLOAD), arrayList);
            this.uploadFeedbackList(enumMap.get(FeedbackType.RESULT), arrayList);
            store.saveFeedbackList(arrayList);
            return;
        }
    }

    public void uploadFeedbackList(List<ApkFeedbackData> feedbackList, ArrayList<ApkFeedbackData> arrayList) {
        if (feedbackList == null) {
            return;
        }
        for (ApkFeedbackData apkFeedbackData : feedbackList) {
            // Waits one second after each failed upload before trying the next one; an interrupt
            // just ends that wait early.
            if (this.uploadFeedback(apkFeedbackData)) continue;
            arrayList.add(apkFeedbackData);
            try {
                Thread.sleep(1000L);
            }
            catch (InterruptedException interruptedException) {
            }
        }
    }

    public void saveFeedbackList(ArrayList<ApkFeedbackData> arrayList) {
        // Nothing is written for an empty list. After reportPendingFeedback has removed the key,
        // this means nothing stays stored when every upload succeeds.
        if (arrayList.isEmpty()) {
            return;
        }
        List<ApkFeedbackData> object = arrayList;
        // Keeps the first 30 records in order: with 45 failures, records 0 to 29 are stored and
        // the last 15 are dropped.
        if (arrayList.size() > 30) {
            object = arrayList.subList(0, 30);
        }
        Gson helper = (Gson)this.jsonHelper;
        String json;
        if (object == null) {
            StringWriter writer = new StringWriter();
            try {
                helper.newJsonWriter(writer).nullValue();
            }
            catch (IOException e) {
                // Serialization errors are rethrown as the unchecked JsonIOException.
                throw new JsonIOException(e);
            }
            json = writer.toString();
        } else {
            // The runtime class, either ArrayList or a subList view, is passed to Gson, which
            // writes a Collection as a JSON array.
            Class<?> listClass = object.getClass();
            StringWriter writer = new StringWriter();
            try {
                helper.toJson(object, listClass, helper.newJsonWriter(writer));
            }
            catch (IOException e) {
                throw new JsonIOException(e);
            }
            json = writer.toString();
        }
        ((ConfigReader)this.storage).putString("feedback_data", json);
    }
}
