/*
 * An install task on a narrowed work list. The superclass is built with type 5, and getWorkList
 * returns the superclass list unchanged for any type other than 0. For type 0 it returns only the
 * entries whose hotfixType is 1.
 */
package task;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import app.opex.common.Logger;
import app.opex.data.OpexInfo;
import app.opex.reboot.OpexWorkTask;

/**
 * The daytime install steps of event 31, run by the install task (OpexWorkTask type 5) on a
 * narrower list. Type 0 (task 42, before the hot mount of task 52) installs only the hot-fix rows
 * waiting for install, so that task 52 finds them installed. Type 1 (task 101, the
 * "opex_install_in_day_switch" path in place of task 41) installs every row waiting for install.
 */
public final class OpexStartTask extends OpexWorkTask {
    public final int type;

    public OpexStartTask(int type, Context context, Bundle bundle) {
        super(5, context, bundle);
        this.type = type;
    }

    @Override
    public List getWorkList() {
        List<OpexInfo> list = super.getWorkList();
        if (this.type != 0) {
            return list;
        }
        // A new list is built, so the superclass's list is left as it was. If no entry has
        // hotfixType 1, the result is empty and a size of 0 is logged.
        List<OpexInfo> hotList = new ArrayList<>();
        for (OpexInfo info : list) {
            if (info.hotfixType == 1) {
                hotList.add(info);
            }
        }
        Logger.logDebug("O", "OpexStartTask", "hot install list size: " + hotList.size());
        return hotList;
    }
}
