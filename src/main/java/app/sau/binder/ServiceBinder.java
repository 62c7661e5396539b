/*
 * Binder carrying the SAUAppService instance, so a bound client can reach it directly.
 */
package app.sau.binder;

import android.os.Binder;

import com.valberen.sau.service.SAUAppService;

public final class ServiceBinder extends Binder {
    public final SAUAppService service;

    public ServiceBinder(SAUAppService service) {
        this.service = service;
    }
}
