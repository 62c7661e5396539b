/*
 * owner must be a SauBinderUpdateService, since both callbacks cast it; the links made on connect
 * are removed again on disconnect.
 */
package connection;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.valberen.sau.aidl.SauBinderUpdateService;

import app.opex.common.Logger;
import app.sau.binder.ServiceBinder;

/**
 * SauBinderUpdateService's connection to SAUAppService (kind 1). Once bound it hands each service
 * the other: SauBinderUpdateService gets the SAUAppService to post work to, and SAUAppService
 * gets the binder service's handler to post results and progress to.
 */
public final class AppQueryInfo implements ServiceConnection {
    public final int kind;
    public final Object owner;

    public AppQueryInfo(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        SauBinderUpdateService sauService = (SauBinderUpdateService) this.owner;
        Logger.logC("SauBinderUpdateService", "onServiceConnected " + name);
        // Only a binder from this process is a ServiceBinder; a remote proxy fails the check and
        // nothing is linked.
        if (service instanceof ServiceBinder) {
            // appService is set first because the next line reaches SAUAppService through it.
            sauService.appService = ((ServiceBinder) service).service;
            sauService.appService.interBinderHandler = sauService.workHandler;
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        SauBinderUpdateService sauService = (SauBinderUpdateService) this.owner;
        Logger.logC("SauBinderUpdateService", "onServiceDisconnected " + name);
        // The handler is cleared before the reference is dropped, so SAUAppService stops posting
        // to this service; the null check covers a connection that never linked.
        if (sauService.appService != null) {
            sauService.appService.interBinderHandler = null;
        }
        sauService.appService = null;
    }
}
