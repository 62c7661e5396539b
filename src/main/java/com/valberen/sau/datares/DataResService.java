/*
 * Receives data-resource intents and passes them as numbered messages to a handler on a background
 * HandlerThread, and provides the static routine that installs a downloaded resource package for
 * one business code. applyResUpgrade checks the package record, the code's paths, a push-clear
 * flag and the download's signature. It then either stores the archive whole in the live resource
 * directory, or unpacks it into a temporary directory, checks each entry's MD5 and applies it as a
 * full directory swap or as a delta of added, patched and deleted files checked against the
 * package's XML manifest. Outcomes are reported through the errorType and errorKey fields of the
 * ConfigInfo passed in, alongside the boolean return. The thread, handler and executors are
 * created in onCreate and stopped in onDestroy, and applyResUpgrade reads the context field, which
 * is only set in onCreate.
 */
package com.valberen.sau.datares;

import android.app.Service;
import android.content.Intent;
import android.os.FileUtils;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;

import app.opex.common.CommonUtil;
import app.opex.common.Logger;
import app.opex.common.SauFileUtil;
import datares.ConfigInfo;
import datares.DataResUtil;
import datares.FileInfo;
import app.update.db.DbHelper;
import sau.worker.SauMessageHandler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class DataResService extends Service {
    /**
     * Background-priority looper thread for the handler. It is started in onCreate before the
     * handler is built, and onDestroy stops it with quitSafely, which still delivers messages that
     * are already due but drops delayed ones such as a pending 1003.
     */
    public final HandlerThread workThread = new HandlerThread("DataResWorkThread",
            Process.THREAD_PRIORITY_BACKGROUND);
    public final LinkedList taskQueue = new LinkedList();
    public final AtomicBoolean running = new AtomicBoolean(false);

    /**
     * Both executors are created in onCreate and stopped with shutdown in onDestroy, which refuses
     * new tasks but lets tasks already submitted finish.
     */
    public ExecutorService singleExecutor;
    public ExecutorService cachedExecutor;

    /**
     * Self-reference assigned in onCreate. applyResUpgrade takes the service as a parameter and
     * uses this field as its Context, so calling it before onCreate hands null to the database and
     * flag helpers.
     */
    public DataResService context;

    /**
     * Built on workThread's Looper, so every message queued by onStartCommand is handled one at a
     * time on that thread, never on the main thread.
     */
    public SauMessageHandler handler;

    /**
     * Returning null means clients cannot bind; the service is driven only by startService
     * intents.
     */
    @Override // android.app.Service
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override // android.app.Service
    public final void onCreate() {
        super.onCreate();
        this.context = this;
        this.singleExecutor = Executors.newSingleThreadExecutor();
        this.cachedExecutor = Executors.newCachedThreadPool();
        // The thread must be started before getLooper is called, because getLooper returns null
        // for a HandlerThread that is not yet running, and the handler would then have no looper.
        this.workThread.start();
        this.handler = new SauMessageHandler(this, this.workThread.getLooper(), 3);
    }

    @Override // android.app.Service
    public void onDestroy() {
        this.workThread.quitSafely();
        this.singleExecutor.shutdown();
        this.cachedExecutor.shutdown();
        super.onDestroy();
    }

    /**
     * Null intents, empty actions and unknown actions are ignored. Every path returns
     * START_NOT_STICKY, so if the process is killed the system does not restart the service to
     * redeliver a request.
     */
    @Override // android.app.Service
    public final int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            return Service.START_NOT_STICKY;
        }
        String action = intent.getAction();
        String code;
        if (TextUtils.isEmpty(action)) {
            return Service.START_NOT_STICKY;
        }
        if (action.equals("com.valberen.sau.DATARES_UPDATE")) {
            code = intent.getStringExtra("code");
            Logger.logD("DataResService", "DataResService receive upgrade req for " + code);
            // An update intent without a code is dropped; otherwise the code travels to the
            // handler as msg.obj of message 1001.
            if (!TextUtils.isEmpty(code)) {
                Message msg = this.handler.obtainMessage(1001);
                msg.obj = code;
                this.handler.sendMessage(msg);
            }
        } else if (action.equals("com.valberen.sau.DATARES_FEEDBACK")) {
            // Feedback requests are coalesced: any pending 1003 is removed and a new one is
            // scheduled 10000 ms later. A burst of feedback intents within 10 s therefore gives a
            // single 1003, handled 10 s after the last intent.
            this.handler.removeMessages(1003);
            this.handler.sendEmptyMessageDelayed(1003, 10000);
        } else if (action.equals("com.valberen.sau.DATARES_CHECK_UNINSTALL_APP")) {
            String packageName = intent.getStringExtra("pkg");
            // The package name is forwarded as msg.obj of message 1004; a missing or empty pkg
            // extra is ignored.
            if (!TextUtils.isEmpty(packageName)) {
                Message msg2 = this.handler.obtainMessage(1004);
                msg2.obj = packageName;
                this.handler.sendMessage(msg2);
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Installs the downloaded package described by info for info.businessCode and returns true
     * only when the install completes. It runs synchronously with file copies, unzip, patching and
     * MD5 hashing, so it should be called off the main thread. Failures set info.errorType and
     * info.errorKey, and the codes used here group by stage: -2 for checks and preparation, -3 for
     * staging delta files, -4 for applying them to the live directory, -5 for the full-directory
     * rename, -6 for a push clear and -8 for a failed signature check.
     */
    public static boolean applyResUpgrade(DataResService service, ConfigInfo info) {
        DataResService context = service.context;
        String code = info.businessCode;
        // The status is set and markDataResInstalled is called before any check runs, so this
        // happens even when the checks below reject the package.
        info.upgradeStatus = 7;
        DbHelper.markDataResInstalled(context, info);
        // The record is validated first. The code is later joined into paths under both the res
        // and res_tmp roots, so it must resolve inside each root. For example, code "../x" under
        // ".../sau_res/res" canonicalizes to ".../sau_res/x" and is rejected.
        if (!DataResUtil.isFileInfoValid(info)) {
            info.errorType = -2;
            info.errorKey = "db error";
        } else if (!isInsideDir("/data/oplus/common/sau_res/res", code)
                || !isInsideDir("/data/oplus/common/sau_res/res_tmp", code)) {
            info.errorType = -2;
            info.errorKey = "invalid code " + code;
        } else {
            // A set push-clear flag cancels the install in the final else branch, which also
            // resets the flag, so only this one upgrade for the code is cancelled.
            if (!DataResUtil.isPushCleared(context, code)) {
                File download = new File(info.downloadFile);
                if (!download.exists()) {
                    info.errorType = -2;
                    info.errorKey = "miss download file";
                } else if (!CommonUtil.verifyDataRes(context, download)) {
                    info.errorType = -8;
                    info.errorKey = "sign verify fail";
                    boolean res = download.delete();
                    if (!res) {
                        Logger.logInfoDebugC("DataResService", "delete download file for " + code + " failed");
                    }
                } else {
                    String oriPath;
                    String newPath;
                    String resDstPath;
                    File downloadFile;
                    String postfix;
                    // Packages that need no unpacking are stored unchanged as
                    // res/<code>/<code>.zip; for example, code "abc" gives
                    // /data/oplus/common/sau_res/res/abc/abc.zip.
                    if (!info.needsUnzip()) {
                        Logger.logD("DataResService", code + " doesn't need to unzip");
                        resDstPath = "/data/oplus/common/sau_res/res" + File.separator + code;
                        boolean dirCreated = true;
                        if (!DataResUtil.ensureDirExist(resDstPath)) {
                            info.errorType = -2;
                            info.errorKey = "create dest dir fail";
                            dirCreated = false;
                        }
                        String resDstFilePath = resDstPath + File.separator + code + ".zip";
                        boolean copied = false;
                        // The copy is tried only when the directory exists, and copied ends true
                        // only when both steps succeed. The download is deleted afterwards in
                        // every outcome of this branch, so a retry needs a fresh download.
                        if (dirCreated && !FileUtils.copyFile(download, new File(resDstFilePath))) {
                            info.errorType = -2;
                            info.errorKey = "copy file error";
                        } else {
                            copied = dirCreated;
                        }
                        if (copied) {
                            // Success in this branch is still written to errorType and errorKey,
                            // as the positive value 2.
                            info.errorType = 2;
                            info.errorKey = "no need unzip";
                        }
                        boolean delete = download.delete();
                        if (!delete) {
                            Logger.logInfoDebugC("DataResService", "delete download file for " + code + " failed");
                        }
                        return copied;
                    } else {
                        // Unpacked packages are staged under res_tmp/<code>. The live res/<code>
                        // directory is not touched until every listed add or patch file has passed
                        // its MD5 check.
                        resDstPath = "/data/oplus/common/sau_res/res_tmp" + File.separator + code;
                        if (!DataResUtil.ensureDirExist(resDstPath)) {
                            info.errorType = -2;
                            info.errorKey = "create temp dir fail";
                        } else {
                            DataResUtil.applyPathFlag(resDstPath, false);
                            downloadFile = new File(resDstPath + File.separator + info.fileName);
                            String downloadFilePath = downloadFile.getAbsolutePath();
                            if (!DataResUtil.ensureFileExist(downloadFilePath)) {
                                info.errorType = -2;
                                info.errorKey = "create temp dir fail";
                            } else {
                                if (!FileUtils.copyFile(download, downloadFile)) {
                                    info.errorType = -2;
                                    info.errorKey = "copy file error";
                                } else {
                                    // Mode 420 is octal 0644: read/write for the owner, read-only
                                    // for everyone else.
                                    FileUtils.setPermissions(downloadFile.getPath(), 420, -1, -1);
                                    // tempPath is stored on info before unpacking, so the staging
                                    // directory is recorded even if a later step fails. The
                                    // download is deleted once its copy exists here.
                                    info.tempPath = resDstPath;
                                    boolean delete2 = download.delete();
                                    if (!delete2) {
                                        Logger.logInfoDebugC("DataResService", "delete download file for " + code + " failed");
                                    }
                                    Logger.logD("DataResService", "start unzip from " + downloadFilePath + " to " + resDstPath);
                                    // The unzip result is not checked directly; success is judged
                                    // by whether sau_resource.xml exists in the staging directory.
                                    DataResUtil.unzip(downloadFilePath, resDstPath);
                                    String xmlFilePath = resDstPath + File.separator + "sau_resource.xml";
                                    File xmlFile = new File(xmlFilePath);
                                    File resMainDir = new File(resDstPath, "resource");
                                    if (!xmlFile.exists()) {
                                        Logger.logD("DataResService", "can't find right file after first unzip");
                                        info.errorType = -2;
                                        info.errorKey = "can't find right file after first unzip";
                                    } else {
                                        // A missing resource directory is only logged, not treated
                                        // as an error.
                                        if (!resMainDir.exists()) {
                                            Logger.logD("DataResService", "Caution--> can't find resource dir after first unzip");
                                        }
                                        String resPath = resDstPath + File.separator + "resource";
                                        // The manifest's entry list is kept on info, so the delta
                                        // and delete steps below reuse it. A null or empty list
                                        // stops the install with -2.
                                        ArrayList<FileInfo> fileInfos = DataResUtil.getResFileInfoList(xmlFilePath);
                                        info.fileInfoList = fileInfos;
                                        if (fileInfos == null || info.fileInfoList.isEmpty()) {
                                            Logger.logWarnC("DataResService", "fail to parse fileinfo list from xml");
                                            info.errorType = -2;
                                            info.errorKey = "fail to parse fileinfo list from xml";
                                        } else {
                                            // First pass over the manifest. Each non-null entry
                                            // must keep its path, name and baseFileName inside the
                                            // unpacked resource directory. Add (type 0) and patch
                                            // (type 1) entries must also match their expected MD5
                                            // as unpacked, while entries of other types skip the
                                            // hash check.
                                            for (FileInfo fileInfo : info.fileInfoList) {
                                                if (fileInfo != null && !isEntryInsideDir(resPath, fileInfo)) {
                                                    String errMsg = "invalid file entry " + fileInfo.path + File.separator + fileInfo.name;
                                                    Logger.logErrorC("DataResService", errMsg);
                                                    info.errorType = -2;
                                                    info.errorKey = errMsg;
                                                    return false;
                                                }
                                                if (fileInfo != null && !TextUtils.isEmpty(fileInfo.name) && ((fileInfo.type == 0 || fileInfo.type == 1) && !TextUtils.isEmpty(fileInfo.name))) {
                                                    // With updateType 1 the entry's path is part of its
                                                    // location inside resource/; otherwise the file is
                                                    // looked up by name alone. For example, path "img"
                                                    // and name "a.bin" is read from resource/img/a.bin
                                                    // for type 1 and from resource/a.bin otherwise.
                                                    if (info.updateType != 1) {
                                                        newPath = resPath + File.separator + fileInfo.name;
                                                    } else if (!TextUtils.isEmpty(fileInfo.path)) {
                                                        newPath = resPath + File.separator + fileInfo.path + File.separator + fileInfo.name;
                                                    } else {
                                                        newPath = resPath + File.separator + fileInfo.name;
                                                    }
                                                    File fileZipRes = new File(newPath);
                                                    String resZipMd5 = SauFileUtil.getInstance().md5Of(fileZipRes);
                                                    String expectMd5 = fileInfo.getExpectMd5();

                                                    // An empty computed or expected hash counts as a
                                                    // mismatch, so an entry with no expected MD5 fails
                                                    // instead of passing unchecked. Hex case is ignored.
                                                    if (TextUtils.isEmpty(resZipMd5) || TextUtils.isEmpty(expectMd5) || !resZipMd5.equalsIgnoreCase(expectMd5)) {
                                                        String errMsg = "verify unziped file   " + newPath + " fail, expect " + expectMd5 + " but find " + resZipMd5;
                                                        Logger.logErrorC("DataResService", errMsg);
                                                        info.errorType = -2;
                                                        info.errorKey = errMsg;
                                                        return false;
                                                    } else {
                                                        Logger.logD("DataResService", "verify unziped file pass: " + newPath);
                                                    }
                                                }
                                            }
                                            // From here on, resDstPath is the live directory
                                            // res/<code>, recorded in info.workPath. tmpDirPath
                                            // keeps the staging root for the ready area.
                                            String tmpDirPath = resDstPath;
                                            resDstPath = "/data/oplus/common/sau_res/res" + File.separator + code;
                                            info.workPath = resDstPath;
                                            // updateType 1 replaces the whole resource set by
                                            // renaming the checked resource/ directory to
                                            // res/<code>. It moves rather than copies, and a
                                            // refused rename ends with -5.
                                            if (info.updateType == 1) {
                                                Logger.logD("DataResService", code + " type all, rename from " + resPath + " to " + resDstPath);
                                                DataResUtil.applyPathFlag(resDstPath, true);
                                                boolean renameResult = new File(resPath).renameTo(new File(resDstPath));
                                                Logger.logD("DataResService", "rename type-all resource dir result = " + renameResult);
                                                if (renameResult) {
                                                    DataResUtil.setPermissionsRecursive(resDstPath);
                                                    return true;
                                                } else {
                                                    info.errorType = -5;
                                                    info.errorKey = "rename type-all resource dir fail";
                                                }
                                            } else {
                                                // Any updateType other than 0 or 1 copies nothing
                                                // here and returns true after setting permissions on
                                                // the live directory.
                                                if (info.updateType != 0) {
                                                    DataResUtil.setPermissionsRecursive(resDstPath);
                                                    return true;
                                                } else {
                                                    // updateType 0 is a delta. Added and patched files
                                                    // are first built under staging/package_ready,
                                                    // mirroring each entry's path, and checked there.
                                                    // Only then are they copied over the live files, so
                                                    // a failed patch leaves res/<code> unchanged.
                                                    String readyPath = tmpDirPath + File.separator + "package_ready";
                                                    if (!DataResUtil.ensureDirExist(readyPath)) {
                                                        String info2 = "failed to create ready dir " + readyPath;
                                                        Logger.logD("DataResService", info2);
                                                        info.errorType = -3;
                                                        info.errorKey = info2;
                                                    } else {
                                                        ArrayList<FileInfo> deltaPatchList = new ArrayList();
                                                        // endFlag records a staging failure that must end
                                                        // the method with false once the loop has been left
                                                        // by break.
                                                        boolean endFlag = false;

                                                        for (FileInfo fileInfo2 : info.fileInfoList) {
                                                            Logger.logD("DataResService", "start patch " + fileInfo2.name);
                                                            // Each entry gets its own ready directory
                                                            // (package_ready/<path>, or package_ready itself);
                                                            // the copy phase below reads the staged file from
                                                            // it.
                                                            if (!TextUtils.isEmpty(fileInfo2.path)) {
                                                                String newReadyPath = readyPath + File.separator + fileInfo2.path;
                                                                if (!DataResUtil.ensureDirExist(newReadyPath)) {
                                                                    String info3 = "fail to create tmp new path for " + fileInfo2.path + " file:" + fileInfo2.name;
                                                                    Logger.logD("DataResService", info3);
                                                                    info.errorType = -3;
                                                                    info.errorKey = info3;
                                                                    endFlag = true;
                                                                    break;
                                                                }
                                                                fileInfo2.readyDir = newReadyPath;
                                                            } else {
                                                                fileInfo2.readyDir = readyPath;
                                                            }
                                                            // The unpacked file is read by name alone, matching
                                                            // the location checked in the first pass for
                                                            // non-type-1 updates.
                                                            oriPath = resPath + File.separator + fileInfo2.name;
                                                            File oriZipRes = new File(oriPath);
                                                            int type = fileInfo2.type;
                                                            // Add entry: substringAfterUnderscore maps the
                                                            // archive name to a target name. That name must be
                                                            // non-empty and must stay inside readyDir before the
                                                            // unpacked file is copied there under it.
                                                            if (type == 0) {
                                                                postfix = DataResUtil.substringAfterUnderscore(fileInfo2.name);
                                                                if (TextUtils.isEmpty(postfix)) {
                                                                    Logger.logErrorC("DataResService", "failed to get add-type fileName from " + fileInfo2.name);
                                                                    endFlag = true;
                                                                    break;
                                                                }
                                                                if (!isInsideDir(fileInfo2.readyDir, postfix)) {
                                                                    String errMsg9 = "invalid add-type fileName " + postfix;
                                                                    Logger.logErrorC("DataResService", errMsg9);
                                                                    info.errorType = -3;
                                                                    info.errorKey = errMsg9;
                                                                    endFlag = true;
                                                                    break;
                                                                }
                                                                File addTypeFile = new File(fileInfo2.readyDir + File.separator + postfix);
                                                                if (!FileUtils.copyFile(oriZipRes, addTypeFile)) {
                                                                    String errMsg2 = "fail to add-type copy file from " + oriZipRes.getAbsolutePath() + " to " + fileInfo2.readyDir;
                                                                    Logger.logWarnC("DataResService", errMsg2);
                                                                    info.errorType = -3;
                                                                    info.errorKey = errMsg2;
                                                                    endFlag = true;
                                                                    break;
                                                                } else {
                                                                    // name is overwritten with the target name, so the
                                                                    // copy phase and anything reading info.fileInfoList
                                                                    // afterwards see the target name, not the archive
                                                                    // name.
                                                                    fileInfo2.name = postfix;
                                                                    deltaPatchList.add(fileInfo2);
                                                                }
                                                            } else if (type == 1) {
                                                                if (TextUtils.isEmpty(fileInfo2.path)) {
                                                                    newPath = resDstPath + File.separator + fileInfo2.baseFileName;
                                                                } else {
                                                                    newPath = resDstPath + File.separator + fileInfo2.path + File.separator + fileInfo2.baseFileName;
                                                                }
                                                                File originalFile = new File(newPath);
                                                                if (!originalFile.exists()) {
                                                                    String errMsg3 = "can't find base file " + newPath;
                                                                    Logger.logWarnC("DataResService", errMsg3);
                                                                    info.errorType = -3;
                                                                    info.errorKey = errMsg3;
                                                                    endFlag = true;
                                                                    break;
                                                                } else {
                                                                    String origMd5 = SauFileUtil.getInstance().md5Of(originalFile);
                                                                    if (TextUtils.isEmpty(origMd5) || TextUtils.isEmpty(fileInfo2.baseMd5) || !origMd5.equalsIgnoreCase(fileInfo2.baseMd5)) {
                                                                        String errMsg4 = "base file " + originalFile.getAbsolutePath() + " md5 dismatch, expect=" + fileInfo2.baseMd5 + ", find=" + origMd5;
                                                                        Logger.logWarnC("DataResService", errMsg4);
                                                                        info.errorType = -3;
                                                                        info.errorKey = errMsg4;
                                                                        endFlag = true;
                                                                        break;
                                                                    } else {
                                                                        String dstPath = fileInfo2.readyDir + File.separator + fileInfo2.baseFileName;
                                                                        Logger.logD("DataResService", "do patch patch=" + oriZipRes.getAbsolutePath() + ", origin=" + newPath + ", new=" + dstPath);
                                                                        // The result of patchApk is judged only by whether
                                                                        // the output file exists and by its MD5 below.
                                                                        DataResUtil.patchApk(oriZipRes.getAbsolutePath(), newPath, dstPath);
                                                                        File newAppFile = new File(dstPath);
                                                                        if (!newAppFile.exists()) {
                                                                            String errMsg5 = "can't find new file " + dstPath + " after patch";
                                                                            Logger.logWarnC("DataResService", errMsg5);
                                                                            info.errorType = -3;
                                                                            info.errorKey = errMsg5;
                                                                            endFlag = true;
                                                                            break;
                                                                        } else {
                                                                            String newAppMd5 = SauFileUtil.getInstance().md5Of(newAppFile);
                                                                            if (TextUtils.isEmpty(newAppMd5) || TextUtils.isEmpty(fileInfo2.md5) || !newAppMd5.equalsIgnoreCase(fileInfo2.md5)) {
                                                                                endFlag = true;
                                                                                String errMsg6 = "patch new file " + dstPath + " md5 dismatch, expect=" + fileInfo2.md5 + ", find=" + newAppMd5;
                                                                                Logger.logWarnC("DataResService", errMsg6);
                                                                                info.errorType = -3;
                                                                                info.errorKey = errMsg6;
                                                                                break;
                                                                            } else {
                                                                                deltaPatchList.add(fileInfo2);
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }

                                                        }
                                                        if (endFlag) {
                                                            return false;
                                                        }
                                                        // Second phase: each staged file is copied into
                                                        // res/<code>[/path], creating subdirectories as
                                                        // needed. If a copy fails, -4 is returned and files
                                                        // copied before it stay in place.
                                                        if (!deltaPatchList.isEmpty()) {
                                                            Iterator<FileInfo> it = deltaPatchList.iterator();
                                                            while (true) {
                                                                if (!it.hasNext()) {
                                                                    break;
                                                                }
                                                                FileInfo iteminfo = it.next();
                                                                String readyRes = iteminfo.readyDir;
                                                                String dstPath2 = resDstPath;
                                                                if (!TextUtils.isEmpty(iteminfo.path)) {
                                                                    dstPath2 = resDstPath + File.separator + iteminfo.path;
                                                                }
                                                                if (!DataResUtil.ensureDirExist(dstPath2)) {
                                                                    String info4 = "patch copying ready file can't create dir " + dstPath2;
                                                                    Logger.logWarnC("DataResService", info4);
                                                                    info.errorType = -4;
                                                                    info.errorKey = info4;
                                                                    return false;
                                                                }
                                                                // patched files are stored under their base name
                                                                String actualFileName = iteminfo.name;
                                                                if (iteminfo.type == 1) {
                                                                    actualFileName = iteminfo.baseFileName;
                                                                }
                                                                Logger.logD("DataResService", "patch copy ready file " + actualFileName + " from " + readyRes + " to " + dstPath2);
                                                                // Source and destination use the same name, so an
                                                                // added file lands under its target name and a
                                                                // patched file replaces its base file.
                                                                File oriFile = new File(readyRes, actualFileName);
                                                                File dstFile = new File(dstPath2, actualFileName);
                                                                if (!FileUtils.copyFile(oriFile, dstFile)) {
                                                                    String errMsg7 = "failed to copy ready-file from " + oriFile.getAbsolutePath() + " to " + dstFile.getAbsolutePath();
                                                                    Logger.logWarnC("DataResService", errMsg7);
                                                                    info.errorType = -4;
                                                                    info.errorKey = errMsg7;
                                                                    return false;
                                                                }
                                                            }
                                                        }
                                                        // Third phase: each delete entry (type 2) removes
                                                        // res/<code>[/path]/name. A delete naming a file
                                                        // that is not installed fails with -4, just like a
                                                        // failed delete.
                                                        Iterator it2 = info.fileInfoList.iterator();
                                                        while (it2.hasNext()) {
                                                            FileInfo iteminfo2 = (FileInfo) it2.next();
                                                            if (iteminfo2.type == 2) {
                                                                String resPath2 = resDstPath;
                                                                if (!TextUtils.isEmpty(iteminfo2.path)) {
                                                                    resPath2 = resDstPath + File.separator + iteminfo2.path;
                                                                }
                                                                String fileName = iteminfo2.name;
                                                                File delRes = new File(resPath2, fileName);
                                                                if (!delRes.exists()) {
                                                                    String errMsg8 = "can't find to-delete file " + delRes.getAbsolutePath();
                                                                    Logger.logWarnC("DataResService", errMsg8);
                                                                    info.errorType = -4;
                                                                    info.errorKey = errMsg8;
                                                                    return false;
                                                                } else if (!delRes.delete()) {
                                                                    String info5 = "failed to delete to-delete res file " + delRes.getAbsolutePath();
                                                                    Logger.logWarnC("DataResService", info5);
                                                                    info.errorType = -4;
                                                                    info.errorKey = info5;
                                                                    return false;
                                                                } else {
                                                                    File newPathFile = new File(resPath2);
                                                                    File[] files = newPathFile.listFiles();
                                                                    // listFiles returns null on an I/O error or for a
                                                                    // non-directory. In that case, or when the directory
                                                                    // is empty, the directory delete is tried and only a
                                                                    // failure is logged.
                                                                    if ((files == null || files.length == 0) && !newPathFile.delete()) {
                                                                        Logger.logWarnC("DataResService", "failed to delete empty dir " + resPath2);
                                                                    }
                                                                }
                                                            }
                                                        }
                                                        // Final check: the manifest's expected list for
                                                        // res/<code> is compared with a recursive listing of
                                                        // that directory. Only a match sets permissions and
                                                        // returns true; any difference ends with -4.
                                                        Logger.logD("DataResService", "start verify replaced file  from " + xmlFilePath);
                                                        info.expectFileInfos = DataResUtil.getExpectFileInfoList(xmlFilePath, resDstPath);
                                                        ArrayList<FileInfo> realFiles = DataResUtil.listFileInfoRecursive(resDstPath);
                                                        if (DataResUtil.compareFileInfoList(info.expectFileInfos, realFiles)) {
                                                            DataResUtil.setPermissionsRecursive(resDstPath);
                                                            return true;
                                                        }
                                                        Logger.logWarnC("DataResService", "failed to verify resource file list after replace");
                                                        info.errorType = -4;
                                                        info.errorKey = "failed to verify resource file list after replace";
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // Resetting the flag here uses it up, so it cancels only this upgrade and the next
                // request for the code proceeds.
                Logger.logWarnC("DataResService", "found push clear flag for code " + code + " before upgrade");
                DataResUtil.setPushCleared(context, code, false);
                info.errorType = -6;
                info.errorKey = "push clear";
            }
        }
        return false;
    }

    /**
     * Returns true when baseDir/relativePath, after canonicalization resolves ".", ".." and
     * symbolic links, is baseDir itself or lies below it. Comparing against basePath plus a
     * separator keeps siblings out: ".../sau_res/res_tmp" starts with ".../sau_res/res" but not
     * with ".../sau_res/res/". An empty relativePath is accepted, and an IOException during
     * resolution counts as outside.
     */
    private static boolean isInsideDir(String baseDir, String relativePath) {
        if (TextUtils.isEmpty(relativePath)) {
            return true;
        }
        try {
            File base = new File(baseDir);
            String basePath = base.getCanonicalPath();
            String targetPath = new File(base, relativePath).getCanonicalPath();
            return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Checks one manifest entry. Its path must resolve inside baseDir, and each non-empty name and
     * baseFileName must stay inside baseDir both on its own and when joined under the path.
     */
    private static boolean isEntryInsideDir(String baseDir, FileInfo fileInfo) {
        // A missing path stands for the base directory itself, which isInsideDir accepts.
        String subDir = TextUtils.isEmpty(fileInfo.path) ? "" : fileInfo.path;
        if (!isInsideDir(baseDir, subDir)) {
            return false;
        }
        String[] names = {fileInfo.name, fileInfo.baseFileName};
        for (String name : names) {
            if (!TextUtils.isEmpty(name)
                    && (!isInsideDir(baseDir, name) || !isInsideDir(baseDir, subDir + File.separator + name))) {
                return false;
            }
        }
        return true;
    }
}
