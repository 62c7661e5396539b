/*
 * Loads animation compositions from JSON or ZIP streams, optionally through a cache file, and also
 * acts as a Gson object constructor, a Flow that runs a suspend block, and a download callback for
 * an app service. The non-empty methods each cast target to the type their role needs, so calling
 * one whose type target does not hold throws ClassCastException.
 */
package app.animation

import android.content.Context

import com.android.providers.downloads.DownloadInfoData
import com.oplus.anim.AnimationCompositionFactory
import com.oplus.anim.AnimationResult
import com.oplus.providers.downloads.DownloadStatesCallback
import com.valberen.sau.opex.service.OpexWorkService
import com.valberen.sau.service.SAUAppService

import app.log.ErrorLog
import utils.PathHelper

import app.coroutine.CoroutineLambda

import app.coroutines.FlowScope

import com.google.gson.JsonIOException

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipInputStream

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import app.opex.common.Logger

import com.google.gson.internal.ObjectConstructor
import com.google.gson.internal.UnsafeAllocator

import functions.SuspendBlock

import kotlin.coroutines.coroutineContext

/**
 * type only steers construct: 2 allocates the class held in target, and any other value throws.
 */
class AnimationCacheLoader(
    @JvmField val type: Int,
    @JvmField val target: Any?
) : ObjectConstructor<Any?>, DownloadStatesCallback, Flow<Any?> {

    constructor(cache: EffectAnimCache, recorder: ContentProviderRecorder?) : this(0, cache)

    constructor(block: SuspendBlock) : this(5, block as CoroutineLambda)

    /** 加载动画资源（JSON或ZIP） */
    @Throws(IOException::class)
    fun loadComposition(context: Context, cacheKey: String, stream: InputStream, contentType: String?, varArg: String?): AnimationResult {
        // A null content type counts as JSON, so only a .lottie key can still make the input ZIP.
        var responseConent = contentType
        if (responseConent == null) {
            responseConent = "application/json"
        }
        // Key example: "anim.lottie?v=2" splits to "anim.lottie", which ends in ".lottie", so it
        // is read as ZIP whatever the content type says.
        val isZip = responseConent.contains("application/zip") ||
                responseConent.contains("application/x-zip") || responseConent.contains("application/x-zip-compressed") ||
                PathHelper.endsWith(cacheKey.split("?")[0], ".lottie")
        val cache = target as EffectAnimCache

        val cacheFormat: CacheFileFormat
        val result = if (isZip) {
            ErrorLog.trace()
            cacheFormat = CacheFileFormat.ZIP
            // With varArg set, the stream is first written to a cache file and parsed back from it
            // under cacheKey; otherwise it is parsed directly with no key.
            if (varArg != null) {
                val cacheFile = cache.writeCacheFile(cacheKey, stream, cacheFormat)
                AnimationCompositionFactory.fromZipStream(context, ZipInputStream(FileInputStream(cacheFile)), cacheKey)
            } else {
                AnimationCompositionFactory.fromZipStream(context, ZipInputStream(stream), null as String?)
            }
        } else {
            ErrorLog.trace()
            cacheFormat = CacheFileFormat.JSON
            if (varArg != null) {
                val cacheFile = cache.writeCacheFile(cacheKey, stream, cacheFormat)
                AnimationCompositionFactory.fromJsonInputStream(FileInputStream(cacheFile.absolutePath), cacheKey)
            } else {
                AnimationCompositionFactory.fromJsonInputStream(stream, null)
            }
        }

        // Only when caching is on and a composition was produced is the file promoted: every
        // ".temp" is removed from the path of the name buildCacheFileName gives. A failed rename
        // is only logged, and the result is still returned.
        if (varArg != null && result.value != null) {
            val fileName = EffectAnimCache.buildCacheFileName(cacheKey, cacheFormat, true)
            val tempFile = File(cache.getCacheDirectory(), fileName)
            val finalFile = File(tempFile.absolutePath.replace(".temp", ""))
            val renamed = tempFile.renameTo(finalFile)
            finalFile.toString()
            ErrorLog.trace()
            if (!renamed) {
                ErrorLog.error("Unable to rename cache file ${tempFile.absolutePath} to ${finalFile.absolutePath}.")
            }
        }
        return result
    }

    // type 2 builds an instance of the class held in target; any other type throws with target as message
    override fun construct(): Any? = when (type) {
        2 -> {
            // UnsafeAllocator creates the object without running a constructor, so fields start at
            // JVM defaults; failures are rethrown with the original cause.
            val clazz = target as Class<*>?
            try {
                UnsafeAllocator.INSTANCE.newInstance(clazz)
            } catch (e: Exception) {
                throw RuntimeException(
                    "Unable to create instance of $clazz. " +
                        "Registering an InstanceCreator or a TypeAdapter for this type, " +
                        "or adding a no-args constructor may fix this problem.", e
                )
            }
        }
        else -> throw JsonIOException(target as String?)
    }

    /**
     * Runs the stored block once per collect, with a FlowScope over the collector and the caller's
     * context. releaseIntercepted sits in finally, so it also runs when the block throws or is
     * cancelled.
     */
    override suspend fun collect(collector: FlowCollector<Any?>) {
        val scope = FlowScope(collector, coroutineContext)
        try {
            (target as SuspendBlock).invoke(scope)
        } finally {
            scope.releaseIntercepted()
        }
    }

    /**
     * Only the first list item is examined, and only if it comes from the expected package with a
     * non-empty extra.
     */
    override fun onDownloadUpdated(list: List<DownloadInfoData>?) {
        if (list == null) return
        val firstItem = list.get(0) as DownloadInfoData? ?: return
        val pkg = firstItem.mPackage
        if (!"com.oplus.sau".equals(pkg)) return
        Logger.logInfoC("SAUAppService", "onDownloadUpdated: type=${firstItem.mMimeType}, extra=${firstItem.mExtra}")
        val extraStr = firstItem.mExtra
        if (extraStr == null || "".equals(extraStr)) return
        val sauService = target as SAUAppService
        // the download kind is the first '&'-separated part of extra
        val firstPart = if ("".equals(extraStr)) null else extraStr.split("&")[0]
        if (firstPart == null || "".equals(firstPart)) return
        // apk, zip and datares post messages 2003, 5004 and 12004 to the service handler with the
        // item as obj, opex goes to OpexWorkService, and other kinds are dropped; e.g. extra
        // "zip&x" gives message 5004.
        if (firstPart.equals("apk")) {
            val msg = sauService.serviceHandler.obtainMessage(2003)
            msg.obj = firstItem
            sauService.serviceHandler.sendMessage(msg)
        } else if (firstPart.equals("zip")) {
            val msg = sauService.serviceHandler.obtainMessage(5004)
            msg.obj = firstItem
            sauService.serviceHandler.sendMessage(msg)
        } else if (firstPart.equals("datares")) {
            val msg = sauService.serviceHandler.obtainMessage(12004)
            msg.obj = firstItem
            sauService.serviceHandler.sendMessage(msg)
        } else if (firstPart.equals("opex")) {
            OpexWorkService.sendDownloadInfo(sauService.context, firstItem)
        }
    }

    /**
     * Deletions, insertions and timeouts are ignored.
     */
    override fun onDownloadDeleted(list: List<DownloadInfoData>?) {
    }

    override fun onDownloadInserted(list: List<DownloadInfoData>?) {
    }

    override fun onDownloadTimeout(list: List<DownloadInfoData>?) {
    }


}
