/*
 * Adds task and event id lists, a business code, expected versions and a list of BizVersion
 * entries to the shared parse. Entries in "bizs" that fail to parse are logged and skipped, so the
 * list can be shorter than the JSON array.
 */
package app.upgrade;

import java.util.ArrayList;

import app.crypto.util.SauUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TaskUpgradeConfig extends BaseUpgradeConfig {
    public ArrayList taskIds;
    public ArrayList eventIds;
    public ArrayList bizs;
    public String businessCode;
    public ArrayList expectVersions;

    @Override
    public final void parseJson(String json) throws JSONException {
        super.parseJson(json);
        JSONObject obj = new JSONObject(json);
        // The JSON keys are singular ("taskId", "eventId") even though the fields hold lists.
        taskIds = SauUtils.jsonArrayToIntList(obj.optJSONArray("taskId"));
        eventIds = SauUtils.jsonArrayToIntList(obj.optJSONArray("eventId"));
        JSONArray bizsArr = obj.optJSONArray("bizs");

        // A fresh list always replaces the field, so an absent "bizs" key gives an empty list
        // rather than null.
        ArrayList<BizVersion> bizs = new ArrayList<>();
        if (bizsArr != null) {
            for (int i = 0; i < bizsArr.length(); i++) {
                // Each entry has its own try, so one bad entry does not stop the rest; for
                // example, [{"biz":"a","ver":2},{"ver":3}] yields one BizVersion, named a with
                // version 2.
                try {
                    JSONObject info = bizsArr.getJSONObject(i);
                    BizVersion version = new BizVersion();
                    version.bizName = info.getString("biz");
                    version.version = info.optInt("ver", 0);
                    bizs.add(version);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        this.bizs = bizs;
        this.businessCode = obj.optString("businessCode","");
        this.expectVersions = SauUtils.jsonArrayToIntList(obj.optJSONArray("expectVersions"));
    }
}
