/*
 * Handles push data messages for update and maintenance work. It takes each message body, splits
 * off a trailing key header, and decrypts the rest with AES/CTR. The result is parsed as JSON, and
 * its "action" field picks a PushWorkTask mode (0, 1 or 2) through dispatchAction. The outcome is
 * reported through SauUtils and OpexEventReporter, and then the service stops itself. onCreate
 * must run before processMessage because it sets m_Service, which every task receives.
 */
package com.valberen.sau.push;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Base64;

import com.heytap.mcssdk.AppPushService;
import com.heytap.mcssdk.mode.SptDataMessage;

import business.BusinessLogic;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.crypto.util.SauUtils;

import org.json.JSONException;
import org.json.JSONObject;

import push.quick.PushWorkTask;

import app.opex.common.Logger;
import app.opex.common.OpexEventReporter;

import crypto.CryptoUtil;

public class SauPushService extends AppPushService {
    /**
     * Holds this service once onCreate has run; until then it is null, and any task built would
     * get null.
     */
    public SauPushService m_Service;

    /**
     * Returns -1 for an unknown action or when execute throws; otherwise it returns execute's own
     * result. For example, "opexTask" builds mode 2 with extra set to the msgCode string, and
     * "queryZipUpdate" builds mode 0 with extra set to the whole JSON object.
     */
    public final int dispatchAction(String action, JSONObject jsonObject) {
        BusinessLogic bl;
        switch (action){
            case "clearOpex":
            case "opexQuery":
            case "opexTask":
            case "opexEvent":
                PushWorkTask pt = new PushWorkTask(m_Service, jsonObject.toString(), 2);
                // processMessage puts msgCode into the object before calling here, so the ""
                // default only applies to other callers.
                pt.extra = jsonObject.optString("msgCode", "");
                bl = pt;
                break;
            case "queryAppUpdate":
            case "clearApp":
            case "clearZip":
            case "clearResource":
            case "queryZipUpdate":
            case "queryResourceUpdate":
                pt = new PushWorkTask(m_Service, jsonObject.toString(), 0);
                pt.extra = jsonObject;
                bl = pt;
                break;
            case "systemQuickUpdate":
            case "opexQuickUpdate":
            case "appQuickUpdate":
            case "dataResQuickUpdate":
                pt = new PushWorkTask(m_Service, jsonObject.toString(), 1);
                pt.extra = jsonObject;
                bl = pt;
                break;
            default:
                bl = null;
                break;
        }
        // processMessage still reports this -1 through SauUtils and as NOT_MATCH.
        if (null == bl) return -1;
        int ret;
        try{
            ret = bl.execute();
        } catch (Exception e){
            // Any exception from a task becomes -1 instead of reaching processMessage.
            ret = -1;
            Logger.logInfoC("SauPushService", "business logic exception,shouldn't come here");
        }
        return ret;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        m_Service = this;
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Logger.logC("SauPushService", " SauPushService onStartCommand ");

        // The system will not recreate this service after killing it unless a new start request
        // arrives.
        return Service.START_NOT_STICKY;
    }

    @Override
    public final void processMessage(Context context, SptDataMessage sptDataMessage) {
        super.processMessage(context, sptDataMessage);
        Logger.logC("SauPushService", "processMessage: " + Thread.currentThread());
        String messageBody = sptDataMessage.getContent();
        String messageCode = sptDataMessage.getGlobalID();
        Logger.logInfoC("SauPushService", "spt message comes, msgCode is " + messageCode);

        Logger.logInfoC("SauPushService", "content before is " + messageBody);

        // Every path below overwrites this 15: 1 for no decrypted content, 15 for bad JSON, and
        // otherwise the dispatch result.
        int pushStatus = 15;
        String decryptedContent = null;
        // 最后15个字符为密钥信息，其余为Base64编码的密文
        if (messageBody != null && messageBody.length() >= 15) {
            int cntLen = messageBody.length();
            // For a 40-character body, bodyLen is 25, so characters 0–24 are the ciphertext and
            // characters 25–39 form keyHeader.
            int bodyLen = cntLen - 15;
            String msgBody = messageBody.substring(0, bodyLen);
            String keyHeader = messageBody.substring(bodyLen, cntLen);
            // The first header character indexes CryptoUtil.keyPrefixes; a non-digit leaves index
            // 0.
            String versionTag = keyHeader.substring(0, 1);
            int tagIndex = 0;
            if (!TextUtils.isEmpty(versionTag)) {
                try {
                    tagIndex = Integer.parseInt(versionTag);
                } catch (NumberFormatException e) {
                }
            }
            // Characters 4 to 11 of the header (eight characters) are appended to the prefix; the
            // other header characters are not used for the key.
            String realKey = CryptoUtil.keyPrefixes[tagIndex] + (keyHeader.substring(4, 12));
            try {
                byte[] keyBytes = realKey.getBytes();
                // AES accepts only 16-, 24- or 32-byte keys; any other length makes init throw,
                // which leaves decryptedContent null.
                SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");
                // The IV is the hex digest of the key bytes, turned back into bytes two hex digits
                // at a time; for example, "0a1f" becomes {0x0a, 0x1f}.
                String iv = CryptoUtil.toHexDigest(realKey.getBytes());
                int keyLen = iv.length() / 2;
                byte[] keyOutput = new byte[keyLen];
                for (int j = 0; j < keyLen; ++ j){
                    keyOutput[j] = Integer.valueOf(iv.substring(j * 2, j * 2 + 2), 16).byteValue();
                }
                // cipher.init rejects an IV that is not the 16-byte AES block size.
                IvParameterSpec ivSpec = new IvParameterSpec(keyOutput);
                // CTR with no padding produces exactly as many plaintext bytes as there are
                // ciphertext bytes.
                Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
                cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
                byte[] msgBytes = Base64.decode(msgBody, Base64.DEFAULT);
                byte[] origMsgBytes = cipher.doFinal(msgBytes);
                decryptedContent = new String(origMsgBytes);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Logger.logInfoC("SauPushService", "content after is " + decryptedContent);

        // Starts empty so that the final report always carries an object, even when decryption
        // failed.
        JSONObject contentJson = new JSONObject();
        if (decryptedContent != null){
            try {
                contentJson = new JSONObject(decryptedContent);

                // msgCode is added before dispatch so that tasks can read it from the JSON.
                String emptyMsgCode = messageCode;
                if (messageCode == null) {
                    emptyMsgCode = "";
                }
                contentJson.put("msgCode", emptyMsgCode);

                // getString throws when "action" is missing, which gives status 15 and skips the
                // SauUtils report.
                String action = contentJson.getString("action");
                pushStatus = dispatchAction(action, contentJson);
                SauUtils.reportPushEvent(context, action, pushStatus);
            } catch (JSONException e) {
                pushStatus = 15;
                Logger.logInfoC("SauPushService", "decrypt content error： " + e.getMessage());
            }
        } else {
            pushStatus = 1;
            Logger.logInfoC("SauPushService", "content after is " + decryptedContent);
        }
        try {
            // Puts msgCode again so that the empty object on failure paths also carries it; on
            // success it rewrites the same value.
            String emptyMsgCode = messageCode;
            if (messageCode == null) {
                emptyMsgCode = "";
            }
            contentJson.put("msgCode", emptyMsgCode);
        } catch (JSONException e){
            Logger.logInfoC("SauPushService", "put messageCode error： " + e.getMessage());
        }

        // Only status 0 counts as MATCH; for example, -1 from an unknown action reports NOT_MATCH.
        String matchStatus = pushStatus == 0 ? "MATCH" : "NOT_MATCH";
        OpexEventReporter reporter = OpexEventReporter.getInstance(context);
        reporter.reportPushResult(pushStatus, matchStatus,
            System.currentTimeMillis(), contentJson);
        // The service stops after every message, whatever the outcome.
        stopSelf();
    }

}
