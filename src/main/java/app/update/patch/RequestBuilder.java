/*
 * Builds the HTTP POST requests the update client sends to its server: resource, app list, app
 * download, app update and zip package queries, plus download and result feedback reports. Each
 * public builder fills a JSONObject, logs it, then adds carrier, region, ROM and identity fields
 * in a second block before calling buildRequest. buildRequest encrypts the JSON text through a
 * CryptoSession from CryptoManager, wraps the ciphertext as params beside version "5", adds
 * user-agent, hashed deviceId and protectedKey headers, and releases the session. Endpoint names
 * are appended directly to SauConfigKeys.url, so any path separator must already end that base.
 */
package app.update.patch;

import android.content.Context;
import android.os.Build;
import android.os.SystemProperties;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.oplus.os.OplusBuild;
import com.valberen.sau.patch.PatchUtil;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;

import app.crypto.util.SauUtils;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.opex.common.CommonUtil;
import app.opex.common.Logger;
import app.opex.common.OsVersionInfo;
import app.opex.common.PkgUpdateGate;
import app.opex.common.SauConfigKeys;
import app.opex.common.SauFileUtil;
import app.update.db.DbHelper;

import crypto.CryptoException;
import crypto.CryptoManager;
import crypto.CryptoSession;

/**
 * Declared abstract and holding only static builders, so callers use it without creating
 * instances.
 */
public abstract class RequestBuilder {
    /**
     * Reports the outcome of one resource download to Resource_Download_Feedback. result,
     * failTimes and size come straight from the caller, errorStack is sent under errorKey, and the
     * download url is added only in the second block. Returns whatever buildRequest yields, which
     * is null when request assembly throws.
     */
    public static okhttp3.Request buildResourceDownloadFeedback(Context context, String businssCode,
                                                                String oldVersion, String newVersion, String patchType, long size,
                                                                int failTimes, String errorStack, String url, int result) {
        // URI.create throws IllegalArgumentException when the concatenated string is not a valid
        // URI; no builder here catches it.
        URI uri =
                URI.create(
                        SauConfigKeys.url + "Resource_Download_Feedback");
        JSONObject jsonObject = new JSONObject();
        // A JSONException stops filling at the failing key; keys already put stay, and the request
        // is still built from the partial object. Android's org.json drops a key when its value is
        // null, so a null errorStack or version string is simply absent from the body.
        try {
            jsonObject.put("version", 3);
            jsonObject.put("businessCode", businssCode);
            jsonObject.put("oldVersion", oldVersion);
            jsonObject.put("newVersion", newVersion);
            // Send time in milliseconds, taken when the body is built rather than when the
            // download happened.
            jsonObject.put("time", System.currentTimeMillis());
            jsonObject.put("productName", CommonUtil.getProductName());
            jsonObject.put("osVersion", OsVersionInfo.getOsVersionTag(context));
            jsonObject.put("androidVersion", CommonUtil.getAndroidVersionString());
            jsonObject.put("patchType", patchType);
            jsonObject.put("size", size);
            jsonObject.put("failTimes", failTimes);
            jsonObject.put("errorKey", errorStack);
            jsonObject.put("result", result);
        } catch (JSONException e) {
            Logger.logErrorC(
                    "RequestBuilder",
                    "RequestBuilderbuildDataResDownloadRq JSONException: " + e.getMessage());
        }
        Logger.logRequestD("dataResDownload url=" + uri.toString());
        Logger.logRequestD("dataResDownloadRq json string = " + jsonObject.toString());

        // device identifiers are added only after the payload has been logged
        try {
            jsonObject.put("url", url);
            jsonObject.put("operator", CommonUtil.getPipelineCarrier());
            jsonObject.put("romVersion", CommonUtil.getDisplayId());
            jsonObject.put("trackRegion", CommonUtil.getPipelineRegion());
            jsonObject.put("nvCarrier", CommonUtil.getNvId());
            jsonObject.put("marketingName", CommonUtil.getVendorMarketName());
            jsonObject.put("imei", CommonUtil.getDeviceImei(context));

            // The plain otaVersion is logged only when printLog is set; its SHA-256 is logged in
            // every case.
            String version = CommonUtil.getOtaVersionWithoutTest();
            jsonObject.put("otaVersion", version);
            if (SauConfigKeys.printLog)
                Logger.logC("RequestBuilder", "version : " + version);
            Logger.logC("RequestBuilder", "shaVersion : " + CommonUtil.getSha256(version));

        } catch (JSONException e) {
            Logger.logC("RequestBuilder", "put imei JSONException is " + e.getMessage());
        }
        return buildRequest(context, uri, jsonObject);
    }

    /**
     * Reports the final result of applying a resource to Resource_Result_Feedback. type goes out
     * as errorType, and the time argument is stored under the size key while the time key holds
     * the current clock. No url field is sent on this path.
     */
    public static okhttp3.Request buildResourceResultFeedback(Context mContext, String businssCode, String oldVersion, String newVersion, String patchType, int result, int type, String errorKey, long time) {

        URI uri =
                URI.create(
                        SauConfigKeys.url +
                                "Resource_Result_Feedback");

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("version", 3);
            jsonObject.put("businessCode", businssCode);
            jsonObject.put("oldVersion", oldVersion);
            jsonObject.put("newVersion", newVersion);
            jsonObject.put("result", result);
            jsonObject.put("errorType", type);
            jsonObject.put("errorKey", errorKey);
            jsonObject.put("productName", CommonUtil.getProductName());
            jsonObject.put("osVersion", OsVersionInfo.getOsVersionTag(mContext));
            jsonObject.put("androidVersion", CommonUtil.getAndroidVersionString());
            jsonObject.put("time", System.currentTimeMillis());
            jsonObject.put("patchType", patchType);
            jsonObject.put("size", time);


        } catch (JSONException e) {
            Logger.logErrorC("RequestBuilder",
                    "RequestBuilderupgradeDataresResultFeedback JSONException: " + e.getMessage());
        }
        Logger.logRequestD("dataResUpgrade url=" + uri.toString());
        Logger.logRequestD("dataResResultRq json string = " + jsonObject.toString());

        // Same identity block as the download feedback, but without url.
        try {
            jsonObject.put("operator", CommonUtil.getPipelineCarrier());
            jsonObject.put("romVersion", CommonUtil.getDisplayId());
            jsonObject.put("trackRegion", CommonUtil.getPipelineRegion());
            jsonObject.put("nvCarrier", CommonUtil.getNvId());
            jsonObject.put("marketingName", CommonUtil.getVendorMarketName());
            jsonObject.put("imei", CommonUtil.getDeviceImei(mContext));

            String version = CommonUtil.getOtaVersionWithoutTest();
            jsonObject.put("otaVersion", version);
            if (SauConfigKeys.printLog)
                Logger.logC("RequestBuilder", "version : " + version);
            Logger.logC("RequestBuilder", "shaVersion : " + CommonUtil.getSha256(version));

        } catch (JSONException e) {
            Logger.logC("RequestBuilder", "put imei JSONException is " + e.getMessage());
        }
        return buildRequest(mContext, uri, jsonObject);
    }

    /**
     * Asks Resource_Query_Update for updates to the resources described in array, with localData
     * nested as extendParam. Both JSON values are inserted as given, so a null for either removes
     * the key instead of sending null.
     */
    public static okhttp3.Request buildResourceQuery(Context mContext, JSONArray array, JSONObject localData) {
        URI uri =
                URI.create(
                        SauConfigKeys.url + "Resource_Query_Update");

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("version", 3);
            jsonObject.put("mode", CommonUtil.getOtaTestMode());

            jsonObject.put("productName", CommonUtil.getProductName());
            jsonObject.put("osVersion", OsVersionInfo.getOsVersionTag(mContext));
            jsonObject.put("androidVersion", CommonUtil.getAndroidVersionString());
            jsonObject.put("time", System.currentTimeMillis());
            // language and newLanguage come from two different CommonUtil helpers and are both
            // sent.
            jsonObject.put("language", CommonUtil.getLocalizedLanguageTag(mContext));
            jsonObject.put("newLanguage", CommonUtil.getLanguageTag());

            jsonObject.put("extendParam", localData);
            jsonObject.put("infos", array);

        } catch (JSONException e) {
            Logger.logErrorC("RequestBuilder",
                    "RequestBuilderbuildDataresQueryRq JSONException: " + e.getMessage());
        }
        Logger.logRequestD("dataResQuery url=" + uri.toString());
        Logger.logRequestD("DataresQueryRq json string = " + jsonObject.toString());


        try {
            jsonObject.put("operator", CommonUtil.getPipelineCarrier());
            jsonObject.put("romVersion", CommonUtil.getDisplayId());
            jsonObject.put("trackRegion", CommonUtil.getPipelineRegion());
            jsonObject.put("nvCarrier", CommonUtil.getNvId());
            jsonObject.put("marketingName", CommonUtil.getVendorMarketName());
            jsonObject.put("imei", CommonUtil.getDeviceImei(mContext));

            String version = CommonUtil.getOtaVersionWithoutTest();
            jsonObject.put("otaVersion", version);
            if (SauConfigKeys.printLog)
                Logger.logC("RequestBuilder", "version : " + version);
            Logger.logC("RequestBuilder", "shaVersion : " + CommonUtil.getSha256(version));

        } catch (JSONException e) {
            Logger.logC("RequestBuilder", "put imei JSONException is " + e.getMessage());
        }
        return buildRequest(mContext, uri, jsonObject);
    }

    /**
     * Queries Query_Down for a single package, sending the version code and cfgMd5 that DbHelper
     * has recorded for pkgName rather than anything read from the installed package. No imei or
     * otaVersion is added on this path.
     */
    public static okhttp3.Request buildAppDownQuery(Context mContext, String pkgName) {
        URI uri =
                URI.create(
                        SauConfigKeys.url + "Query_Down");
        JSONObject jsonObject = new JSONObject();
        try {

            jsonObject.put("version", 3);

            long versionCode = DbHelper.getNewVersionCode(mContext, pkgName);
            jsonObject.put("verCode", versionCode);

            jsonObject.put("pkgName", pkgName);

            String cfgMd5 = DbHelper.getCfgMd5(mContext, pkgName);
            jsonObject.put("cfgMd5", cfgMd5);
            jsonObject.put("mode", CommonUtil.getOtaTestMode());
            jsonObject.put("osVersionNum", OplusBuild.getOplusOSVERSION());
            jsonObject.put("androidSdk", Build.VERSION.SDK_INT);
            // Logged with logRequestA before trackRegion and nvCarrier are added, so those two
            // stay out of the log.
            Logger.logRequestA(
                    "queryCachedAppDownState json string = " + jsonObject.toString());

            jsonObject.put("trackRegion", CommonUtil.getPipelineRegion());
            jsonObject.put("nvCarrier", CommonUtil.getNvId());


        } catch (JSONException e) {
            Logger.logErrorC("RequestBuilder",
                    "RequestBuilderqueryAppList JSONException. " + e);
        }
        Logger.logRequestA("appDownQuery url=" + uri.toString());

        return buildRequest(mContext, uri, jsonObject);
    }

    /**
     * Requests the app list from Query_App using only device and OS descriptors; no package data
     * is sent.
     */
    public static okhttp3.Request buildAppListQuery(Context mContext) {
        URI uri = URI.create(SauConfigKeys.url + "Query_App");
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("version", 3);
            jsonObject.put("osVersion", OsVersionInfo.getOsVersionTag(mContext));
            jsonObject.put("androidVersion", CommonUtil.getAndroidVersionString());
            jsonObject.put("productName", CommonUtil.getProductName());
            jsonObject.put("osVersionNum", OplusBuild.getOplusOSVERSION());
            jsonObject.put("mode", CommonUtil.getOtaTestMode());

            jsonObject.put("androidSdk", Build.VERSION.SDK_INT);
            // Logged at this point, so trackRegion, nvCarrier and otaVersion below are not in the
            // logged JSON.
            Logger.logRequestA("queryAppList json string = " + jsonObject.toString());

            jsonObject.put("trackRegion", CommonUtil.getPipelineRegion());
            jsonObject.put("nvCarrier", CommonUtil.getNvId());

            jsonObject.put("mode", CommonUtil.getOtaTestMode());

            String version = CommonUtil.getOtaVersionWithoutTest();
            jsonObject.put("otaVersion", version);
            if (SauConfigKeys.printLog)
                Logger.logC("RequestBuilder", "version : " + version);
            Logger.logC("RequestBuilder", "shaVersion : " + CommonUtil.getSha256(version));

        } catch (JSONException e) {
            Logger.logErrorC("RequestBuilder",
                    "RequestBuilderqueryAppList JSONException. " + e);
        }
        Logger.logRequestA("appListQuery url=" + uri.toString());
        return buildRequest(mContext, uri, jsonObject);
    }

    /**
     * Builds the Query_Update request: one entry per non-empty package name in pkgList, common
     * device fields, and the entries as data. pushQuery becomes the auto header and brand is added
     * after buildRequest returns. A null pkgList throws NullPointerException at size().
     */
    public static okhttp3.Request buildAppUpdateQuery(Context mContext, ArrayList<String> pkgList, int pushQuery, String msgCode) {
        URI uri = URI.create(SauConfigKeys.url + "Query_Update");

        int count = pkgList.size();

        JSONArray jsonArray = new JSONArray();
        JSONObject jsonObject = new JSONObject();
        // Null or empty names are skipped without a log, so data can hold fewer entries than
        // pkgList; for example ["a", "", "b"] yields two entries.
        for (int i = 0; i < count; i++) {
            String pkgName = (String) pkgList.get(i);
            JSONObject jsonObjectPkgList = new JSONObject();
            if (!TextUtils.isEmpty(pkgName)) {
                try {

                    long versionCode = CommonUtil.getMaxVersion(mContext, pkgName);
                    jsonObjectPkgList.put("verCode", versionCode);
                    jsonObjectPkgList.put("pkgName", pkgName);

                    int upgradeType = PkgUpdateGate.getInstance(mContext).requiresFullUpdate(pkgName);
                    jsonObjectPkgList.put("type", upgradeType);

                    // type 0 sends the md5 of the installed base apk along
                    if (upgradeType == 0) {
                        String baseApkPath = PatchUtil.getInstalledPkgCodePath(mContext, pkgName);
                        Logger.logRequestA("baseApkPath=" + baseApkPath);
                        // A missing code path or a null digest just leaves baseApkMd5 out; the
                        // package entry is still sent.
                        if (baseApkPath != null) {
                            String baseApkMd5 = SauFileUtil.getInstance().md5Of(new File(baseApkPath));
                            Logger.logRequestA("baseApkMd5=" + baseApkMd5);
                            if (baseApkMd5 != null) {
                                jsonObjectPkgList.put("baseApkMd5", baseApkMd5);
                            }
                        }
                    }

                    jsonObjectPkgList.put("language", CommonUtil.getLocalizedLanguageTag(mContext));
                    jsonObjectPkgList.put("newLanguage", CommonUtil.getLanguageTag());
                    jsonObjectPkgList.put("mode", CommonUtil.getOtaTestMode());
                    jsonObjectPkgList.put("versionName", CommonUtil.getEffectiveVersionName(mContext, pkgName));
                    Logger.logRequestA("queryAppUpdateVesion pkgInfo = " + jsonObjectPkgList.toString());
                    // An entry is appended only after all its keys are put, so a JSONException in
                    // the middle drops that package while the loop continues with the next one.
                    jsonArray.put(jsonObjectPkgList);
                } catch (JSONException e) {
                    Logger.logErrorC("RequestBuilder",
                            "RequestBuilderJsonArray put error : " + e.getMessage());
                }
            }
        }
        try {
            // Body version 4 here, where the other builders send 3; the outer envelope from
            // buildRequest still carries "5".
            jsonObject.put("version", 4);
            jsonObject.put("productName", CommonUtil.getProductName());
            jsonObject.put("osVersion", OsVersionInfo.getOsVersionTag(mContext));
            jsonObject.put("androidVersion", CommonUtil.getAndroidVersionString());
            jsonObject.put("osVersionNum", OplusBuild.getOplusOSVERSION());
            jsonObject.put("androidSdk", Build.VERSION.SDK_INT);
            jsonObject.put("time", System.currentTimeMillis());
            // A null msgCode becomes an empty string so the key is always present, since putting
            // null would remove it.
            if (msgCode == null) {
                msgCode = "";
            }
            jsonObject.put("msgCode", msgCode);
            jsonObject.put("pushVersion", 1);
            Logger.logRequestA(
                    "queryAppUpdateVesion public info = " + jsonObject.toString());


            // Read from the default SharedPreferences under regisid, falling back to UNKNOWN when
            // nothing has been stored.
            jsonObject.put("registrationId", PreferenceManager.getDefaultSharedPreferences(mContext).getString("regisid", "UNKNOWN"));
            jsonObject.put("romVersion", CommonUtil.getDisplayId());
            // The stored registration id is logged only when the OTA test mode equals 1.
            boolean showDebugInfo = CommonUtil.getOtaTestMode() == 1;
            if (showDebugInfo) {
                Logger.logRequestA("registrationId value = " + PreferenceManager.getDefaultSharedPreferences(mContext).getString("regisid", "UNKNOWN"));
            }

            // data is put last in this block, so a JSONException earlier in it leaves the package
            // array out of the body entirely.
            jsonObject.put("data", jsonArray);
        } catch (JSONException e) {
            Logger.logErrorC("RequestBuilder",
                    "RequestBuilderqueryAppUpdateVesion JSONException : " + e.getMessage());
        }

        Logger.logRequestA("appQuery url=" + uri.toString());

        try {

            jsonObject.put("operator", CommonUtil.getPipelineCarrier());
            jsonObject.put("trackRegion", CommonUtil.getPipelineRegion());
            jsonObject.put("nvCarrier", CommonUtil.getNvId());
            jsonObject.put("imei", CommonUtil.getDeviceImei(mContext));

            String version = CommonUtil.getOtaVersionWithoutTest();
            jsonObject.put("otaVersion", version);
            if (SauConfigKeys.printLog)
                Logger.logC("RequestBuilder", "version : " + version);
            Logger.logC("RequestBuilder", "shaVersion : " + CommonUtil.getSha256(version));

        } catch (JSONException e) {
            Logger.logC("RequestBuilder", "put imei JSONException is " + e.getMessage());
        }

        // newBuilder copies the encrypted request, so auto and brand are plain headers added after
        // encryption and are not part of params. pushQuery + "" turns the int into its decimal
        // text, e.g. 1 becomes "1".
        okhttp3.Request.Builder builder = buildRequest(mContext, uri, jsonObject)
                .newBuilder()
                .addHeader("auto", pushQuery + "");
        okhttp3.Request request = builder.addHeader("brand", Build.BRAND).build();
        Logger.logC("RequestBuilder", "auto value " + request.header("auto"));
        return request;

    }

    /**
     * Asks Query_Zip for a zip package, sending the data version and this app's own installed
     * version code, looked up via getPackageName, beside the OS descriptors.
     */
    public static okhttp3.Request buildZipQuery(Context mContext) {
        JSONObject jsonObject = new JSONObject();
        URI uri =
                URI.create(
                        SauConfigKeys.url + "Query_Zip");
        try {
            jsonObject.put("version", 3);
            jsonObject.put("osVersion", OsVersionInfo.getOsVersionTag(mContext));
            jsonObject.put("androidVersion", CommonUtil.getAndroidVersionString());
            jsonObject.put("dataVersion", CommonUtil.getDataVersionId(mContext));
            jsonObject.put("productName", CommonUtil.getProductName());
            jsonObject.put("mode", CommonUtil.getOtaTestMode());
            jsonObject.put("time", System.currentTimeMillis());
            jsonObject.put("appVersion", CommonUtil.getInstalledVersionCode(mContext, mContext.getPackageName()));
            jsonObject.put("language", CommonUtil.getLocalizedLanguageTag(mContext));
            jsonObject.put("newLanguage", CommonUtil.getLanguageTag());
        } catch (JSONException e) {
            Logger.logErrorC("RequestBuilder",
                    "RequestBuilderqueryAppList JSONException.");
        }
        Logger.logRequestZ("zipQuery url=" + uri.toString());
        Logger.logRequestZ("queryZipUpdate json string = " + jsonObject.toString());

        // The identity block here also carries romVersion, which the logged part above does not
        // include.
        try {
            jsonObject.put("operator", CommonUtil.getPipelineCarrier());
            jsonObject.put("trackRegion", CommonUtil.getPipelineRegion());
            jsonObject.put("nvCarrier", CommonUtil.getNvId());
            jsonObject.put("imei", CommonUtil.getDeviceImei(mContext));

            String version = CommonUtil.getOtaVersionWithoutTest();
            jsonObject.put("otaVersion", version);
            jsonObject.put("romVersion", CommonUtil.getDisplayId());
            if (SauConfigKeys.printLog)
                Logger.logC("RequestBuilder", "version : " + version);
            Logger.logC("RequestBuilder", "shaVersion : " + CommonUtil.getSha256(version));

        } catch (JSONException e) {
            Logger.logC("RequestBuilder", "put imei JSONException is " + e.getMessage());
        }
        return buildRequest(mContext, uri, jsonObject);
    }

    /**
     * Wraps any builder's JSON in the envelope {"params": ciphertext, "version": "5"} and turns it
     * into a POST with a JSON content type. Only the ciphertext leaves this method, together with
     * the session's protected key as a header. Returns null when building the request throws, for
     * example when the package lookup for the user-agent fails.
     */
    public static okhttp3.Request buildRequest(Context context, URI uri, JSONObject jsonObject) {
        String requestData = "";
        // Starts as an empty object, so if putting the envelope keys throws a JSONException the
        // body sent is {}.
        JSONObject sendObject = new JSONObject();
        CryptoSession cryptSession = null;
        try {
            // The session is held until its protectedKey has been read for the header, then
            // released at the end of the method.
            cryptSession = CryptoManager.obtain();
            // the payload is sent encrypted; if encryption fails, empty params are sent
            try {
                requestData = cryptSession.encrypt(jsonObject.toString(), "CRYPTO_SCENE");
            } catch (CryptoException e) {
                e.printStackTrace();
            }
            JSONObject encryptedObject = new JSONObject();
            encryptedObject.put("params", requestData);
            // The outer version is the string "5", separate from the numeric version inside the
            // encrypted payload.
            encryptedObject.put("version", "5");
            sendObject = encryptedObject;
        } catch (JSONException e2) {
            Logger.logC("RequestBuilder", "failed to encrypt for " + uri.getPath() + e2);
        }

        String jsonData = sendObject.toString();
        okhttp3.Request request = null;
        String url = uri.toString();

        try {

            if (jsonData == null) {
                request = new okhttp3.Request.Builder().url(url).build();
            } else {
                MediaType contentType = MediaType.parse("application/json; charset=utf-8");
                RequestBody requestBody = RequestBody.create(contentType, jsonData);

                // This app's versionName forms the last part of the user-agent; a
                // NameNotFoundException here is caught below and the method returns null.
                String ver = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                // Fields are joined with slashes, e.g. product P, Android release A, ROM property
                // R and app version V give "P/A/R/V".
                String userAgent = CommonUtil.getProductName()
                        + "/" + Build.VERSION.RELEASE
                        + "/" + SystemProperties.get("ro.build.version.oplusrom")
                        + "/" + ver;

                // deviceId is the SHA-256 of the IMEI; the raw IMEI travels only inside the
                // encrypted params.
                okhttp3.Request.Builder builder =
                        new okhttp3.Request.Builder()
                                .addHeader("user-agent", userAgent)
                                .addHeader("deviceId", CommonUtil.getSha256(CommonUtil.getDeviceImei(context)))
                                .url(url)
                                .post(requestBody);
                // protectedKey is added only when a session was obtained.
                if (cryptSession != null) {
                    builder.addHeader("protectedKey", cryptSession.getProtectedKey("CRYPTO_SCENE"));
                }
                request = builder.build();
            }
        } catch (Exception e2) {
            Logger.logC("RequestBuilder", "get request error: " + e2.getMessage());
        }

        // Runs after the try blocks, so the session is released whether or not the request was
        // built.
        if (cryptSession != null) {
            CryptoManager.release(cryptSession);
        }
        return request;
    }

    /**
     * Reports a zip download to Zip_Download_Fb; result is a boolean here, while the resource
     * feedback builders take an int. The download url is added only in the second block, after
     * logging.
     */
    public static okhttp3.Request buildZipDownloadFeedback(
            Context context,
            String fromVersion,
            String toVersion,
            long size,
            int failTimes,
            String errorStack,
            String url,
            boolean result) {

        URI uri =
                URI.create(
                        SauConfigKeys.url +
                                "Zip_Download_Fb");
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("version", 3);
            jsonObject.put("fromVersion", fromVersion);
            jsonObject.put("toVersion", toVersion);
            jsonObject.put("time", System.currentTimeMillis());
            jsonObject.put("productName", CommonUtil.getProductName());
            jsonObject.put("osVersion", OsVersionInfo.getOsVersionTag(context));
            jsonObject.put("androidVersion", CommonUtil.getAndroidVersionString());
            jsonObject.put("size", size);
            jsonObject.put("result", result);
            jsonObject.put("failTimes", failTimes);
            jsonObject.put("errorKey", errorStack);
        } catch (JSONException e) {
            Logger.logErrorC("RequestBuilder",
                    "RequestBuilderzipDownloadSuccessResultFeedback JSONException: " + e.getMessage());
        }
        Logger.logRequestZ("zipDownload url=" + uri.toString());
        Logger.logRequestZ("zipDownloadSuccessResultFeedback json string = " + jsonObject.toString());

        // Unlike most other builders, no otaVersion is added to this report.
        try {
            jsonObject.put("url", url);
            jsonObject.put("operator", CommonUtil.getPipelineCarrier());
            jsonObject.put("romVersion", CommonUtil.getDisplayId());
            jsonObject.put("trackRegion", CommonUtil.getPipelineRegion());
            jsonObject.put("nvCarrier", CommonUtil.getNvId());
            jsonObject.put("imei", CommonUtil.getDeviceImei(context));
        } catch (JSONException e) {
            Logger.logC("RequestBuilder", "put imei JSONException is " + e.getMessage());
        }
        return buildRequest(context, uri, jsonObject);
    }

    /**
     * Reports the zip upgrade outcome to Zip_Feedback. The time key holds the stored start of the
     * zip update from CommonUtil, not the send time, and fromVersion and toVersion are put only in
     * the second block, so they stay out of the logged JSON.
     */
    public static okhttp3.Request buildZipUpgradeFeedback(Context context, String fromVersion, String toVersion, int result, int errorType, String errorKey) {
        URI uri = URI.create(SauConfigKeys.url + "Zip_Feedback");

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("version", 3);
            jsonObject.put("result", result);
            jsonObject.put("errorType", errorType);
            jsonObject.put("errorKey", errorKey);
            jsonObject.put("productName", CommonUtil.getProductName());
            jsonObject.put("osVersion", OsVersionInfo.getOsVersionTag(context));
            jsonObject.put("androidVersion", CommonUtil.getAndroidVersionString());
            jsonObject.put("time", CommonUtil.getStartUpdateZipTime(context));
        } catch (JSONException e) {
            Logger.logErrorC("RequestBuilder",
                    "RequestBuilderupgradeResultFeedback JSONException: " + e.getMessage());
        }
        Logger.logRequestZ("zipUpgrade url=" + uri.toString());
        Logger.logRequestZ("upgradeResultFeedback json string = " + jsonObject.toString());

        try {
            jsonObject.put("operator", CommonUtil.getPipelineCarrier());
            jsonObject.put("romVersion", CommonUtil.getDisplayId());
            jsonObject.put("trackRegion", CommonUtil.getPipelineRegion());
            jsonObject.put("nvCarrier", CommonUtil.getNvId());
            jsonObject.put("imei", CommonUtil.getDeviceImei(context));
            jsonObject.put("fromVersion", fromVersion);
            jsonObject.put("toVersion", toVersion);

            // Plain version strings are logged only with printLog; their SHA-256 values are logged
            // in every case.
            if (SauConfigKeys.printLog)
                Logger.logC("RequestBuilder", "fromVersion : " + fromVersion + ", toVersion : " + toVersion);
            Logger.logC("RequestBuilder", "fromVersion : " + CommonUtil.getSha256(fromVersion) + ", toVersion : " + CommonUtil.getSha256(toVersion));

        } catch (JSONException e) {
            Logger.logC("RequestBuilder", "put imei JSONException is " + e.getMessage());
        }
        return buildRequest(context, uri, jsonObject);
    }
}
