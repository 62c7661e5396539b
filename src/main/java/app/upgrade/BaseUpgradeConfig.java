/*
 * Parses the fields that every upgrade config shares from a JSON string. Subclasses override
 * parseJson, call this version first, and then read their own keys from a fresh parse of the same
 * text. Only "action" is required, and its absence throws JSONException. Every other key falls
 * back to an opt default.
 */
package app.upgrade;

import java.util.ArrayList;

import app.crypto.util.SauUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseUpgradeConfig {
    public String action;
    public String imeiLimit;
    public ArrayList otaPrefixes;
    public ArrayList operators;
    public ArrayList productNames;
    public ArrayList marketNames;
    public ArrayList OSes;
    public ArrayList androids;

    public int operatorLimitType;
    public int randomTime;

    public void parseJson(String json) throws JSONException {
        JSONObject obj = new JSONObject(json);
        action = obj.getString("action");
        imeiLimit = obj.optString("imeiLimit");
        JSONArray array = obj.optJSONArray("operators");
        // Each list key is optional; the possibly null array from optJSONArray goes straight to
        // SauUtils for conversion.
        operators = SauUtils.jsonArrayToStringList(array);

        array = obj.optJSONArray("productNames");
        productNames = SauUtils.jsonArrayToStringList(array);

        array = obj.optJSONArray("marketNames");
        marketNames = SauUtils.jsonArrayToStringList(array);

        array = obj.optJSONArray("OSes");
        OSes = SauUtils.jsonArrayToStringList(array);

        array = obj.optJSONArray("androids");
        androids = SauUtils.jsonArrayToStringList(array);

        array = obj.optJSONArray("otaPrefixes");
        otaPrefixes = SauUtils.jsonArrayToStringList(array);

        // When the keys are absent, operatorLimitType defaults to 1 and randomTime to 0.
        operatorLimitType = obj.optInt("operatorLimitType", 1);
        randomTime = obj.optInt("randomTime", 0);
    }
}
