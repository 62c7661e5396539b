/*
 * Runs a bound service that takes filter, install and abandon requests for staged APK and APEX
 * packages, accepts them only from one platform-signed package, and reports results to that
 * caller's observer. A binder call is checked first. Its observer is then stored under the method
 * name, and its bundle is posted as a message to a single handler thread, so requests run one at a
 * time in arrival order. The handler thread passes the work to the APK or APEX handler objects,
 * which answer through feedbackExeResult. An install-result intent reaches the same handlers
 * through onStartCommand. CommonUtil.sotaPaused and sotaRunning are set when a request starts and
 * cleared when its final result is delivered.
 */
package com.oplus.ota.shelf;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.ArrayMap;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.oplus.ota.shelf.ShelfConstants.CALL_RESULT;
import com.oplus.ota.shelf.ShelfConstants.SOTAType;
import com.oplus.ota.shelf.ShelfConstants.ShelfMethodName;

import app.opex.common.CommonUtil;
import app.opex.common.Logger;

public class SauShelfService extends Service {
    private static final String TAG = "SauShelfService";

    /**
     * Guards writes of CommonUtil.sotaRunning. The flag is set under this lock when an APEX
     * install request starts on the handler thread and cleared under it when that request's final
     * result is delivered. It is public, so code outside this class can take the same lock.
     */
    public static final Object RUNNING_SOTA_LOCK = new Object();

    /**
     * Protects the last-time timestamp used for INSTALL_STAGE_APEX_LIST spam detection.
     */
    private static final Object LAST_INSTALL_APEX_LIST_TIME_LOCK = new Object();

    /** Minimum interval in milliseconds between consecutive INSTALL_STAGE_APEX_LIST calls. */
    private static final long INSTALL_APEX_LIST_INTERVAL_MS = 2000;

    /**
     * Timestamp of the last successful (non-rejected) INSTALL_STAGE_APEX_LIST call.
     * Updated after the interval check passes,
     * so a rejected (too-frequent) call does not reset the timer.
     */
    private static long sLastInstallApexListTime = 0;

    // APK install
    public static final int MSG_SOTA_APP_FILTER=1;
    public static final int MSG_INSTALL_STAGE_APP_LIST=2;
    public static final int MSG_START_ONE_SHELF_INSTALL=3;
    public static final int MSG_PROCESS_INSTALL_RESULT=4;
    public static final int MSG_FINISH_ONE_SHELF_INSTALL=5;
    public static final int MSG_INSTALL_TIME_OUT=6;
    public static final int MSG_ABANDON_STAGE_APP=7;
    public static final int MSG_FINISH_ONE_ABANDON_STAGE_APP=8;

    // APEX install
    public static final int MSG_INSTALL_STAGE_APEX_LIST=21;
    /**
     * APEX codes start at 21, apart from the APK codes 1 to 8, so one handleMessage switch
     * dispatches both families without two codes colliding.
     */
    public static final int MSG_FINISH_ONE_APEX_INSTALL=22;
    public static final int MSG_ABANDON_STAGE_APEX=23;
    public static final int MSG_INSTALL_APEX_TIME_OUT=24;

    /**
     * Action of the intent whose extras carry an install result; onStartCommand routes it to the
     * APK or APEX handler by its EXTRA_SOTA_TYPE extra.
     */
    public static final String ACTION_SERVICE_SOTA_INSTALL_RESULT = "com.valberen.sau.SOTA_INSTALL_RESULT";
    /**
     * Compared by exact string equality with the name getNameForUid returns for the calling UID,
     * and it counts only when that package is also platform-signed.
     */
    private static final String ALLOW_CALL_PKG = "com.oplus.ota";

    // 用来存储外部的观察对象
    private Map mCallObserverMap;
    // 处理shelf的服务端逻辑
    private ApkShelfHandler mApkHandler;
    /**
     * Both handlers are built in onCreate with this service and the shared ShelfBinderHandler, and
     * feedbackExeResult clears each one's group map or abandon list on its own.
     */
    private ApexShelfHandler mApexHandler;
    // shelf apk安装的callbacks
    private ShelfBinderHandler mShelfBinderHandler;
    /**
     * One instance serves every client. Its calls run on binder threads and only post messages, so
     * they return before the requested work is done.
     */
    private ShelfCtrlBinder mShelfCtrl;
    /**
     * Cached thread pool created in onCreate, handed out by getExecutor and shut down in
     * onDestroy.
     */
    private ExecutorService mExecutor;
    /**
     * Set to the service itself in onCreate; isLegalCaller uses it for package lookups.
     */
    private Context mContext;

    /**
     * check if this signed with platform key;
     *
     * @param packageName package name
     * @return true if the app is signed with platform key;false if not
     */
    private boolean isSignedWithPlatformKey(Context context, String packageName) {
        // Looks the package up for the current foreground user with no extra flags. A package that
        // is not found leaves packageInfo null and the answer is false; otherwise the answer is
        // the platform-key flag of its application info.
        PackageManager packageManager = context.getPackageManager();
        boolean isPlatformSigned = false;
        PackageInfo packageInfo = null;
        ActivityManager am = context.getSystemService(ActivityManager.class);
        try {
            packageInfo = packageManager.getPackageInfoAsUser(packageName, 0, ActivityManager.getCurrentUser());
        } catch (PackageManager.NameNotFoundException e) {
            Logger.logErrorC("SauShelfService", "package not found: " + packageName);
        }
        if (packageInfo == null) {
            return isPlatformSigned;
        }
        return packageInfo.applicationInfo.isSignedWithPlatformKey();
    }

    /**
     * 处理初次调用、被拒绝失败等结果的回调，如果结果不是处理中，则结束会话
     *
     * @param methodName 方法名
     * @param resCode    回调结果
     * @param bundle     扩展内容
     */
    public void feedbackExeResult(String methodName, int resCode, Bundle bundle) {
        // Observers are keyed by method name, so each method has at most one caller to answer. Any
        // result other than PROCESS ends the call: method state and the observer are cleared and
        // sotaPaused is reset. If onCallResult throws, the cleanup still runs.
        ICallObserver mCallObserver = (ICallObserver) mCallObserverMap.get(methodName);
        if (mCallObserver != null) {
            try {
                Logger.logC("SauShelfService", "really to caller:" + methodName + " res code:" + resCode);
                deliverResult(mCallObserver, methodName, resCode, bundle);
                // result ==2代表仍在处理中，只有观察者才能通知调用方真实的结果
                if (resCode != CALL_RESULT.PROCESS) {
                    // clear groupMap and callObserverMap
                    int sotaTypeCode;
                    // The method name is first turned into a code, and the code then picks the
                    // cleanup. For FILTER_APP_LIST (0) or an unknown name (-1), no handler state
                    // is cleared, but the observer is still removed and sotaPaused reset. E.g.
                    // INSTALL_STAGE_APEX_LIST with SUCCESS maps to 3, which clears sotaRunning
                    // under RUNNING_SOTA_LOCK and then the APEX group map.
                    switch (methodName) {
                        case ShelfMethodName.FILTER_APP_LIST -> sotaTypeCode = 0;
                        case ShelfMethodName.INSTALL_STAGE_APP_LIST -> sotaTypeCode = 1;
                        case ShelfMethodName.ABANDON_STAGE_APP -> sotaTypeCode = 2;
                        case ShelfMethodName.INSTALL_STAGE_APEX_LIST -> sotaTypeCode = 3;
                        case ShelfMethodName.ABANDON_STAGE_APEX -> sotaTypeCode = 4;
                        default -> sotaTypeCode = -1;
                    }
                    switch (sotaTypeCode) {
                        case 1: // apk finish, clear groupMap
                            if (mApkHandler != null) mApkHandler.clearGroupMap();
                            break;
                        case 2: // apk abandon finish, clear abandon session List
                            if (mApkHandler != null) mApkHandler.clearAbandonSessionList();
                            break;
                        case 3: // apex finish, clear groupMap
                            // Uses the same lock the handler thread holds when it sets the flag,
                            // so code that reads under this lock sees the cleared value.
                            synchronized (RUNNING_SOTA_LOCK) {
                                CommonUtil.sotaRunning = false;
                            }
                            Logger.logC("SauShelfService", "sota apex " + methodName + " running end.");
                            if (mApexHandler != null) mApexHandler.clearGroupMap();
                            break;
                        case 4: // apex abandon finish, clear abandon session List
                            if (mApexHandler != null) mApexHandler.clearAbandonSessionList();
                            break;
                    }
                    // remove call observer after callback to caller
                    mCallObserverMap.remove(methodName);
                    // change sota pause status
                    CommonUtil.sotaPaused = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Reached when no observer is stored for this name, e.g. a second final result after
            // the first already removed the entry. Nothing is delivered and no state is cleared.
            Logger.logErrorC("SauShelfService", "mCallObserver is null ,methodName = " + methodName);
        }
    }

    /** Hands one result to an observer; an observer that throws is only logged. */
    private static void deliverResult(ICallObserver observer, String methodName, int resCode, Bundle bundle) {
        Response response = new Response();
        response.methodName = methodName;
        response.resultCode = resCode;
        response.bundle = bundle;
        try {
            observer.onCallResult(response);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the pool made in onCreate. It is null before onCreate, and after onDestroy shuts it
     * down it rejects new tasks.
     */
    public ExecutorService getExecutor() {
        return mExecutor;
    }

    /**
     * Every bind gets the same ShelfCtrlBinder, created on the first bind.
     */
    @Override
    public IBinder onBind(Intent intent) {
        if (mShelfCtrl == null) {
            mShelfCtrl = new ShelfCtrlBinder();
        }
        return mShelfCtrl;
    }

    /**
     * Order matters: the looper must exist before ShelfBinderHandler is built, and that handler
     * must exist before the APK and APEX handlers, which receive it. All messages run on this one
     * thread, one after another.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
        Logger.logC(TAG, "onCreate");
        HandlerThread handlerThread = new HandlerThread("sau shelf handler");
        handlerThread.start();
        Looper looper = handlerThread.getLooper();
        mShelfBinderHandler = new ShelfBinderHandler(looper);
        mExecutor = Executors.newCachedThreadPool();
        // Binder threads put into this map while the handler thread reads and removes entries.
        // ConcurrentHashMap tolerates that, but it rejects null keys and values.
        mCallObserverMap = new ConcurrentHashMap<>();
        mApkHandler = new ApkShelfHandler(SauShelfService.this, mShelfBinderHandler);
        mApexHandler = new ApexShelfHandler(SauShelfService.this, mShelfBinderHandler);
    }

    /**
     * Drops every pending message and posted runnable of the handler before its looper quits.
     * shutdown lets tasks already in the executor finish but accepts no new ones.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mShelfBinderHandler.removeCallbacksAndMessages(null);
        mShelfBinderHandler.getLooper().quit();
        mExecutor.shutdown();
    }

    /**
     * A null intent returns START_NOT_STICKY at once; otherwise the result of super.onStartCommand
     * is returned. Only the install-result action is handled: EXTRA_SOTA_TYPE equal to
     * SOTAType.APEX goes to the APEX handler with true, and any other or missing value goes to the
     * APK handler with false. These calls run on the service's main thread, not on the handler
     * thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            return Service.START_NOT_STICKY;
        }
        String action = intent.getAction();
        Logger.logInfoC("SauShelfService", "onStartCommand action=" + action);
        if (ACTION_SERVICE_SOTA_INSTALL_RESULT.equals(action)) {
            String sotaType = intent.getStringExtra("EXTRA_SOTA_TYPE");
            if (!TextUtils.isEmpty(sotaType) && SOTAType.APEX.equals(sotaType)) {
                mApexHandler.processInstallResult(intent.getExtras(), true);
            } else {
                mApkHandler.processInstallResult(intent.getExtras(), false);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs every request and completion step on the shelf handler thread, so the APK and APEX
     * handlers' work is serialized by this queue. It also keeps install timeout runnables by index
     * so they can be cancelled.
     */
    public class ShelfBinderHandler extends Handler {

        /**
         * Maps an int index, boxed to Integer, to a timeout Runnable. Adding again with the same
         * index replaces the stored runnable.
         */
        private ArrayMap mInstallTimeoutRunnerMap;

        public ShelfBinderHandler(Looper looper) {
            super(looper);
            this.mInstallTimeoutRunnerMap = new ArrayMap();
        }

        /**
         * Only records the runnable; posting it on this handler is up to the caller.
         */
        public void addInstallTimeoutRunner(int index,Runnable runnable) {
            mInstallTimeoutRunnerMap.put(index, runnable);
        }

        /**
         * shelf的executeHandler，处理服务端逻辑
         *
         * @param message 消息
         */
        @Override
        public void handleMessage(Message message) {
            // Cases that start a request set sotaPaused to true, and feedbackExeResult resets it
            // on the final result. Ending a case with break or with return has the same effect,
            // since nothing follows the switch.
            switch (message.what) {
                case SauShelfService.MSG_INSTALL_STAGE_APEX_LIST:
                    // 处理InstallStageApexList
                    CommonUtil.sotaPaused = true;
                    synchronized (SauShelfService.RUNNING_SOTA_LOCK) {
                        CommonUtil.sotaRunning = true;
                    }
                    mApexHandler.prepareApexInstall(message.getData());
                    break;
                case SauShelfService.MSG_INSTALL_STAGE_APP_LIST: // 处理InstallStageAppList
                    CommonUtil.sotaPaused = true;
                    mApkHandler.performInstallApp(message.getData());
                    return;
                // A timeout is handled exactly like an APK install result message, with the APEX
                // flag false.
                case SauShelfService.MSG_INSTALL_TIME_OUT: //安装超时的处理
                case SauShelfService.MSG_PROCESS_INSTALL_RESULT:
                    mApkHandler.processInstallResult(message.getData(), false);
                    break;
                case SauShelfService.MSG_SOTA_APP_FILTER:
                    CommonUtil.sotaPaused = true;
                    mApkHandler.performFilterShelfApp(message.getData());
                    return;
                case SauShelfService.MSG_ABANDON_STAGE_APP:
                    CommonUtil.sotaPaused = true;
                    // Each package to abandon is first entered as false in the handler's result
                    // map, then processStartOneAbandon starts the work;
                    // MSG_FINISH_ONE_ABANDON_STAGE_APP calls it again for the next step. A null or
                    // empty list answers the caller at once with 1, which is CALL_RESULT.SUCCESS
                    // and so ends the call.
                    List pkgList = mApkHandler.getNeedAbandonPkgList(message.getData());
                    if (pkgList != null && !pkgList.isEmpty()) {
                        Logger.logC("SauShelfService", "prepare abandon pkg " + String.join(",", pkgList));
                        for (Object pkgName : pkgList) {
                            mApkHandler.getNeedAbandonSessionListResult().put((String) pkgName, false);
                        }
                        mApkHandler.processStartOneAbandon();
                        return;
                    }
                    Logger.logErrorC("SauShelfService", "no stage session need to abandon, return to caller");
                    feedbackExeResult(ShelfMethodName.ABANDON_STAGE_APP, 1, null);
                    return;
                case SauShelfService.MSG_FINISH_ONE_ABANDON_STAGE_APP:
                    mApkHandler.processStartOneAbandon();
                    return;
                case SauShelfService.MSG_FINISH_ONE_SHELF_INSTALL:
                // 处理单个SOTA安装结束
                    mApkHandler.processFinishOneInstall(message.getData());
                    break;
                case SauShelfService.MSG_START_ONE_SHELF_INSTALL:
                    // 处理启动apk安装
                    mApkHandler.processStartOneInstall();
                    break;
                case SauShelfService.MSG_FINISH_ONE_APEX_INSTALL:
                    // 处理单个SOTA安装结束
                    mApexHandler.processFinishOneInstall(message.getData());
                    break;
                case SauShelfService.MSG_ABANDON_STAGE_APEX:
                    CommonUtil.sotaPaused = true;
                    // Same flow as the APK abandon case, using the APEX handler and answering
                    // under ABANDON_STAGE_APEX.
                    List pkgList2 = mApexHandler.getNeedAbandonPkgList(message.getData());
                    if (pkgList2 != null && !pkgList2.isEmpty()) {
                        Logger.logC("SauShelfService", "prepare abandon pkg " + String.join(",", pkgList2));
                        for (Object apexPkgName : pkgList2) {
                            mApexHandler.getNeedAbandonSessionListResult().put((String) apexPkgName, false);
                        }
                        mApexHandler.processStartOneAbandon();
                        return;
                    }
                    Logger.logErrorC("SauShelfService", "no stage session need to abandon, return to caller");
                    feedbackExeResult(ShelfMethodName.ABANDON_STAGE_APEX, 1, null);
                    return;
                // APEX timeouts pass true to processInstallResult, the same flag onStartCommand
                // uses for APEX results.
                case SauShelfService.MSG_INSTALL_APEX_TIME_OUT:
                    mApexHandler.processInstallResult(message.getData(), true);
                    break;
            }
        }

        /**
         * Cancels the runnable stored for this index on this handler, then drops the map entry.
         */
        public void removeInstallTimeoutRunner(int index) {
            removeCallbacks((Runnable) mInstallTimeoutRunnerMap.get(index));
            mInstallTimeoutRunnerMap.remove(index);
        }
    }

    /**
     * Binder side of IShelfCtrl: call runs on a binder thread, checks the caller and posts the
     * work to ShelfBinderHandler.
     */
    class ShelfCtrlBinder extends IShelfCtrl.Stub {

        public ShelfCtrlBinder() {
        }

        /**
         * check if the caller is legal
         *
         * @return true if caller is the allowed package and signed with platform key
         */
        private boolean isLegalCaller() {
            // check whether caller's package is the allowed package
            int callerUid = Binder.getCallingUid();
            // Both checks must hold: the UID's package name must equal ALLOW_CALL_PKG, and that
            // package must be platform-signed. An unknown UID gives a null name and a false answer
            // before any signature check.
            int callerPid = Binder.getCallingPid();
            String callingPackage = mContext.getPackageManager().getNameForUid(callerUid);
            if (callingPackage == null) {
                Logger.logErrorC("SauShelfService", "callingPackage is null for uid=" + callerUid);
                return false;
            }
            boolean isPlatformApp = isSignedWithPlatformKey(mContext, callingPackage);
            Logger.logInfoC("SauShelfService", "callingPackage = " + callingPackage + " ,uid = " + callerUid + " ,pid = " + callerPid + " ,isPlatformApp = " + isPlatformApp);
            return SauShelfService.ALLOW_CALL_PKG.equals(callingPackage) && isPlatformApp;
        }

        /**
         * A null request or an empty method name returns with no callback at all. For a legal
         * caller, the observer is stored under the method name before dispatch and replaces any
         * observer an earlier call with that name left, so later results go only to the newest
         * caller.
         */
        @Override
        public void call(Request request, ICallObserver callObserver) {
            Message message;
            if (request == null) {
                return;
            }
            String methodName = request.methodName;
            if (TextUtils.isEmpty(methodName)) {
                return;
            }
            // 判断调用方是否为非法调用
            if (!isLegalCaller()) {
                Logger.logErrorC("SauShelfService", "This is illegal caller");
                // The new observer is not stored. This result only reaches the observer passed
                // with this call.
                if (callObserver != null) {
                    deliverResult(callObserver, methodName, CALL_RESULT.FAIL_ILLEGAL_PKG, request.bundle);
                }
                return;
            }

            Logger.logC("SauShelfService", "call -> methodName = " + methodName);
            mCallObserverMap.put(methodName, callObserver);

            switch (methodName) {
                case ShelfMethodName.INSTALL_STAGE_APEX_LIST:
                    {
                        long now = System.currentTimeMillis();
                        synchronized (LAST_INSTALL_APEX_LIST_TIME_LOCK) {
                            // Ignores a call within 2000 ms of the last accepted one; the first
                            // call always passes because the stored time is still 0. E.g. after
                            // one accepted at 10,000 ms, a call at 11,500 gives 1,500 < 2,000 and
                            // is ignored, while one at 12,000 gives 2,000 and is accepted.
                            // Math.abs makes a clock set back by less than 2 s also count as too
                            // soon. An ignored call posts no message.
                            if (sLastInstallApexListTime > 0 && Math.abs(now - sLastInstallApexListTime) < SauShelfService.INSTALL_APEX_LIST_INTERVAL_MS) {
                                Logger.logC("SauShelfService", "INSTALL_STAGE_APEX_LIST called too frequently, interval=" + (now - sLastInstallApexListTime) + "ms, ignored");
                                return;
                            }
                            sLastInstallApexListTime = now;
                        }
                        // The request bundle becomes the message data, so the handler reads the
                        // same keys the caller set.
                        message = mShelfBinderHandler.obtainMessage(SauShelfService.MSG_INSTALL_STAGE_APEX_LIST);
                        message.setData(request.bundle);
                        mShelfBinderHandler.sendMessage(message);
                        break;
                    }
                case ShelfMethodName.FILTER_APP_LIST:
                    // 筛选应用列表
                    message = mShelfBinderHandler.obtainMessage(SauShelfService.MSG_SOTA_APP_FILTER);
                    message.setData(request.bundle);
                    mShelfBinderHandler.sendMessage(message);
                    break;
                case ShelfMethodName.INSTALL_STAGE_APP_LIST:
                    // 安装应用列表
                    message = mShelfBinderHandler.obtainMessage(SauShelfService.MSG_INSTALL_STAGE_APP_LIST);
                    message.setData(request.bundle);
                    mShelfBinderHandler.sendMessage(message);
                    break;
                case ShelfMethodName.ABANDON_STAGE_APP:
                    message = mShelfBinderHandler.obtainMessage(SauShelfService.MSG_ABANDON_STAGE_APP);
                    message.setData(request.bundle);
                    mShelfBinderHandler.sendMessage(message);
                    break;
                case ShelfMethodName.ABANDON_STAGE_APEX:
                    Message abandonApexMessage = mShelfBinderHandler.obtainMessage(SauShelfService.MSG_ABANDON_STAGE_APEX);
                    abandonApexMessage.setData(request.bundle);
                    mShelfBinderHandler.sendMessage(abandonApexMessage);
                    break;
                // An unknown name is answered at once with UNDEFINED_METHOD. Since that is not
                // PROCESS, feedbackExeResult also removes the observer stored just above.
                default:
                    Logger.logErrorC("SauShelfService", "undefined method!");
                    feedbackExeResult(methodName, CALL_RESULT.UNDEFINED_METHOD, request.bundle);
                    break;
            }
        }
    }

}
