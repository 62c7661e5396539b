package com.oplus.hephaestus;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the root helper daemon that HephaestusClient reaches as the binder service
 * "hephaestus". Transaction 1 takes a shell script (interface token + string) and replies 0.
 * On a device the daemon runs the script as root and, for a SAU job (oplus.sau.hephaestus=1),
 * sets oplus.sau.install.zip=1 when done. Here the scripts are recorded, not run, and the done
 * property is set. Nothing registers it: the host part (a test) adds it under SERVICE_NAME.
 */
public class HephaestusDaemon extends Binder {
    public static final String SERVICE_NAME = "hephaestus";
    public static final String DESCRIPTOR = "com.oplus.hephaestus.IHephaestusService";
    public static final int TRANSACTION_SEND_STRING = 1;

    /** The scripts received, in order. */
    public final List<String> scripts = new ArrayList<>();

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != TRANSACTION_SEND_STRING) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(DESCRIPTOR);
        String script = data.readString();
        synchronized (scripts) {
            scripts.add(script);
        }
        if ("1".equals(SystemProperties.get("oplus.sau.hephaestus"))) {
            SystemProperties.set("oplus.sau.install.zip", "1");
        }
        if (reply != null) {
            reply.writeNoException();
            reply.writeInt(0);
        }
        return true;
    }
}
