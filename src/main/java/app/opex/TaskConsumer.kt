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
import java.util.EnumSet
import java.util.function.Consumer
import java.util.function.Function
import java.util.regex.Pattern
import org.apache.commons.compress.archivers.Lister
import org.apache.commons.compress.archivers.dump.DumpArchiveEntry
import org.apache.commons.compress.archivers.dump.DumpArchiveInputStream
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry
import org.apache.commons.compress.archivers.zip.ZipFile
import org.apache.commons.compress.harmony.pack200.CPSignature
import org.apache.commons.compress.harmony.pack200.CpBands
import org.apache.commons.io.filefilter.AndFileFilter
import org.apache.commons.io.filefilter.IOFileFilter
import org.apache.commons.io.filefilter.OrFileFilter
import org.apache.commons.io.monitor.FileAlterationMonitor
import org.apache.commons.io.monitor.FileAlterationObserver
import org.apache.commons.lang3.ArchUtils
import org.apache.commons.lang3.CharSet
import org.apache.commons.lang3.EnumUtils
import org.apache.commons.lang3.Functions
import org.apache.commons.lang3.arch.Processor
import org.apache.commons.lang3.concurrent.BackgroundInitializer
import org.apache.commons.lang3.concurrent.MultiBackgroundInitializer
import org.apache.commons.lang3.function.Failable
import org.apache.commons.lang3.function.FailableConsumer
import org.apache.commons.lang3.text.StrBuilder
import java.util.concurrent.ExecutorService

/**
 * The kind decides how target and item are cast and what is done with them. A mismatched type
 * throws ClassCastException. Any kind not listed goes to the QueryTask branch.
 */
class TaskConsumer : Consumer<Any?> {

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
                    // Only an entry with exactly one "=" is kept. "a=b=c" gives three parts. "a="
                    // gives one part because the trailing empty part is dropped. "=b" passes here
                    // but is rejected below for its empty key.
                    if (splitArr.size == 2) {
                        val key = splitArr[0]
                        val value = splitArr[1]
                        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                            it.second[key] = value
                        }
                    }
                }
            }
            1 -> {
                val feature = target as ResponsiveUIFeature
                val windowFeature = item as WindowFeature
                val liveData = feature.b
                // setValue may only be called on the main thread. Other threads post, so the
                // update is delivered later.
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
                // Registering the same switch key a second time fails instead of replacing the
                // first entry.
                if (switches.containsKey("sau_app_auto_update_enhanced_service")) {
                    throw IllegalArgumentException(
                        "Switch key sau_app_auto_update_enhanced_service is duplicated by: " + entry.javaClass.simpleName
                    )
                }
                entry.a = provider.a
                switches.put("sau_app_auto_update_enhanced_service", entry)
                provider.c.add(entry.a())
            }
            5 -> ZipFile.a(target as ZipFile, item as ZipArchiveEntry)
            6 -> CpBands.d(target as CpBands, item as CPSignature)
            14 -> EnumUtils.a(target as EnumSet<*>, item as Enum<*>)
            3 -> Lister.a(target as Lister, item as TarArchiveEntry)
            4 -> DumpArchiveInputStream.a(target as DumpArchiveInputStream, item as DumpArchiveEntry)
            15 -> Functions.i(target as Functions.FailableConsumer<Any?, *>, item)
            // The item is recorded on the target as suppressed and is not thrown.
            7 -> (target as Exception).addSuppressed(item as IOException)
            8 -> (target as IOException).addSuppressed(item as IOException)
            13 -> (target as CharSet).add(item as String?)
            17 -> (target as PrintStream).println(item as String?)
            12 -> ArchUtils.a(target as Processor, item as String?)
            9 -> (target as AndFileFilter).addFileFilter(item as IOFileFilter?)
            10 -> (target as OrFileFilter).addFileFilter(item as IOFileFilter?)
            11 -> (target as FileAlterationMonitor).addObserver(item as FileAlterationObserver?)
            // The result of apply is discarded.
            19 -> (target as Function<Any?, Any?>).apply(item)
            20 -> Failable.c(target as FailableConsumer<Any?, *>, item)
            16 -> MultiBackgroundInitializer.b(target as ExecutorService, item as BackgroundInitializer<*>)
            21 -> (target as StrBuilder).append(item)
            18 -> (target as PrintWriter).println(item as String?)
            else -> (target as QueryTask).let {
                val pkgName = item as String
                var result = false
                run {
                    val arr =
                        arrayOf(pkgName)
                    var newVersionCode = 0
                    // The installed version is read before the pending record, so the comparison
                    // below uses this earlier snapshot.
                    val oldVersionCode: Int =
                        CommonUtil.getInstalledVersionCode(it.context, pkgName)
                    var fileName: String? = null
                    var patchFileName: String? = null
                    var cleaned = false
                    val cursor: Cursor? =
                        it.context.contentResolver.query(
                            UpdateInfo.contentUri,
                            DbHelper.PATCH_PENDING_COLUMNS,
                            "pkg_name=?",
                            arr,
                            null
                        )
                    // If reading the row throws, the cursor is closed before rethrowing. On the
                    // normal path it is closed right after this block.
                    if (cursor != null) {
                        try {
                            // Only the first matching row is used; any others are ignored.
                            if (cursor.moveToFirst()) {
                                result = true
                                newVersionCode = cursor.getInt(cursor.getColumnIndexOrThrow("new_version_code"))
                                fileName = cursor.getString(cursor.getColumnIndexOrThrow("file_name"))
                                patchFileName = cursor.getString(cursor.getColumnIndexOrThrow("patch_file_name"))
                            }
                        } catch (e: Throwable) {
                            cursor.close()
                            throw e
                        }
                    }
                    cursor?.close()
                    // A pending record is stale when its version is not newer than the installed
                    // one (new 5, installed 5 is stale) or when the package is gone. Only then are
                    // the record and both files deleted.
                    if (result && (newVersionCode <= oldVersionCode
                                || SauUtils.isPackageRemoved((it.context), pkgName))
                    ) {
                        DbHelper.deletePkgUpdateInfo((it.context), pkgName)
                        DbHelper.deleteFile(fileName)
                        DbHelper.deleteFile(patchFileName)
                        cleaned = true
                    }
                    if (cleaned) {
                        Logger.logA("QueryAppListRunnable",
                            "clean pkg=$pkgName"
                        )
                    } else {
                        // Reached when no pending row exists or the pending row is still newer.
                        SauUtils.queryAppDown((it.context), pkgName)
                    }
                }
            }
        }
    }
}
