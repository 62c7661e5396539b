/*
 * Forwards install-result broadcasts to the service that handles them. APP_INSTALL_RESULT becomes
 * an INSTALL_RESULT start of SAUAppService, and SOTA_APP_INSTALL_RESULT becomes a
 * SOTA_INSTALL_RESULT start of SauShelfService. All extras of the incoming intent are copied onto
 * the work intent, so the service sees the same payload; any other action is only logged.
 */
package com.valberen.sau.install;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.oplus.ota.shelf.SauShelfService;
import com.valberen.sau.service.SAUAppService;

import app.opex.common.Logger;

public class InstallResultReceiver extends BroadcastReceiver {
    private static final String TAG = "InstallResultReceiver";

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (intent == null) {
            Logger.logC(TAG, "install result intent is null");
            return;
        }
        Logger.logC(TAG, "action=" + intent.getAction());
        if ("com.valberen.sau.APP_INSTALL_RESULT".equals(intent.getAction())) {
            Intent workIntent = new Intent(context, SAUAppService.class);
            workIntent.setAction("com.valberen.sau.INSTALL_RESULT");
            // Copies every extra of the broadcast, so the service reads the same keys the sender
            // put.
            workIntent.putExtras(intent);
            context.startService(workIntent);
            // Returning here keeps the SOTA check from running once the first action has matched.
            return;

        }
        if ("com.valberen.sau.SOTA_APP_INSTALL_RESULT".equals(intent.getAction())) {
            Intent workIntent = new Intent(context, SauShelfService.class);
            workIntent.setAction("com.valberen.sau.SOTA_INSTALL_RESULT");
            workIntent.putExtras(intent);
            context.startService(workIntent);
        }
    }
}
