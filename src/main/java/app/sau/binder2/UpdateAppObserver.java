/*
 * Forwards update events to a registered client: each of the nine methods writes its arguments
 * after the interface token and sends them as one blocking transaction with its own code. Package
 * events and data-resource events keyed by busCode form parallel groups: update info, check
 * result, download progress and install result. A receiver must read the fields in exactly the
 * written order, so reordering any write changes what the client decodes.
 */
package app.sau.binder2;

import android.os.Parcel;
import android.os.RemoteException;

import com.valberen.sau.aidl.AppUpdateInfo;
import com.valberen.sau.aidl.DataresUpdateInfo;

/**
 * Client-side proxy of com.valberen.sau.aidl.IUpdateAppObserver (the callback a binder client
 * registers with SauBinderUpdateService). Transaction codes follow the order the code first
 * calls the methods in: 1 onAppUpdateInfo ... 9 onPermissionChecked.
 */
public class UpdateAppObserver extends BinderProxy {

    public UpdateAppObserver() {
        super("com.valberen.sau.aidl.IUpdateAppObserver");
    }

    public void onAppUpdateInfo(String pkg, AppUpdateInfo info) throws RemoteException {
        Parcel data = start();
        data.writeString(pkg);
        // A nullable Parcelable is preceded by a presence marker: 1 followed by its fields, or 0
        // alone, so the receiver knows whether to unparcel one.
        if (info != null) {
            data.writeInt(1);
            info.writeToParcel(data, 0);
        } else {
            data.writeInt(0);
        }
        call(1, data);
    }

    public void onCheckResult(int result, String pkg) throws RemoteException {
        Parcel data = start();
        data.writeInt(result);
        data.writeString(pkg);
        call(2, data);
    }

    public void onDownloadProgress(String pkg, long currentSize, long totalSize, long speed, int status) throws RemoteException {
        Parcel data = start();
        data.writeString(pkg);
        // Sizes and speed go as 64-bit longs, so byte counts above 2 GiB keep their value.
        data.writeLong(currentSize);
        data.writeLong(totalSize);
        data.writeLong(speed);
        data.writeInt(status);
        call(3, data);
    }

    public void onInstallResult(int result, String pkg) throws RemoteException {
        Parcel data = start();
        data.writeInt(result);
        data.writeString(pkg);
        call(4, data);
    }

    public void onDataresCheckResult(int result, String busCode) throws RemoteException {
        Parcel data = start();
        data.writeInt(result);
        data.writeString(busCode);
        call(5, data);
    }

    public void onDataresUpdateInfo(String busCode, DataresUpdateInfo info) throws RemoteException {
        Parcel data = start();
        data.writeString(busCode);
        // Same presence marker as in onAppUpdateInfo; a null info sends only the 0.
        if (info != null) {
            data.writeInt(1);
            info.writeToParcel(data, 0);
        } else {
            data.writeInt(0);
        }
        call(6, data);
    }

    public void onDataresDownloadProgress(String busCode, long currentSize, long totalSize, long speed, int status) throws RemoteException {
        Parcel data = start();
        data.writeString(busCode);
        data.writeLong(currentSize);
        data.writeLong(totalSize);
        data.writeLong(speed);
        data.writeInt(status);
        call(7, data);
    }

    public void onDataresInstallResult(int result, String busCode) throws RemoteException {
        Parcel data = start();
        data.writeInt(result);
        data.writeString(busCode);
        call(8, data);
    }

    /**
     * granted is sent as a plain int, unlike the 1/0 booleans that OpexStatusReporter writes.
     */
    public void onPermissionChecked(int granted, String pkg, String flags) throws RemoteException {
        Parcel data = start();
        data.writeInt(granted);
        data.writeString(pkg);
        data.writeString(flags);
        call(9, data);
    }
}
