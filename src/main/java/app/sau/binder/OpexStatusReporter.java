/*
 * Sends status callbacks to a remote observer: each method opens a parcel through start, writes
 * its arguments in the order the receiving side reads them, and hands the parcel to call with its
 * transaction code. call recycles the parcel, so it must not be touched afterwards.
 */
package app.sau.binder;

import android.os.Parcel;
import android.os.RemoteException;

import app.sau.binder2.BinderProxy;

/**
 * Client-side proxy of com.valberen.sau.service.IProgressObserver, set on SAUAppService through
 * IWorkCtrl code 9. SAUAppService calls codes 2 (paused: pkg, reason) and 3 (pending: pkg) by
 * hand; the others are numbered around them: 1 progress, 4 download result, 5 patch result,
 * 6 install result.
 */
public class OpexStatusReporter extends BinderProxy {

    public OpexStatusReporter() {
        super("com.valberen.sau.service.IProgressObserver");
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
        // Booleans go as an int, 1 for true and 0 for false, so the receiver must read an int at
        // this position.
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
