/*
 * Broadcast receiver whose behaviour is chosen by the type given at construction. Type 0 hands
 * every broadcast to the owning service's handler as a PopupTask. Any other type reacts only to
 * the config-update-success action, and starts a CheckBoxRunnable on a new thread when the updated
 * list names the sau config entry.
 */
package app.sau.binder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.opex.common.Logger;
import app.popup.PopupTask;

import com.garberex.appcompat.checkbox.CheckBoxRunnable;
import com.valberen.sau.service.SAUAppService;

import java.util.ArrayList;

public final class ConfigReceiver extends BroadcastReceiver {
    /**
     * Selects the branch in onReceive: only 0 is handled specially, and every other value takes
     * the default branch.
     */
    public final int type;
    public final Object owner;

    /**
     * Owner must be an SAUAppService for type 0 and an app.config.ConfigReceiver otherwise, or the cast throws.
     */
    public ConfigReceiver(int type, Object owner) {
        this.type = type;
        this.owner = owner;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (this.type) {
            // Work is posted to the service handler instead of being done here, so onReceive
            // returns right away; the intent and the value 1 are passed through unchanged.
            case 0:
                ((SAUAppService) this.owner).serviceHandler.post(new PopupTask(this, context, intent, 1));
                return;
            default:
                if (intent != null) {
                    String action = intent.getAction();
                    if (action != null && action.equals("oplus.intent.action.ROM_UPDATE_CONFIG_SUCCESS")) {
                        Logger.logC("ConfigReceiver", "RUS Update Received");
                        ArrayList<String> arrayList = null;
                        // Any exception while reading the extra is printed and leaves the list
                        // null, so the refresh below is skipped.
                        try {
                            arrayList = intent.getStringArrayListExtra("ROM_UPDATE_CONFIG_LIST");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The refresh starts only when the list contains sys_sau_config_list; a
                        // null or empty list is ignored.
                        if (arrayList != null && !arrayList.isEmpty() &&  arrayList.contains("sys_sau_config_list")) {
                            new Thread(new CheckBoxRunnable((app.config.ConfigReceiver) this.owner, context, 1)).start();
                        }
                    }
                }
                return;
        }
    }
}
