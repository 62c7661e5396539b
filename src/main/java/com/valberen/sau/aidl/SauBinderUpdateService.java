/*
 * Bound service that hands clients a binder stub and keeps the state that stub works against:
 * per-package permission levels, a request map and six named observer groups. onCreate starts a
 * background handler thread, builds the observer groups and binds to SAUAppService. onDestroy
 * stops that thread and unbinds once. Static helpers take the service as an argument. They check
 * that a caller's claimed package belongs to its Binder uid and has a recorded level, and they
 * add, look up or remove observers keyed by string inside a named group.
 */
package com.valberen.sau.aidl;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.valberen.sau.service.SAUAppService;

import app.opex.common.ConfigReader;
import app.opex.common.Logger;
import app.sau.binder.SauBinderStub;
import app.sau.binder2.UpdateAppObserver;
import connection.AppQueryInfo;
import sau.worker.SauMessageHandler;

import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class SauBinderUpdateService extends Service {
    private static final String TAG = "SauBinderUpdateService";
    /**
     * Maps package name to an Integer level, and checkCallerPermission rejects a package with no
     * entry here.
     */
    public final ConcurrentHashMap permissionLevels = new ConcurrentHashMap();
    public SauBinderStub binder;
    public Context context;
    public ConfigReader dbHelper;
    public SauMessageHandler workHandler;
    public SAUAppService appService;
    public Boolean isUnbound;
    public final ConcurrentHashMap requestMap = new ConcurrentHashMap();
    /**
     * Maps an observer type name to an ArrayMap from key string to a list of observers; each
     * ArrayMap is guarded by synchronizing on itself, since ArrayMap is not thread-safe.
     */
    public ConcurrentHashMap observerGroups = new ConcurrentHashMap();
    public final ArrayMap uidLevelMap = new ArrayMap();
    /**
     * Serves as the connection for both bindService in onCreate and unbindService in onDestroy.
     */
    public final AppQueryInfo serviceConnection = new AppQueryInfo(1, this);

    /**
     * Grants level 6 only when str is one of the packages sharing uid i and that package holds the
     * SAU permission. Returns false on a null package or context, a uid with no packages, a
     * package not under that uid, or a denied permission; an existing level is overwritten.
     */
    public static boolean grantSauPermission(Context context, ConcurrentHashMap concurrentHashMap, String str, int i) {
        String[] packagesForUid;
        if (str != null && context != null && (packagesForUid = context.getPackageManager().getPackagesForUid(i)) != null) {
            boolean inited = false;
            for (String str2 : packagesForUid) {
                if (str.equals(str2)) {
                    inited = true;
                }
            }
            if (!inited) {
                return false;
            }
            int checkSauPermission = context.getPackageManager().checkPermission("com.oplus.permission.safe.SAU", str);
            if (checkSauPermission == PackageManager.PERMISSION_GRANTED) {
                // holders of the SAU permission get level 6
                concurrentHashMap.put(str, 6);
                return true;
            }
            return false;
        }
        return false;
    }


    /**
     * Calling this again replaces every group with an empty map, dropping all registered
     * observers.
     */
    public void initObserverGroups() {
        if (observerGroups == null) {
            observerGroups = new ConcurrentHashMap();
        }
        observerGroups.put("app_check_observer", new ArrayMap());
        observerGroups.put("app_download_observer", new ArrayMap());
        observerGroups.put("app_install_observer", new ArrayMap());
        observerGroups.put("datares_check_observer", new ArrayMap());
        observerGroups.put("datares_download_observer", new ArrayMap());
        observerGroups.put("datares_install_observer", new ArrayMap());

    }




    /**
     * The stub is created on the first bind and reused for later binds.
     */
    public IBinder onBind(Intent intent) {
        if (this.binder == null) {
            this.binder = new SauBinderStub(this);
        }
        Logger.logC(TAG, "bind in sau");
        return this.binder;
    }

    public void onCreate() {
        super.onCreate();
        this.context = getApplicationContext();
        HandlerThread thread = new HandlerThread("sau binder handler");

        thread.start();
        // Work posted to this handler runs on the dedicated thread until onDestroy quits its
        // looper.
        this.workHandler = new SauMessageHandler(this, thread.getLooper(), 1);
        initObserverGroups();

        Intent intent = new Intent("com.opluos.sau.BINDER_UPDATE");
        intent.setClass(this, SAUAppService.class);
        bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        PreferenceManager.getDefaultSharedPreferences(this.context);
        this.dbHelper = new ConfigReader(this.context, 16);
        this.isUnbound = false;
        Logger.logC(TAG, "update service tid:" + Thread.currentThread().getId());
    }

    public void onDestroy() {
        super.onDestroy();
        // Queued messages are dropped before the looper quits, so no pending work runs after
        // destruction.
        this.workHandler.removeCallbacksAndMessages(null);
        this.workHandler.getLooper().quit();
        if (this.appService != null) {
            this.appService.interBinderHandler = null;
        }
        // The flag keeps unbindService from running twice for the same connection, which Android
        // rejects with an exception.
        if (!this.isUnbound.booleanValue()) {
            unbindService(this.serviceConnection);
            this.isUnbound = true;
        }
    }

    public int onStartCommand(Intent intent, int i, int i2) {
        // If the process is killed, the system does not restart this service just to redeliver a
        // start.
        return Service.START_NOT_STICKY;
    }

    public static Context getContext(SauBinderUpdateService sauBinderUpdateService) {
        return sauBinderUpdateService.context;
    }
    public static ConcurrentHashMap getPermissionLevels(SauBinderUpdateService sauBinderUpdateService) {
        return sauBinderUpdateService.permissionLevels;
    }
    public static ConcurrentHashMap getRequestMap(SauBinderUpdateService sauBinderUpdateService) {
        return sauBinderUpdateService.requestMap;
    }
    /**
     * Adds the observer under key str in group str2. A null observer or an unknown group is logged
     * and ignored, and an observer already in that key's list is not added twice. A new key gets a
     * CopyOnWriteArrayList, so code iterating a list from getObservers is not disturbed by later
     * adds.
     */
    public static void registerObserver(SauBinderUpdateService sauBinderUpdateService, UpdateAppObserver updateAppObserver, String str, String str2) {
        if (updateAppObserver == null) {
            Logger.logWarnC(TAG, "observer is null");
            return;
        }
        Map map = (Map) sauBinderUpdateService.observerGroups.get(str2);
        if (map == null) {
            Logger.logWarnC(TAG, "unknown type " + str2);
            return;
        }
        synchronized (map) {
            List list = (List) map.get(str);
            if (list != null) {
                if (!list.contains(updateAppObserver)) {
                    list.add(updateAppObserver);
                }
            } else {
                CopyOnWriteArrayList copyOnWriteArrayList = new CopyOnWriteArrayList();
                copyOnWriteArrayList.add(updateAppObserver);
                map.put(str, copyOnWriteArrayList);
            }
        }
    }
    /**
     * Throws RemoteException unless str is a package of the current Binder caller's uid and has a
     * level of at least -1. For example, level 6 from grantSauPermission passes, while a
     * never-granted package has null and fails. Must run on the thread handling the Binder call,
     * since getCallingUid reads that call's caller.
     */
    public static void checkCallerPermission(SauBinderUpdateService sauBinderUpdateService, String str) throws RemoteException {
        int callingUid = Binder.getCallingUid();
        String[] packagesForUid = sauBinderUpdateService.getPackageManager().getPackagesForUid(callingUid);
        boolean inited = false;
        if (packagesForUid != null) {
            for (String str2 : packagesForUid) {
                if (str.equals(str2)) {
                    inited = true;
                }
            }
        }
        if (!inited) {
            String str3 = str + " is not real callPackageName , has no permission to request service!";
            Logger.logWarnC(TAG, str3);
            throw new RemoteException(str3);
        }

        Integer num = (Integer) sauBinderUpdateService.permissionLevels.get(str);
        if (num == null || num.intValue() < -1) {
            String str4 = "uid:" + callingUid + ", pkg:" + str + " has no permission to request service!--level=" + num + ", requireLevel=-1";
            Logger.logWarnC(TAG, str4);
            throw new RemoteException(str4);
        }
    }

    /**
     * Returns the stored list itself, not a copy, or null when the group is unknown or nothing is
     * registered under key str.
     */
    public static List getObservers(SauBinderUpdateService sauBinderUpdateService, String str, String str2) {
        Map map = (Map) sauBinderUpdateService.observerGroups.get(str2);
        if (map == null) {
            return null;
        }
        synchronized (map) {
            return (List) map.get(str);
        }
    }

    /**
     * Removes the whole list for key str, so every observer under that key goes at once; empty or
     * null arguments and unknown groups do nothing.
     */
    public static void unregisterObserver(SauBinderUpdateService sauBinderUpdateService, String str, String str2) {
        Map map;
        if (!TextUtils.isEmpty(str) && !TextUtils.isEmpty(str2) && (map = (Map) sauBinderUpdateService.observerGroups.get(str2)) != null) {
            synchronized (map) {
                try {
                    map.remove(str);
                } catch (ConcurrentModificationException e) {
                    Logger.logErrorC(TAG, e.getMessage());
                }
            }
        }
    }
}
