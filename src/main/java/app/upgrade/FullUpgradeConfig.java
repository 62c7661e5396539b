/*
 * Extends the shared parse with a package name, a business code, expected version fields, old
 * version codes, an archive type, a clear flag and a message code. The same JSON text is parsed
 * twice, once in the superclass and once here. Missing keys become empty strings, zero, -1 for
 * zipType and false for clearFile.
 */
package app.upgrade;

import java.util.ArrayList;

import app.crypto.util.SauUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class FullUpgradeConfig extends BaseUpgradeConfig {
    public String pkgName;
    public String businessCode;
    public String expectVersion;
    public String expectDataVersion;
    public String expectSystemVersion;
    public int expectResourceVersion;
    public ArrayList oldVerCodes;
    public int zipType;
    public boolean clearFile;
    public String msgCode;

    @Override
    public final void parseJson(String json) throws JSONException {
        // Calling super first means a missing "action" throws before any field of this class is
        // assigned.
        super.parseJson(json);
        JSONObject obj = new JSONObject(json);
        pkgName = obj.optString("pkgName","");
        businessCode = obj.optString("businessCode","");
        expectVersion = obj.optString("expectVersion","");
        expectDataVersion = obj.optString("expectDataVersion","");
        expectSystemVersion = obj.optString("expectSystemVersion","");
        obj.optString("expectModemVersion", "");
        obj.optString("expectKernelVersion", "");
        expectResourceVersion = obj.optInt("expectResourceVersion", 0);
        oldVerCodes = SauUtils.jsonArrayToStringList(obj.optJSONArray("oldVerCodes"));
        SauUtils.jsonArrayToStringList(obj.optJSONArray("oldVersions"));
        zipType = obj.optInt("zipType", -1);
        clearFile = obj.optBoolean("clearFile", false);
        msgCode = obj.optString("msgCode","");
    }
}
