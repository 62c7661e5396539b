/*
 * Supplies the settings tile library's switch list through a(), which returns a one-element list
 * holding a SauSettingsEntry bound to this provider's context.
 */
package com.valberen.sau.util;

import android.content.Context;

import app.opex.common.SauSettingsEntry;

import com.oplus.settingstilelib.application.SwitchesProvider;

import java.util.ArrayList;

public class SAUEnhancedSwitchProvider extends SwitchesProvider {
    @Override // com.oplus.settingstilelib.application.SwitchesProvider
    public final ArrayList a() {
        ArrayList switches = new ArrayList();
        Context context = getContext();
        SauSettingsEntry sauSettingsEntry = new SauSettingsEntry();
        sauSettingsEntry.context = context;
        switches.add(sauSettingsEntry);
        return switches;
    }
}
