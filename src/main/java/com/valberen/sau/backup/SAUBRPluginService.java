/*
 * Lists, in order, the SharedPreferences file names that SAUBRPlugin backs up.
 */
package com.valberen.sau.backup;

import com.oplus.backup.sdk.component.BRPluginService;

import java.util.ArrayList;

public class SAUBRPluginService extends BRPluginService {
    public static final ArrayList SP_FILE_NAMES = new ArrayList();

    static {
        SP_FILE_NAMES.add("app_update_toggle");
    }
}
