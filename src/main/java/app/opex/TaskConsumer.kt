/*
 * Packs several unrelated consumers into one class, picking the behaviour by kind and casting
 * target and each item to the types that kind expects. The kinds parse key=value text into a map,
 * forward window features, register a settings switch, attach suppressed exceptions, print lines,
 * apply a function, or check a package's pending patch record. A kind that does not match the
 * runtime types throws ClassCastException. Any unlisted kind falls through to the package check,
 * which needs a QueryTask target.
 */
package app.opex

import android.database.Cursor
import android.os.Looper
import android.text.TextUtils
import app.crypto.util.SauUtils
import app.opex.common.CommonUtil
import app.opex.common.Logger
import app.opex.common.SauSettingsEntry
import app.update.db.DbHelper
import app.update.db.UpdateInfo
import app.update.patch.QueryTask
import com.garberex.component.responsiveui.ResponsiveUIFeature
import com.garberex.component.responsiveui.status.WindowFeature
import com.oplus.settingstilelib.application.SwitchesProvider
import java.io.IOException
import java.io.PrintStream
import java.io.PrintWriter
import java.util.function.Consumer
import java.util.function.Function
import java.util.regex.Pattern

class TaskConsumer : Consumer<Any?> {

    /**
     * Chosen at construction and fixed, so one instance always follows the same branch of accept.
     */
    private val kind: Int
    private val target: Any?

    constructor(kind: Int, target: Any?) : super() {
        this.kind = kind
        this.target = target
    }

    override fun accept(item: Any?) {
        when (kind) {
            0 -> (target as OpexLocalCfg).let {
                val splitStr = item as String?
                if (!TextUtils.isEmpty(splitStr)) {
                    // java split semantics: trailing empty parts are dropped
                    val splitArr = Pattern.compile("=").split(splitStr)
                    // Only exactly two parts are kept. "a=b" passes; "a=b=c" gives three parts and
                    // is skipped; "a=" gives one part because the trailing empty part is dropped.
                    if (splitArr.size == 2) {
                        val key = splitArr[0]
                        val value = splitArr[1]
                        // "=b" splits into an empty key and "b", so it passes the size check but
                        // is rejected here.
                        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                            (it.second as HashMap<String, String>)[key] = value
                        }
                    }
                }
            }
            1 -> {
                val feature = target as ResponsiveUIFeature
                val windowFeature = item as WindowFeature
                val liveData = feature.b
                // On the main thread the value is set directly; from any other thread it is posted
                // instead.
                if (Looper.getMainLooper().thread == Thread.currentThread()) {
                    liveData.setValue(windowFeature)
                } else {
                    liveData.postValue(windowFeature)
                }
            }
            2 -> {
                val entry = item as SauSettingsEntry
                val provider = target as SwitchesProvider
                if (TextUtils.isEmpty("sau_app_auto_update_enhanced_service")) {
                    throw NullPointerException("Switch key cannot be null: " + entry.javaClass.simpleName)
                }
                val switches = provider.b
                // A key that is already registered makes registration fail instead of overwriting
                // the earlier entry.
                if (switches.containsKey("sau_app_auto_update_enhanced_service")) {
                    throw IllegalArgumentException(
                        "Switch key sau_app_auto_update_enhanced_service is duplicated by: " + entry.javaClass.simpleName
                    )
                }
                // The entry's authority is assigned before it is stored and before its settings
                // bundle is built and added.
                entry.authority = provider.a
                switches.put("sau_app_auto_update_enhanced_service", entry)
                provider.c.add(entry.buildSettingsBundle())
            }
            // Records the IOException item as suppressed on the target exception.
            7 -> (target as Exception).addSuppressed(item as IOException)
            8 -> (target as IOException).addSuppressed(item as IOException)
            17 -> (target as PrintStream).println(item as String?)
            // Applies the function for its side effects; the result is discarded.
            19 -> (target as Function<Any?, Any?>).apply(item)
            18 -> (target as PrintWriter).println(item as String?)
            else -> (target as QueryTask).let {
                val pkgName = item as String
                // Becomes true only when a pending patch row exists for the package.
                var result = false
                run {
                    val arr =
                        arrayOf(pkgName)
                    var newVersionCode = 0
                    val oldVersionCode: Int =
                        CommonUtil.getInstalledVersionCode(it.context, pkgName)
                    var fileName: String? = null
                    var patchFileName: String? = null
                    var cleaned = false
                    // If the query returns null, result stays false, nothing is cleaned, and the
                    // package goes straight to the download query.
                    val cursor: Cursor? =
                        it.context.contentResolver.query(
                            UpdateInfo.contentUri,
                            DbHelper.PATCH_PENDING_COLUMNS,
                            "pkg_name=?",
                            arr,
                            null
                        )
                    if (cursor != null) {
                        try {
                            // Only the first matching row is read.
                            if (cursor.moveToFirst()) {
                                result = true
                                newVersionCode = cursor.getInt(cursor.getColumnIndexOrThrow("new_version_code"))
                                fileName = cursor.getString(cursor.getColumnIndexOrThrow("file_name"))
                                patchFileName = cursor.getString(cursor.getColumnIndexOrThrow("patch_file_name"))
                            }
                        } catch (e: Throwable) {
                            // On an exception the cursor is closed before rethrowing; on success
                            // it is closed just below.
                            cursor.close()
                            throw e
                        }
                    }
                    cursor?.close()
                    // The pending data is stale if its version is not newer than the installed one
                    // or the package is gone. For example, pending 120 against installed 120
                    // deletes the record and both files.
                    if (result && (newVersionCode <= oldVersionCode
                                || SauUtils.isPackageRemoved((it.context), pkgName))
                    ) {
                        DbHelper.deletePkgUpdateInfo((it.context), pkgName)
                        DbHelper.deleteFile(fileName)
                        DbHelper.deleteFile(patchFileName)
                        cleaned = true
                    }
                    // Cleaned packages are only logged; every other package goes on to the
                    // download query.
                    if (cleaned) {
                        Logger.logA("QueryAppListRunnable",
                            "clean pkg=$pkgName"
                        )
                    } else {
                        SauUtils.queryAppDown((it.context), pkgName)
                    }
                }
            }
        }
    }
}
