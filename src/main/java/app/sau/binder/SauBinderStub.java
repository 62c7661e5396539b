/*
 * Dispatches incoming Binder transactions for two service interfaces from one class, and the kind
 * field set by the constructor picks which one. For the update service, each call reads a caller,
 * a target string and sometimes a flag from the parcel, reports an event, runs the caller
 * permission check, registers the caller's stored observer under an observer group, and then posts
 * a numbered message to a handler; check requests go through checkApp or checkDatares. For the
 * work-control service, a name is mapped to a stored download id that drives the download helper,
 * or the request is forwarded as a handler message. Check requests that arrive before appService
 * is set are posted again after 500 ms through CallbackRunnable. requestMap only gains an entry in
 * transaction 13, so later calls from a caller find an observer only if that caller registered
 * first.
 */
package app.sau.binder;

import android.app.Service;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Message;
import android.os.Parcel;
import android.os.RemoteException;

import com.oplus.providers.downloads.DownloadManager;
import com.valberen.sau.aidl.SauBinderUpdateService;
import com.valberen.sau.service.SAUAppService;

import app.datares.DownloadHelper;
import app.opex.common.CommonUtil;
import app.opex.common.Logger;
import app.crypto.util.SauUtils;
import app.sau.binder2.CallbackRunnable;
import app.sau.binder2.ObserverDeathRecipient;
import app.sau.binder2.PermissionCheckTask;
import app.sau.binder2.UpdateAppObserver;

import java.util.HashMap;

/**
 * One stub serves exactly one interface: kind and service never change after construction, and
 * onTransact casts service to the concrete type that kind implies, so the two constructors are
 * what keep the pair consistent.
 */
public final class SauBinderStub extends Binder implements IInterface {
    /**
     * Owner of all state the transactions touch: requestMap, permissionLevels, workHandler and
     * appService when kind is 1; downloadIdStore, downloadHelper, serviceHandler and
     * progressObserver when kind is 0.
     */
    public final Service service;
    // 1 serves ISauUpdateAidlInterface for SauBinderUpdateService, 0 serves IWorkCtrl for SAUAppService
    public final int kind;

    /**
     * attachInterface stores this object under the update interface descriptor, so a
     * queryLocalInterface call with that descriptor in the same process gets this stub back rather
     * than a proxy.
     */
    public SauBinderStub(SauBinderUpdateService service) {
        this.kind = 1;
        this.service = service;
        this.attachInterface(this, "com.valberen.sau.aidl.ISauUpdateAidlInterface");
    }

    /**
     * Same pairing for the work-control descriptor; kind 0 sends every transaction to the default
     * branch of onTransact.
     */
    public SauBinderStub(SAUAppService service) {
        this.kind = 0;
        this.service = service;
        this.attachInterface(this, "com.valberen.sau.service.IWorkCtrl");
    }

    /**
     * Returns true for every handled code after writing the reply, and hands unknown codes to
     * Binder.onTransact. Each case reads fields in exactly the order the client wrote them, so
     * adding, dropping or reordering a read shifts every value after it.
     */
    @Override
    public final boolean onTransact(final int code, final Parcel data, Parcel reply, int flags) throws RemoteException {
        Service target = this.service;
        // Only kind 1 is matched explicitly; any other value falls to the default branch, which
        // casts service to SAUAppService.
        switch (this.kind) {
            case 1:
                // Only codes in the user transaction range 1 to 0xFFFFFF carry the interface
                // token; system codes such as INTERFACE_TRANSACTION skip the check and reach the
                // descriptor reply further down.
                if (code >= 1 && code <= 16777215) {
                    data.enforceInterface("com.valberen.sau.aidl.ISauUpdateAidlInterface");
                }
                // INTERFACE_TRANSACTION bypasses the whole inner switch and is answered with the
                // descriptor string after it.
                if (code != IBinder.INTERFACE_TRANSACTION) {
                    SauBinderUpdateService sauService = (SauBinderUpdateService) target;
                    // Assigned only by transaction 14, where it holds the permission result rather
                    // than anything about checks.
                    boolean shouldRequestCheck;
                    switch (code) {
                        case 1:
                        {
                            // The caller string labels the log and event, is checked for
                            // permission, and keys requestMap, so it must match the string the
                            // client used when it registered its observer.
                            String caller = data.readString();
                            String pkg = data.readString();
                            int flag = data.readInt();
                            Logger.logC("SauBinderUpdateService", caller + " request check: " + pkg + ", flag=" + Integer.toHexString(flag));
                            HashMap<String, String> params = new HashMap<>();
                            params.put("caller", caller);
                            params.put("pkg", pkg);
                            // Flags are logged and reported in hex without a prefix, e.g. 1
                            // becomes "1" and 0x8000000 becomes "8000000".
                            params.put("checkFlag", Integer.toHexString(flag));
                            SauUtils.reportDcsEvent(sauService.context, "sau_binder_app_check", params);
                            // Runs before any observer registration or queued message. Its return
                            // value is not used here.
                            SauBinderUpdateService.checkCallerPermission(sauService, caller);
                            // appService can still be null when this binding is served before the
                            // app service is set, so the check runs at once only when it exists.
                            if (sauService.appService != null) {
                                this.checkApp(flag, caller, pkg);
                            } else {
                                Logger.logC("SauBinderUpdateService", "request check app, SAU App service is null, delay 500 ms");
                                // Deferred path: CallbackRunnable gets this stub, the same
                                // arguments, and 0, while the datares check in transaction 7
                                // passes 1. The work handler runs it after 500 ms.
                                sauService.workHandler.postDelayed(new CallbackRunnable(this, caller, pkg, flag, 0), 500L);
                            }
                            // The same reply is written whether the check ran now, was deferred,
                            // or found no app service, so the reply alone does not tell the client
                            // which path ran.
                            reply.writeNoException();
                            return true;
                        }
                        case 2:
                        {
                            String caller = data.readString();
                            String dataResCode = data.readString();
                            int downloadFlag = data.readInt();
                            Logger.logC("SauBinderUpdateService", caller + " request start download: " + dataResCode + ", flag=" + Integer.toHexString(downloadFlag));
                            HashMap<String, String> params = new HashMap<>();
                            params.put("caller", caller);
                            params.put("pkg", dataResCode);
                            params.put("downFlag", Integer.toHexString(downloadFlag));
                            SauUtils.reportDcsEvent(sauService.context, "sau_binder_app_start_download", params);
                            SauBinderUpdateService.checkCallerPermission(sauService, caller);
                            if (sauService.appService != null) {
                                // Looked up by caller, so it is null for a caller that never
                                // completed transaction 13; that value is still passed to
                                // registerObserver.
                                UpdateAppObserver observer = (UpdateAppObserver) sauService.requestMap.get(caller);
                                SauBinderUpdateService.registerObserver(sauService, observer, dataResCode, "app_download_observer");
                                // The -1 test comes first because -1 has every bit set. For
                                // example, flag 0x8000000 registers both the download and install
                                // observers, flag 0 or -1 registers only the download observer.
                                if (downloadFlag != -1 && (0x8000000 & downloadFlag) != 0) {
                                    SauBinderUpdateService.registerObserver(sauService, observer, dataResCode, "app_install_observer");
                                }
                                // obtainMessage binds the message to serviceHandler, so
                                // sendToTarget queues 14102 there with the resource code in obj
                                // and the raw flag in arg1.
                                Message msg = sauService.appService.serviceHandler.obtainMessage(14102);
                                msg.obj = dataResCode;
                                msg.arg1 = downloadFlag;
                                msg.sendToTarget();
                            }
                            reply.writeNoException();
                            return true;
                        }
                        case 3:
                        {
                            String caller = data.readString();
                            String datares = data.readString();
                            // Pause, resume and cancel share one shape: report, check, register
                            // the caller under the download group, then queue 14103, 14104 or
                            // 14106 with only obj set.
                            Logger.logC("SauBinderUpdateService", caller + " request pause download: " + datares);
                            HashMap<String, String> params = new HashMap<>();
                            params.put("caller", caller);
                            params.put("pkg", datares);
                            SauUtils.reportDcsEvent(sauService.context, "sau_binder_app_paused_download", params);
                            SauBinderUpdateService.checkCallerPermission(sauService, caller);
                            if (sauService.appService != null) {
                                SauBinderUpdateService.registerObserver(sauService, (UpdateAppObserver) sauService.requestMap.get(caller), datares, "app_download_observer");
                                Message msg = sauService.appService.serviceHandler.obtainMessage(14103);
                                msg.obj = datares;
                                msg.sendToTarget();
                            }
                            reply.writeNoException();
                            return true;
                        }
                        case 4:
                        {
                            String caller = data.readString();
                            String datares = data.readString();
                            // Same shape as pause, with message 14104.
                            Logger.logC("SauBinderUpdateService", caller + " request resume download: " + datares);
                            HashMap<String, String> params = new HashMap<>();
                            params.put("caller", caller);
                            params.put("pkg", datares);
                            SauUtils.reportDcsEvent(sauService.context, "sau_binder_app_resume_download", params);
                            SauBinderUpdateService.checkCallerPermission(sauService, caller);
                            if (sauService.appService != null) {
                                SauBinderUpdateService.registerObserver(sauService, (UpdateAppObserver) sauService.requestMap.get(caller), datares, "app_download_observer");
                                Message msg = sauService.appService.serviceHandler.obtainMessage(14104);
                                msg.obj = datares;
                                msg.sendToTarget();
                            }
                            reply.writeNoException();
                            return true;
                        }
                        case 5:
                        {
                            String caller = data.readString();
                            String datares = data.readString();
                            // Same shape as pause, with message 14106; no flag is read, so the
                            // parcel carries just two strings.
                            Logger.logC("SauBinderUpdateService", caller + " request cancel download: " + datares);
                            HashMap<String, String> params = new HashMap<>();
                            params.put("caller", caller);
                            params.put("pkg", datares);
                            SauUtils.reportDcsEvent(sauService.context, "sau_binder_app_cancel_download", params);
                            SauBinderUpdateService.checkCallerPermission(sauService, caller);
                            if (sauService.appService != null) {
                                SauBinderUpdateService.registerObserver(sauService, (UpdateAppObserver) sauService.requestMap.get(caller), datares, "app_download_observer");
                                Message msg = sauService.appService.serviceHandler.obtainMessage(14106);
                                msg.obj = datares;
                                msg.sendToTarget();
                            }
                            reply.writeNoException();
                            return true;
                        }
                        case 6:
                        {
                            String caller = data.readString();
                            String dataResCode = data.readString();
                            int installFlag = data.readInt();
                            // The install flag is logged and forwarded in arg1 but, unlike the
                            // download flag, it is not added to the reported event parameters.
                            Logger.logC("SauBinderUpdateService", caller + " request start install: " + dataResCode + ",flag=" + Integer.toHexString(installFlag));
                            HashMap<String, String> params = new HashMap<>();
                            params.put("caller", caller);
                            params.put("pkg", dataResCode);
                            SauUtils.reportDcsEvent(sauService.context, "sau_binder_app_start_install", params);
                            SauBinderUpdateService.checkCallerPermission(sauService, caller);
                            if (sauService.appService != null) {
                                SauBinderUpdateService.registerObserver(sauService, (UpdateAppObserver) sauService.requestMap.get(caller), dataResCode, "app_install_observer");
                                SAUAppService appService = sauService.appService;
                                // The message goes only when interBinderHandler is non-null, yet
                                // it is queued on serviceHandler. When interBinderHandler is null
                                // the caller still gets a normal reply and nothing is queued.
                                if (appService.interBinderHandler != null) {
                                    Message msg = appService.serviceHandler.obtainMessage(14105);
                                    msg.obj = dataResCode;
                                    msg.arg1 = installFlag;
                                    msg.sendToTarget();
                                }
                            }
                            reply.writeNoException();
                            return true;
                        }
                        // Mirrors transaction 1 for data resources keyed by bus code. The deferral
                        // passes 1 to CallbackRunnable, and checkDatares uses the "&bus_code&"
                        // marker.
                        case 7:
                        {
                            String caller = data.readString();
                            String busCode = data.readString();
                            int dataresFlag = data.readInt();
                            Logger.logC("SauBinderUpdateService", caller + " request check datares: " + busCode + ",flag=" + Integer.toHexString(dataresFlag));
                            HashMap<String, String> params = new HashMap<>();
                            params.put("caller", caller);
                            params.put("buscode", busCode);
                            params.put("checkFlag", Integer.toHexString(dataresFlag));
                            SauUtils.reportDcsEvent(sauService.context, "sau_binder_datares_check", params);
                            SauBinderUpdateService.checkCallerPermission(sauService, caller);
                            if (sauService.appService != null) {
                                this.checkDatares(dataresFlag, caller, busCode);
                            } else {
                                Logger.logC("SauBinderUpdateService", "request check datares, SAU App service is null, delay 500 ms");
                                // Same 500 ms deferral as the app check, with the data-resource
                                // selector 1.
                                sauService.workHandler.postDelayed(new CallbackRunnable(this, caller, busCode, dataresFlag, 1), 500L);
                            }
                            reply.writeNoException();
                            return true;
                        }
                        case 8:
                        {
                            String caller = data.readString();
                            String busCode = data.readString();
                            int downloadFlag = data.readInt();
                            Logger.logC("SauBinderUpdateService", caller + " request start datares download: " + busCode + ", flag=" + Integer.toHexString(downloadFlag));
                            HashMap<String, String> params = new HashMap<>();
                            params.put("caller", caller);
                            params.put("buscode", busCode);
                            params.put("downFlag", Integer.toHexString(downloadFlag));
                            SauUtils.reportDcsEvent(sauService.context, "sau_binder_datares_start_download", params);
                            SauBinderUpdateService.checkCallerPermission(sauService, caller);
                            if (sauService.appService != null) {
                                UpdateAppObserver observer = (UpdateAppObserver) sauService.requestMap.get(caller);
                                SauBinderUpdateService.registerObserver(sauService, observer, busCode, "datares_download_observer");
                                // Same flag rule as the app download: 0x8000000 set and the flag
                                // not -1 adds the datares install group.
                                if (downloadFlag != -1 && (0x8000000 & downloadFlag) != 0) {
                                    SauBinderUpdateService.registerObserver(sauService, observer, busCode, "datares_install_observer");
                                }
                                // Queued on serviceHandler with the bus code in obj and the raw
                                // flag in arg1.
                                Message msg = sauService.appService.serviceHandler.obtainMessage(14302);
                                msg.obj = busCode;
                                msg.arg1 = downloadFlag;
                                msg.sendToTarget();
                            }
                            reply.writeNoException();
                            return true;
                        }
                        case 9:
                        {
                            String caller = data.readString();
                            String busCode = data.readString();
                            // Pause, resume and cancel for data resources use the datares download
                            // group and messages 14303, 14304 and 14306.
                            Logger.logC("SauBinderUpdateService", caller + " request pause datares download: " + busCode);
                            HashMap<String, String> params = new HashMap<>();
                            params.put("caller", caller);
                            params.put("buscode", busCode);
                            SauUtils.reportDcsEvent(sauService.context, "sau_binder_datares_paused_download", params);
                            SauBinderUpdateService.checkCallerPermission(sauService, caller);
                            if (sauService.appService != null) {
                                SauBinderUpdateService.registerObserver(sauService, (UpdateAppObserver) sauService.requestMap.get(caller), busCode, "datares_download_observer");
                                Message msg = sauService.appService.serviceHandler.obtainMessage(14303);
                                msg.obj = busCode;
                                msg.sendToTarget();
                            }
                            reply.writeNoException();
                            return true;
                        }
                        case 10:
                        {
                            String caller = data.readString();
                            String busCode = data.readString();
                            Logger.logC("SauBinderUpdateService", caller + " request resume datares download: " + busCode);
                            HashMap<String, String> params = new HashMap<>();
                            params.put("caller", caller);
                            params.put("buscode", busCode);
                            SauUtils.reportDcsEvent(sauService.context, "sau_binder_datares_resume_download", params);
                            SauBinderUpdateService.checkCallerPermission(sauService, caller);
                            if (sauService.appService != null) {
                                SauBinderUpdateService.registerObserver(sauService, (UpdateAppObserver) sauService.requestMap.get(caller), busCode, "datares_download_observer");
                                Message msg = sauService.appService.serviceHandler.obtainMessage(14304);
                                msg.obj = busCode;
                                msg.sendToTarget();
                            }
                            reply.writeNoException();
                            return true;
                        }
                        case 11:
                        {
                            String caller = data.readString();
                            String busCode = data.readString();
                            Logger.logC("SauBinderUpdateService", caller + " request cancel datares download: " + busCode);
                            HashMap<String, String> params = new HashMap<>();
                            params.put("caller", caller);
                            params.put("buscode", busCode);
                            SauUtils.reportDcsEvent(sauService.context, "sau_binder_datares_cancel_download", params);
                            SauBinderUpdateService.checkCallerPermission(sauService, caller);
                            if (sauService.appService != null) {
                                SauBinderUpdateService.registerObserver(sauService, (UpdateAppObserver) sauService.requestMap.get(caller), busCode, "datares_download_observer");
                                Message msg = sauService.appService.serviceHandler.obtainMessage(14306);
                                msg.obj = busCode;
                                msg.sendToTarget();
                            }
                            reply.writeNoException();
                            return true;
                        }
                        case 12:
                        {
                            String caller = data.readString();
                            String busCode = data.readString();
                            int installFlag = data.readInt();
                            // Like transaction 6, the flag goes into arg1 only, and the message is
                            // sent only when interBinderHandler is non-null.
                            Logger.logC("SauBinderUpdateService", caller + " request start datares install: " + busCode + ",flag=" + Integer.toHexString(installFlag));
                            HashMap<String, String> params = new HashMap<>();
                            params.put("caller", caller);
                            params.put("buscode", busCode);
                            SauUtils.reportDcsEvent(sauService.context, "sau_binder_datares_start_install", params);
                            SauBinderUpdateService.checkCallerPermission(sauService, caller);
                            if (sauService.appService != null) {
                                SauBinderUpdateService.registerObserver(sauService, (UpdateAppObserver) sauService.requestMap.get(caller), busCode, "datares_install_observer");
                                SAUAppService appService = sauService.appService;
                                if (appService.interBinderHandler != null) {
                                    Message msg = appService.serviceHandler.obtainMessage(14305);
                                    msg.obj = busCode;
                                    msg.arg1 = installFlag;
                                    msg.sendToTarget();
                                }
                            }
                            reply.writeNoException();
                            return true;
                        }
                        case 13:
                        {
                            String caller = data.readString();
                            // A null binder leaves observer null; no null check follows before
                            // observer.remote is used below.
                            IBinder observerBinder = data.readStrongBinder();
                            UpdateAppObserver observer;
                            if (observerBinder == null) {
                                observer = null;
                            } else {
                                // Within the same process the local UpdateAppObserver comes back
                                // and is used as is; from another process a new UpdateAppObserver
                                // wraps the remote binder.
                                IInterface localObserver = observerBinder.queryLocalInterface("com.valberen.sau.aidl.IUpdateAppObserver");
                                if (localObserver instanceof UpdateAppObserver) {
                                    observer = (UpdateAppObserver) localObserver;
                                } else {
                                    observer = new UpdateAppObserver();
                                    observer.remote = observerBinder;
                                }
                            }
                            Logger.logC("SauBinderUpdateService", "register observer " + observer + " for " + caller);
                            // Read inside the transaction, since it reports the remote caller's
                            // uid only while this call is being dispatched.
                            int callerUid = Binder.getCallingUid();
                            // Registration happens only when grantSauPermission accepts the caller
                            // string together with the real uid; otherwise the failure is only
                            // logged and the reply is still normal.
                            if (SauBinderUpdateService.grantSauPermission(sauService.context, sauService.permissionLevels, caller, callerUid)) {
                                // Death notification is linked before the map insert, and
                                // ObserverDeathRecipient keeps this stub and the caller. A second
                                // registration by the same caller replaces the map entry, and the
                                // old link is left in place.
                                observer.remote.linkToDeath(new ObserverDeathRecipient(this, caller), 0);
                                sauService.requestMap.put(caller, observer);
                            } else {
                                Logger.logC("SauBinderUpdateService", caller + " register observer failed, please check permission");
                            }
                            reply.writeNoException();
                            return true;
                        }
                        case 14:
                        {
                            String caller = data.readString();
                            IBinder observerBinder = data.readStrongBinder();
                            if (observerBinder != null) {
                                observerBinder.queryLocalInterface("com.valberen.sau.aidl.IUpdateAppObserver");
                            }
                            int callerUid = Binder.getCallingUid();
                            // Uses the same permission test as registration, so a caller that
                            // could not register cannot unregister either.
                            shouldRequestCheck = SauBinderUpdateService.grantSauPermission(sauService.context, sauService.permissionLevels, caller, callerUid);
                            if (shouldRequestCheck) {
                                // Both the observer and the cached permission level for the caller
                                // are dropped. When the last caller leaves, the observer groups
                                // are cleared and rebuilt through initObserverGroups.
                                sauService.requestMap.remove(caller);
                                sauService.permissionLevels.remove(caller);
                                if (sauService.requestMap.isEmpty()) {
                                    sauService.observerGroups.clear();
                                    sauService.initObserverGroups();
                                }
                            } else {
                                Logger.logC("SauBinderUpdateService", caller + " unregister observer failed, please check permission");
                            }
                            reply.writeNoException();
                            return true;
                        }
                        case 15:
                        {
                            String caller = data.readString();
                            // The second string is read only to move past it, so readInt picks up
                            // the permission id.
                            data.readString();
                            int permissionId = data.readInt();
                            int callerUid = Binder.getCallingUid();
                            // The uid is captured now because PermissionCheckTask runs later on
                            // workHandler, outside this transaction, where getCallingUid would no
                            // longer report the client.
                            sauService.workHandler.post(new PermissionCheckTask(this, permissionId, caller, callerUid));
                            reply.writeNoException();
                            return true;
                        }
                        default:
                            return super.onTransact(code, data, reply, flags);
                    }
                }
                // Reached only for INTERFACE_TRANSACTION; Binder.onTransact is not called for it.
                reply.writeString("com.valberen.sau.aidl.ISauUpdateAidlInterface");
                return true;
            default:
                // Work-control branch: same token rule as above, against the IWorkCtrl descriptor.
                if (code >= 1 && code <= 16777215) {
                    data.enforceInterface("com.valberen.sau.service.IWorkCtrl");
                }
                if (code == IBinder.INTERFACE_TRANSACTION) {
                    reply.writeString("com.valberen.sau.service.IWorkCtrl");
                    return true;
                } else {
                    // Every case below reads the name first, which keys both downloadIdStore and
                    // the handler messages.
                    SAUAppService appService = (SAUAppService) target;
                    switch (code) {
                        case 3:
                        {
                            String name = data.readString();
                            Logger.logInfoC("SAUAppService", "[WorkCtrlStub] pauseDownload " + name);
                            // Missing names give -1. The id > 0 test skips both that default and
                            // 0, so a pause for an unknown name does nothing and still replies
                            // normally.
                            long id = appService.downloadIdStore.getLong(name, -1L);
                            if (id > 0) {
                                appService.downloadHelper.pauseDownload2(id);
                            }
                            reply.writeNoException();
                            return true;
                        }
                        case 4:
                        {
                            String name = data.readString();
                            // Booleans travel as ints; any non-zero value means true.
                            boolean resumeFlag = data.readInt() != 0;
                            Logger.logInfoC("SAUAppService", "[WorkCtrlStub] resumeDownload " + name);
                            long id = appService.downloadIdStore.getLong(name, -1L);
                            if (id > 0) {
                                appService.downloadHelper.resumeDownload2(id, resumeFlag);
                            }
                            reply.writeNoException();
                            return true;
                        }
                        case 5:
                        {
                            String name = data.readString();
                            // Restart calls restartDownload on the helper's downloadManager, cast
                            // to DownloadManager, rather than going through a DownloadHelper
                            // method.
                            long id = appService.downloadIdStore.getLong(name, -1L);
                            if (id > 0) {
                                DownloadHelper helper = appService.downloadHelper;
                                Logger.logInfoC("DownloadHelper", "restartDownload " + id);
                                ((DownloadManager) helper.downloadManager).restartDownload(id);
                            }
                            reply.writeNoException();
                            return true;
                        }
                        case 6:
                        {
                            String name = data.readString();
                            long id = appService.downloadIdStore.getLong(name, -1L);
                            if (id > 0) {
                                appService.downloadHelper.cancelDownload(id);
                            }
                            // The stored id is reset to -1 even when no download was found.
                            // Afterwards pause, resume, restart and cancel all see no id for this
                            // name until a new one is stored.
                            appService.downloadIdStore.putLong(name, -1L);
                            reply.writeNoException();
                            return true;
                        }
                        case 7:
                        {
                            String name = data.readString();
                            // The second string is read only to keep the parcel aligned; the
                            // message uses only the name.
                            data.readString();
                            // sendMessage on serviceHandler queues 7002 with the name in obj and
                            // arg1 fixed at 1.
                            Message msg = appService.serviceHandler.obtainMessage(7002);
                            msg.obj = name;
                            msg.arg1 = 1;
                            appService.serviceHandler.sendMessage(msg);
                            reply.writeNoException();
                            return true;
                        }
                        case 8:
                        {
                            data.readString();
                            // The string is read only to consume it; clearing progressObserver is
                            // the whole effect.
                            appService.progressObserver = null;
                            reply.writeNoException();
                            return true;
                        }
                        case 9: {
                            data.readString();
                            // Same local-versus-remote wrapping as transaction 13, with the
                            // progress observer descriptor and OpexStatusReporter.
                            IBinder observerBinder = data.readStrongBinder();
                            OpexStatusReporter observer;
                            if (observerBinder == null) {
                                observer = null;
                            } else {
                                IInterface localObserver = observerBinder.queryLocalInterface("com.valberen.sau.service.IProgressObserver");
                                if (localObserver instanceof OpexStatusReporter) {
                                    observer = (OpexStatusReporter) localObserver;
                                } else {
                                    observer = new OpexStatusReporter();
                                    observer.remote = observerBinder;
                                }
                            }
                            // Replaces any previous observer; a null binder clears it, the same as
                            // transaction 8.
                            appService.progressObserver = observer;
                            reply.writeNoException();
                            return true;
                        }
                        // Case order does not matter in the switch; code 2 queues 7001 after codes
                        // 3 to 9.
                        case 2: {
                            String name = data.readString();
                            boolean isUpgrade = data.readInt() != 0;
                            boolean fileDeleted = data.readInt() != 0;
                            Message msg = appService.serviceHandler.obtainMessage(7001);
                            msg.obj = name;
                            msg.arg1 = 1;
                            // arg1 is fixed at 1 and arg2 carries isUpgrade as 1 or 0, while
                            // fileDeleted cannot fit in the two int slots and goes in the data
                            // Bundle.
                            msg.arg2 = isUpgrade ? 1 : 0;
                            Bundle args = new Bundle();
                            args.putBoolean("fileDeleted", fileDeleted);
                            msg.setData(args);
                            appService.serviceHandler.sendMessage(msg);
                            reply.writeNoException();
                            return true;
                        }
                        case 1:
                        {
                            // Answers with no exception followed by a constant 0, which the client
                            // reads after checking for an exception.
                            reply.writeNoException();
                            reply.writeInt(0);
                            return true;
                        }
                        default:
                            return super.onTransact(code, data, reply, flags);
                    }
                }
        }
    }

    /**
     * Registers the caller's observer under the app check group and picks one of three outcomes. A
     * network check goes to appService with 14101 and records a timestamp. A local reply goes to
     * workHandler with 14001. A missing app service sends 14001 with arg1 set to -32764. For
     * example, checkFlag 1 with a non-zero network type and shouldRequestCheck true takes the
     * network path. checkFlag 0 or 0x8000001 always takes the local reply, since the test is
     * equality with 1, not a bit test.
     */
    public void checkApp(int checkFlag, String caller, String pkg) {
        SauBinderUpdateService sauService = (SauBinderUpdateService) this.service;
        SauBinderUpdateService.registerObserver(sauService, (UpdateAppObserver) sauService.requestMap.get(caller), pkg, "app_check_observer");
        if (sauService.appService != null) {
            long currentTimestamp = System.currentTimeMillis();
            // The tests short-circuit, so shouldRequestCheck is consulted only when the flag is
            // exactly 1 and the network type is non-zero, and it receives the same timestamp that
            // is stored below.
            if (checkFlag == 1 && CommonUtil.getNetworkType(sauService.context) != 0 && CommonUtil.shouldRequestCheck(sauService.context, caller, pkg, currentTimestamp, "&package_name&")) {
                // The timestamp is stored under a key built from the caller, the "&package_name&"
                // marker and the package, the same marker passed to shouldRequestCheck, so the
                // next call for this pair sees this time.
                sauService.dbHelper.putLong(androidx.activity.result.TextOutlines.concat(caller, "&package_name&", pkg), currentTimestamp);
                Message msg = sauService.appService.serviceHandler.obtainMessage(14101);
                msg.obj = pkg;
                msg.sendToTarget();
            } else {
                // obtainMessage leaves arg1 at 0 here, which is what separates this reply from the
                // -32764 one below.
                Message msg = sauService.workHandler.obtainMessage(14001);
                msg.obj = pkg;
                msg.sendToTarget();
            }
        } else {
            Logger.logC("SauBinderUpdateService", "request check app, SAU App service is null, callback timeout");
            Message msg = sauService.workHandler.obtainMessage(14001);
            msg.obj = pkg;
            // The only difference from the normal local reply is arg1 = -32764; obj still carries
            // the package.
            msg.arg1 = -32764;
            msg.sendToTarget();
        }
    }

    /**
     * Same three-way choice as checkApp, for data resources. It uses the datares check group, the
     * "&bus_code&" key marker, 14301 for the network check, and 14201 for the local reply, with
     * arg1 at 0 normally or -32764 when appService is null.
     */
    public void checkDatares(int dataresFlag, String caller, String busCode) {
        SauBinderUpdateService sauService = (SauBinderUpdateService) this.service;
        SauBinderUpdateService.registerObserver(sauService, (UpdateAppObserver) sauService.requestMap.get(caller), busCode, "datares_check_observer");
        if (sauService.appService != null) {
            long currentTimestamp = System.currentTimeMillis();
            // Same short-circuit order: flag equal to 1, non-zero network type, then
            // shouldRequestCheck with the timestamp that is stored next.
            if (dataresFlag == 1 && CommonUtil.getNetworkType(sauService.context) != 0 && CommonUtil.shouldRequestCheck(sauService.context, caller, busCode, currentTimestamp, "&bus_code&")) {
                // The stored key pairs the caller and bus code around "&bus_code&", so app and
                // data-resource timestamps for the same caller and string do not collide.
                sauService.dbHelper.putLong(androidx.activity.result.TextOutlines.concat(caller, "&bus_code&", busCode), currentTimestamp);
                Message msg = sauService.appService.serviceHandler.obtainMessage(14301);
                msg.obj = busCode;
                msg.sendToTarget();
            } else {
                Message msg = sauService.workHandler.obtainMessage(14201);
                msg.obj = busCode;
                msg.sendToTarget();
            }
        } else {
            Logger.logC("SauBinderUpdateService", "request check datares, SAU App service is null, callback timeout");
            Message msg = sauService.workHandler.obtainMessage(14201);
            msg.obj = busCode;
            msg.arg1 = -32764;
            msg.sendToTarget();
        }
    }

    /**
     * Returns this stub for both kinds, so both interfaces hand out the same Binder object that
     * onTransact runs on.
     */
    @Override
    public final IBinder asBinder() {
        switch (this.kind) {
            default:
                return this;
        }
    }
}
