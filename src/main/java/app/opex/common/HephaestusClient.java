package app.opex.common;

import android.os.Parcel;
import android.os.RemoteException;
import android.os.ServiceManager;

import app.hephaestus.HephaestusService;
import app.hephaestus.HephaestusServiceProxy;
import app.hephaestus.HephaestusServiceStub;

public final class HephaestusClient {
    public final HephaestusService service = HephaestusServiceStub.asInterface(ServiceManager.getService("hephaestus"));

    public final void sendString(String str) {
        try {
            HephaestusService hephaestusService = this.service;
            if (hephaestusService != null) {
                HephaestusServiceProxy proxy = (HephaestusServiceProxy) hephaestusService;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(HephaestusServiceStub.DESCRIPTOR);
                    data.writeString(str);
                    // Transaction code 1 carries the interface token and then the string;
                    // readException rethrows any exception the service reported, and the returned
                    // int is read and dropped.
                    proxy.remote.transact(1, data, reply, 0);
                    reply.readException();
                    reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
