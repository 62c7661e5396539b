package app.sau.binder;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client-side proxy of com.valberen.sau.service.IProgressObserver, set on SAUAppService through
 * IWorkCtrl code 9. SAUAppService calls codes 2 (paused: pkg, reason) and 3 (pending: pkg) by
 * hand; the others are numbered around them: 1 progress, 4 download result, 5 patch result,
 * 6 install result.
 */
public class OpexStatusReporter implements IInterface {
    public IBinder remote;

    @Override
    public IBinder asBinder() {
        return this.remote;
    }

    private void call(int code, Parcel data) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            this.remote.transact(code, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    private Parcel start() {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken("com.valberen.sau.service.IProgressObserver");
        return data;
    }

    public void notifyDownloadProgress(long currentSize, long totalSize, long speed, String pkg) throws RemoteException {
        Parcel data = start();
        data.writeLong(currentSize);
        data.writeLong(totalSize);
        data.writeLong(speed);
        data.writeString(pkg);
        call(1, data);
    }

    public void notifyDownloadResult(int result, String pkg, boolean success) throws RemoteException {
        Parcel data = start();
        data.writeInt(result);
        data.writeString(pkg);
        data.writeInt(success ? 1 : 0);
        call(4, data);
    }

    public void notifyPatchResult(String pkg, boolean success) throws RemoteException {
        Parcel data = start();
        data.writeString(pkg);
        data.writeInt(success ? 1 : 0);
        call(5, data);
    }

    public void notifyInstallResult(String pkg, boolean success) throws RemoteException {
        Parcel data = start();
        data.writeString(pkg);
        data.writeInt(success ? 1 : 0);
        call(6, data);
    }
}
