/*
 * Runs one of four deferred jobs chosen by kind, casting owner, payload and extra to the types
 * that job expects, so a mismatched pairing throws ClassCastException in run. Kind 0 passes its
 * three objects to COUIButton.a. Kind 1 handles the screen-unlock broadcast for SAUAppService: it
 * picks the first pending update row from the update-info provider under a global 24-hour limit,
 * then makes a second pass over forced updates. Kind 2 counts a tracking event in EventCache and
 * either flushes it or schedules a delayed flush. Any other kind builds and shows an update or
 * install dialog through UpdateDialogManager.
 */
package app.popup;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;

import com.garberex.appcompat.button.COUIButton;
import com.garberex.appcompat.dialog.COUISecurityAlertDialogBuilder;
import com.oplus.sau.R;
import com.valberen.sau.service.SAUAppService;

import java.io.File;

import app.opex.common.CommonUtil;
import app.opex.common.Logger;
import app.opex.common.PkgUpdateGate;
import app.opex.common.SauConfigKeys;
import app.opex.common.UpdateDialogListener;
import app.opex.common.UpdateDialogManager;
import app.opex2.OpexDialogHelper;
import app.sau.binder.ConfigReceiver;
import app.sau.binder.SauMessageHandler;
import app.sau.binder.UpdateRecord;
import app.config.SauStrategy;
import app.update.db.DbHelper;
import app.update.db.UpdateInfo;
import cache.EventCache;
import cache.EventEntry;
import cache.HandlerGroup;
import cache.HandlerRegistry;
import cache.ResourceHolder;
import app.track.TrackEvent;
import dialog.DialogButtonListener;
import theme.DialogStrings;
import theme.ThemeHelper;

public final class PopupTask implements Runnable {
    /**
     * Any value other than 0, 1 or 2 takes the dialog branch, so callers must pair kind with the
     * matching objects in the other three fields.
     */
    public final int kind;
    public final Object owner;
    public final Object payload;
    public final Object extra;

    public PopupTask(Object owner, Object payload, Object extra, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.payload = payload;
        this.extra = extra;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                COUIButton.a((COUIButton) owner, (CharSequence) payload, (TextView.BufferType) extra);
                return;
            case 1:
                ConfigReceiver receiver = (ConfigReceiver) owner;
                int num = SAUAppService.DEFAULT_FLAG;
                SAUAppService sauAppService = (SAUAppService) receiver.owner;
                // Only USER_PRESENT does any work; any other action skips this block and returns.
                if (((Intent) extra).getAction().equals("android.intent.action.USER_PRESENT")) {
                    // Message 101 is queued only if it is not already pending, so repeated unlocks
                    // do not stack duplicates.
                    if (!sauAppService.serviceHandler.hasMessages(101)) {
                        sauAppService.serviceHandler.sendEmptyMessage(101);
                    }
                    // The dialog manager is fetched once and then kept on the service for later
                    // unlocks.
                    if (sauAppService.sauDialog == null) {
                        sauAppService.sauDialog = UpdateDialogManager.getInstance(sauAppService.context);
                    }
                    sauAppService.dialogState = CommonUtil.getFoldingMode(sauAppService.context);
                    SauMessageHandler sauMessageHandler = sauAppService.serviceHandler;
                    UpdateDialogManager updateDialogManager = sauAppService.sauDialog;
                    Context context = (Context) payload;
                    boolean canPopDialog = SauStrategy.canPopDialog(context);
                    if (canPopDialog) {
                        String[] strArr = DbHelper.PKG_COLUMNS_FULL;
                        ContentResolver contentResolver = context.getContentResolver();
                        // Confirmation state is stored under a "<pkg>_<version>" key. The default
                        // 2 means the dialog was never answered, and only such rows can produce a
                        // dialog.
                        SharedPreferences sharedPreferences = context.getSharedPreferences("app_pop_dialog_confirm_info", 0);
                        UpdateRecord updateRecord = null;
                        Cursor cursor = null;
                        try {
                            // Scans may_display=1 rows and stops at the first unanswered row whose
                            // upgrade_status is 0 or 7. Rows with other statuses are passed over.
                            cursor = contentResolver.query(UpdateInfo.contentUri, DbHelper.DIALOG_COLUMNS, "may_display=1", null, null);
                            if (cursor != null) {
                                while (cursor.moveToNext()) {
                                    String string = cursor.getString(cursor.getColumnIndexOrThrow("pkg_name"));
                                    String string2 = cursor.getString(cursor.getColumnIndexOrThrow("new_version_code"));
                                    int i = sharedPreferences.getInt(string + "_" + string2, 2);
                                    if (2 != i) {
                                        Logger.logInfoC("DbHelper", string + "_" + string2 + " has ever confirmed, won't pop again, hasConfirm=" + i);
                                        // A stored 0 also deletes that package's downloaded files
                                        // and its update info, so the row will not come back.
                                        if (i == 0) {
                                            DbHelper.deleteDownloadFiles(context, string);
                                            DbHelper.deletePkgUpdateInfo(context, string);
                                        }
                                    } else {
                                        int i2 = cursor.getInt(cursor.getColumnIndexOrThrow("upgrade_status"));
                                        if (i2 == 0 || 7 == i2) {
                                            UpdateRecord updateRecord2 = new UpdateRecord();
                                            updateRecord2.pkgName = string;
                                            updateRecord2.versionCode = string2;
                                            updateRecord2.title = cursor.getString(cursor.getColumnIndexOrThrow("dialog_title"));
                                            updateRecord2.content = cursor.getString(cursor.getColumnIndexOrThrow("dialog_content"));
                                            updateRecord2.showCancel = cursor.getInt(cursor.getColumnIndexOrThrow("is_display_cancel")) == 1;
                                            updateRecord2.filePath = cursor.getString(cursor.getColumnIndexOrThrow("file_name"));
                                            // Status 7 maps to dialogType 2, built by the install
                                            // branch at the end of run; status 0 maps to type 1,
                                            // the download-and-install branch.
                                            if (7 == i2) {
                                                updateRecord2.dialogType = 2;
                                            } else {
                                                updateRecord2.dialogType = 1;
                                            }
                                            updateRecord = updateRecord2;
                                            break;
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // A query or read failure is only printed; updateRecord then stays
                            // null and this pass shows nothing.
                            e.printStackTrace();
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                        if (updateRecord != null) {
                            // An install dialog needs its file on disk. Without it the package's
                            // update info is deleted and no dialog is shown.
                            if (updateRecord.dialogType == 2 && (updateRecord.filePath == null || !new File(updateRecord.filePath).exists())) {
                                Logger.logWarnC("SAUStrategy", "won't pop app install dialog due to missing apk file");
                                DbHelper.deletePkgUpdateInfo(context, updateRecord.pkgName);
                            } else {
                                SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                                long j = 0;
                                // If another type is stored under this key, getLong throws. The
                                // key is then removed and 0 is used, which lets the dialog show at
                                // once.
                                try {
                                    j = defaultSharedPreferences.getLong("last_pop_dialog_time", 0L);
                                } catch (Exception e2) {
                                    SharedPreferences.Editor edit = defaultSharedPreferences.edit();
                                    edit.remove("last_pop_dialog_time");
                                    edit.commit();
                                    j = 0L;
                                    Logger.logErrorC("SharedPrefManager", e2.getMessage());
                                }
                                long j2 = j;
                                long currentTimeMillis = System.currentTimeMillis();
                                long j3 = currentTimeMillis - j2;
                                Logger.logC("SAUStrategy", androidx.activity.result.TextOutlines.builderOf("currentTime=", currentTimeMillis,
                                        ", lasPopTime=").append(j2).append(", diff=").append(j3).toString());
                                // A negative difference means the stored time is in the future,
                                // for example after the clock was set back. The time is reset to
                                // now without showing anything, which defers the next dialog by a
                                // full 24 hours.
                                if (j3 < 0) {
                                    Logger.logC("SAUStrategy", "lastPopTime is wrong, set again");
                                    SharedPreferences.Editor edit2 = defaultSharedPreferences.edit();
                                    edit2.putLong("last_pop_dialog_time", currentTimeMillis);
                                    edit2.commit();
                                } else if (j3 < 86400000L) {
                                    Logger.logC("SAUStrategy", "lastPopTime is in 24h");
                                } else {
                                    // The timestamp is committed before showDialog, so the pop
                                    // counts toward the 24-hour window even if showing fails.
                                    SharedPreferences.Editor edit3 = defaultSharedPreferences.edit();
                                    edit3.putLong("last_pop_dialog_time", currentTimeMillis);
                                    edit3.commit();
                                    updateDialogManager.showDialog(updateRecord, sauMessageHandler);
                                }
                            }
                        }
                    }
                    // The second pass runs whether the first pass was allowed, skipped or showed a
                    // dialog; canPopDialog is checked again below.
                    SauMessageHandler sauMessageHandler2 = sauAppService.serviceHandler;
                    UpdateDialogManager updateDialogManager2 = sauAppService.sauDialog;
                    String str = "SAUStrategy";
                    // Each gate returns with a log line: the popUpDialog flag, then canPopDialog,
                    // then any dialog already showing on the manager.
                    if (!SauConfigKeys.popUpDialog) {
                        Logger.logC(str, "check popUpEuropeAppDialog return, cause not europe device");
                        return;
                    }
                    if (!SauStrategy.canPopDialog(context)) {
                        Logger.logC(str, "check popUpEuropeAppDialog return, cause not allow pop dialog");
                        return;
                    }
                    if (updateDialogManager2.isDialogShowing()) {
                        Logger.logC(str, "check popUpEuropeAppDialog return, cause not other dialog is showing");
                        return;
                    }
                    String[] strArr2 = DbHelper.PKG_COLUMNS_FULL;
                    ContentResolver contentResolver2 = context.getContentResolver();
                    SharedPreferences sharedPreferences2 = context.getSharedPreferences("app_pop_dialog_confirm_info", 0);
                    long currentTimeMillis2 = System.currentTimeMillis();
                    UpdateRecord europeRecord = null;
                    Cursor cursor2 = null;
                    try {
                        // This pass reads only may_display=0 rows and needs both force_download
                        // and force_install to be nonzero; a row with either at 0 is logged and
                        // skipped.
                        cursor2 = contentResolver2.query(UpdateInfo.contentUri, DbHelper.DIALOG_FORCE_COLUMNS, "may_display=0", null, null);
                        if (cursor2 != null) {
                            while (cursor2.moveToNext()) {
                                int i4 = cursor2.getInt(cursor2.getColumnIndexOrThrow("force_download"));
                                int i5 = cursor2.getInt(cursor2.getColumnIndexOrThrow("force_install"));
                                String string3 = cursor2.getString(cursor2.getColumnIndexOrThrow("pkg_name"));
                                if (i5 == 0 || i4 == 0) {
                                    Logger.logC("DbHelper", "check getFirstEuropePopDialogInfo forceInstall=" + i5 + ", forceDownload=" + i4 + ", pkg=" + string3);
                                } else {
                                    String string4 = cursor2.getString(cursor2.getColumnIndexOrThrow("new_version_code"));
                                    // The confirmation rule matches the first pass. Only the
                                    // default 2 continues, and a stored 0 deletes the package's
                                    // files and update info.
                                    int i6 = sharedPreferences2.getInt(string3 + "_" + string4, 2);
                                    if (2 != i6) {
                                        Logger.logInfoC("DbHelper", string3 + "_" + string4 + " has ever confirmed, won't pop again, hasConfirm=" + i6);
                                        if (i6 == 0) {
                                            DbHelper.deleteDownloadFiles(context, string3);
                                            DbHelper.deletePkgUpdateInfo(context, string3);
                                        }
                                    } else {
                                        // Unlike the first pass, this pass limits each package and
                                        // version separately. For example, a show time two hours
                                        // old is within 86400000 ms, so the row is skipped.
                                        long dialogShowTime = UpdateDialogManager.getDialogShowTime(context, string3, string4);
                                        if (currentTimeMillis2 - dialogShowTime < 86400000L) {
                                            Logger.logC("DbHelper", "check getFirstEuropePopDialogInfo lastShowDialogTime=" + dialogShowTime);
                                        } else {
                                            // As before, status 7 gives dialogType 2, status 0
                                            // gives type 1, and other statuses skip the row.
                                            int i7 = cursor2.getInt(cursor2.getColumnIndexOrThrow("upgrade_status"));
                                            if (i7 == 0 || 7 == i7) {
                                                UpdateRecord updateRecord3 = new UpdateRecord();
                                                updateRecord3.pkgName = string3;
                                                updateRecord3.versionCode = string4;
                                                updateRecord3.title = cursor2.getString(cursor2.getColumnIndexOrThrow("dialog_title"));
                                                // An empty title or content falls back to string
                                                // resources; the title is formatted with the
                                                // package's app label.
                                                if (TextUtils.isEmpty(updateRecord3.title)) {
                                                    updateRecord3.title = context.getApplicationContext().getString(R.string.dialog_europe_app_title, CommonUtil.getAppLabel(context, string3));
                                                }
                                                updateRecord3.content = cursor2.getString(cursor2.getColumnIndexOrThrow("dialog_content"));
                                                if (TextUtils.isEmpty(updateRecord3.content)) {
                                                    updateRecord3.content = context.getApplicationContext().getString(R.string.dialog_europe_app_content);
                                                }
                                                // These dialogs always offer cancel; the
                                                // is_display_cancel column is not consulted here.
                                                updateRecord3.showCancel = true;
                                                updateRecord3.filePath = cursor2.getString(cursor2.getColumnIndexOrThrow("file_name"));
                                                if (7 == i7) {
                                                    updateRecord3.dialogType = 2;
                                                } else {
                                                    updateRecord3.dialogType = 1;
                                                }
                                                europeRecord = updateRecord3;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e3) {
                        e3.printStackTrace();
                    } finally {
                        if (cursor2 != null) {
                            cursor2.close();
                        }
                    }
                    // If no row qualifies, the branch ends without touching any preference.
                    if (europeRecord == null) {
                        Logger.logC(str, "check popUpEuropeAppDialog return, cause appPopDialogInfo is null");
                        return;
                    }
                    String str2 = europeRecord.pkgName;
                    String str3 = europeRecord.versionCode;
                    long currentTimeMillis3 = System.currentTimeMillis();
                    SharedPreferences confirmPrefs = context.getSharedPreferences("app_pop_dialog_confirm_info", 0);
                    // The show time and the version are committed under keys built from the
                    // package name, before showDialog runs.
                    String showTimeKey = androidx.activity.result.TextOutlines.concat(str2, "_showDialogTime");
                    SharedPreferences.Editor edit4 = confirmPrefs.edit();
                    edit4.putLong(showTimeKey, currentTimeMillis3);
                    edit4.commit();
                    String versionKey = str2 + "_version";
                    SharedPreferences.Editor edit5 = confirmPrefs.edit();
                    edit5.putString(versionKey, str3);
                    edit5.commit();
                    updateDialogManager2.showDialog(europeRecord, sauMessageHandler2);
                    return;
                }
                return;
            case 2:
                // Identical events share one key in eventCache.data, and a new entry starts at
                // count 1.
                EventCache eventCache = (EventCache) owner;
                Context context2 = (Context) payload;
                TrackEvent trackEvent = (TrackEvent) extra;
                String str4 = trackEvent.category;
                String str5 = trackEvent.action;
                String str6 = trackEvent.label;
                // The key is built from category, action and label. eventCache.version, by
                // contrast, counts every recorded event, not distinct keys.
                String j4 = androidx.activity.result.TextOutlines.concat(str4, str5, str6);
                EventEntry eventEntry = (EventEntry) ((ArrayMap) eventCache.data).get(j4);
                if (eventEntry == null) {
                    EventEntry eventEntry2 = new EventEntry(str4, str5, str6);
                    eventEntry2.count++;
                    ((ArrayMap) eventCache.data).put(j4, eventEntry2);
                } else {
                    eventEntry.count++;
                }
                // When an event brings the counter to 100, the cache is flushed at once. When an
                // event brings it to 1, a flush is scheduled instead. Counts 2 through 99 schedule
                // nothing.
                int i8 = eventCache.version + 1;
                eventCache.version = i8;
                if (i8 >= 100) {
                    eventCache.flushEvents(context2);
                } else if (i8 == 1) {
                    int i9 = HandlerGroup.TYPE;
                    HandlerGroup group = HandlerRegistry.instance;
                    boolean hasMessages;
                    // Under the group lock, a pending flush shows up as message 1 on the live
                    // handler or, before any handler exists, as an entry under key 1 in
                    // pendingTasks.
                    synchronized (group) {
                        Handler handler = group.handler;
                        if (handler != null) {
                            hasMessages = handler.hasMessages(1);
                        } else {
                            hasMessages = group.pendingTasks.get(1) != null;
                        }
                    }
                    // A new flush runnable, wrapping the cache and the context, is created only
                    // when none is pending.
                    if (!hasMessages) {
                        androidx.core.content.res.DeferredAction runnable = new androidx.core.content.res.DeferredAction(9, eventCache, context2);
                        synchronized (group) {
                            Handler handler = group.handler;
                            // With a handler, the flush runs 300000 ms (5 minutes) later. Without
                            // one, the runnable is parked in pendingTasks under key 1 inside a
                            // ResourceHolder, and no delay is attached.
                            if (handler != null) {
                                handler.postDelayed(runnable, 300000L);
                            } else {
                                group.pendingTasks.put(1, new ResourceHolder(runnable));
                            }
                        }
                    }
                }
                return;
            default:
                UpdateDialogManager updateDialogManager3 = (UpdateDialogManager) owner;
                // Nothing is shown while this manager's own dialog or either OpexDialogHelper
                // dialog is showing.
                if (updateDialogManager3.isDialogShowing()) {
                    Logger.logC("AppDialogUtil", "is show now, return.");
                    return;
                }
                OpexDialogHelper opexDialogHelper = OpexDialogHelper.getInstance();
                Dialog dialog = opexDialogHelper.updateDialog;
                boolean z = dialog != null && dialog.isShowing();
                Dialog dialog2 = opexDialogHelper.installDialog;
                boolean z2 = dialog2 != null && dialog2.isShowing();
                if (z || z2) {
                    Logger.logC("AppDialogUtil", "opex dialog is show now, return.");
                    return;
                }
                UpdateRecord updateRecord4 = (UpdateRecord) payload;
                // dialogType 2 builds the install dialog and 1 the download-and-install dialog;
                // any other value returns without showing anything.
                int i11 = updateRecord4.dialogType;
                Handler handler2 = (Handler) extra;
                Context context3 = updateDialogManager3.context;
                if (2 == i11) {
                    // The theme is applied to the wrapper before the builder is created from it.
                    ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(context3, R.style.AppTheme);
                    String str7 = DialogStrings.TAG;
                    ThemeHelper.INSTANCE.apply(contextThemeWrapper);
                    COUISecurityAlertDialogBuilder cOUISecurityAlertDialogBuilder = new COUISecurityAlertDialogBuilder(contextThemeWrapper);
                    updateDialogManager3.builder = cOUISecurityAlertDialogBuilder;
                    cOUISecurityAlertDialogBuilder.d(R.string.app_pop_dialog_cancel, new DialogButtonListener(cOUISecurityAlertDialogBuilder));
                    COUISecurityAlertDialogBuilder cOUISecurityAlertDialogBuilder2 = updateDialogManager3.builder;
                    cOUISecurityAlertDialogBuilder2.e(R.string.app_pop_dialog_only_install, new DialogButtonListener(cOUISecurityAlertDialogBuilder2));
                    COUISecurityAlertDialogBuilder cOUISecurityAlertDialogBuilder3 = updateDialogManager3.builder;
                    // PkgUpdateGate receives the manager, the record and the handler through its
                    // installCountStore, context and patchFailedStore fields, and is stored in the
                    // builder's J field.
                    PkgUpdateGate pkgUpdateGate = new PkgUpdateGate();
                    pkgUpdateGate.installCountStore = updateDialogManager3;
                    pkgUpdateGate.context = updateRecord4;
                    pkgUpdateGate.patchFailedStore = handler2;
                    cOUISecurityAlertDialogBuilder3.J = pkgUpdateGate;
                    updateDialogManager3.builder.q = 2038;
                    updateDialogManager3.builder.h(updateRecord4.title);
                    updateDialogManager3.builder.c(updateRecord4.content);
                    // The dialog can't be cancelled; G follows showCancel, while H is false in
                    // both cases.
                    updateDialogManager3.builder.setCancelable(false);
                    if (updateRecord4.showCancel) {
                        updateDialogManager3.builder.H = false;
                        updateDialogManager3.builder.G = true;
                    } else {
                        updateDialogManager3.builder.H = false;
                        updateDialogManager3.builder.G = false;
                    }
                    // The shown dialog is kept on the manager as its dialog field.
                    updateDialogManager3.dialog = updateDialogManager3.builder.show();
                    return;
                }
                if (1 == i11) {
                    int networkState = SauStrategy.getNetworkState(context3);
                    // On network state 1, a notice line is appended to the record's content in
                    // place. Running this again with the same record appends it a second time.
                    if (1 == networkState) {
                        updateRecord4.content += System.lineSeparator() + context3.getResources().getString(R.string.app_pop_dialog_append_mobile_net_text);
                    }
                    ContextThemeWrapper contextThemeWrapper2 = new ContextThemeWrapper(context3, R.style.AppTheme);
                    String str8 = DialogStrings.TAG;
                    ThemeHelper.INSTANCE.apply(contextThemeWrapper2);
                    COUISecurityAlertDialogBuilder cOUISecurityAlertDialogBuilder4 = new COUISecurityAlertDialogBuilder(contextThemeWrapper2);
                    updateDialogManager3.builder = cOUISecurityAlertDialogBuilder4;
                    cOUISecurityAlertDialogBuilder4.d(R.string.app_pop_dialog_cancel, new DialogButtonListener(cOUISecurityAlertDialogBuilder4));
                    COUISecurityAlertDialogBuilder cOUISecurityAlertDialogBuilder5 = updateDialogManager3.builder;
                    cOUISecurityAlertDialogBuilder5.e(R.string.app_pop_dialog_download_install, new DialogButtonListener(cOUISecurityAlertDialogBuilder5));
                    // UpdateDialogListener receives the network state along with the manager, the
                    // record and the handler.
                    updateDialogManager3.builder.J = new UpdateDialogListener(updateDialogManager3, updateRecord4, networkState, handler2);
                    updateDialogManager3.builder.q = 2038;
                    updateDialogManager3.builder.c(updateRecord4.content);
                    updateDialogManager3.builder.h(updateRecord4.title);
                    updateDialogManager3.builder.setCancelable(false);
                    if (updateRecord4.showCancel) {
                        updateDialogManager3.builder.H = false;
                        updateDialogManager3.builder.G = true;
                    } else {
                        updateDialogManager3.builder.H = false;
                        updateDialogManager3.builder.G = false;
                    }
                    updateDialogManager3.dialog = updateDialogManager3.builder.show();
                    return;
                }
                return;
        }
    }
}
