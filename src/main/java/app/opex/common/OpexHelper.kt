/*
 * Collects static helpers for an Opex package workflow. They read and write OpexInfo rows through
 * a content provider keyed by business_code, decide whether a download or install may go ahead,
 * schedule a nightly alarm aimed at OpexWorkService, and report events both to a stats endpoint
 * and through SauUtils.reportDcsEvent. Server reports that fail are kept in a backup file for a
 * later retry. Most database writers first call queryOpexInfoByBiz, which runs through
 * queryOpexInfosBySelection and cursorToOpexInfos, so one row per business code is assumed.
 * Alongside sit keyframe parsers, sRGB colour blending, coroutine plumbing and reflective view
 * calls.
 */
package app.opex.common

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.database.sqlite.SQLiteException
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Build
import android.os.StatFs
import android.preference.PreferenceManager
import android.provider.Settings
import android.text.TextUtils
import android.util.Base64
import android.util.Log
import android.util.Pair
import android.view.View
import android.widget.FrameLayout

import app.kotlin.core.Failure
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.intrinsics.intercepted

import com.oplus.os.OplusBuild
import com.valberen.sau.opex.service.OpexWorkService

import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.FileReader
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.StringReader
import java.security.SecureRandom
import java.util.Arrays
import java.util.Calendar
import java.util.Random
import java.util.zip.ZipFile

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import app.keyframe.ShapeKeyframes as AnimatableFloatValue
import app.keyframe.TypedKeyframes as AnimatableValue
import codec.CharTable
import crypto.CryptoException
import crypto.CryptoManager
import app.opex.data.DownloadDbHelper
import app.opex.data.OpexInfo
import display.DisplayUtils
import app.datares.DownloadHelper
import app.json.JsonReader
import app.json.JsonReader as JsonStreamReader
import app.animation2.Keyframe
import app.animation.EffectAnimCache as ResourceCache
import app.animation.AnimationCacheLoader as ResourceFetcher
import model.GradientColor
import app.opex.MountResult
import app.opex.OpexConfig
import app.opex.ResultCollector
import app.opex.TaskConsumer2
import parser.BasicParser
import parser.GradientColorParser
import parser.KeyframesParser
import push.quick.OpexQuickConfig
import app.crypto.util.SauUtils
import security.CryptoConfig
import app.config.SauStrategy
import app.opex2.OpexUtils
import app.opex2.StreamLineReader
import app.opex2.StringMapPair

/**
 * Shared static helpers for OTA/Opex workflows.
 */
object OpexHelper {

    /**
     * Created once by getSharedPrefsHelper under a lock on the class and reused afterwards. It
     * stays null until that first call.
     */
    @JvmField
    var sharedPrefsHelper: ConfigReader? = null

    /**
     * Within this object the counter is only ever lowered, by decrementRetryCount, which stops at
     * zero.
     */
    @JvmField
    var retryCount = 0

    /**
     * Volatile, so a value stored by one thread is visible to readers on other threads. Nothing in
     * this object reads or writes it.
     */
    @Volatile
    @JvmField
    var resourceFetcher: ResourceFetcher? = null

    /**
     * Volatile for the same cross-thread visibility as resourceFetcher. This object never touches
     * it either.
     */
    @Volatile
    @JvmField
    var resourceCache: ResourceCache? = null

    /**
     * Written by getOsVersionCode on every call with the class name that it then loads before
     * reading the SDK version.
     */
    @JvmField
    var osBuildClassName: String? = null

    /**
     * Acts as CoroutineContext.get for a single-element context: it returns the element only when
     * its own key is the one asked for, otherwise null.
     */
    @JvmStatic
    fun getElement(element: CoroutineContext.Element, key: CoroutineContext.Key<*>): CoroutineContext.Element? {
        return if (element.key != key) null else element
    }

    /**
     * 更新 opex info，不过会判断这个版本是否已经下载
     *
     * @param info 新的info
     * @throws SQLiteException 更新的条件不满足时候会抛出异常。
     * 例如：
     * 1. 这个 opex 版本已经在下载，或者更新进行中。
     */
    @JvmStatic
    @Throws(SQLiteException::class)
    fun updateOpexInfo(context: Context?, info: OpexInfo) {
        // The stored row for the same business code decides the outcome. A missing row throws. An
        // equal version whose stored status is zero or below is reset to status 0 and rewritten.
        // An equal version with a positive status only syncs the description and then throws. A
        // version that differs in either direction first sends the old row through
        // handleUnknownStatus, which throws for statuses it does not list.
        if (context == null) {
            throw IllegalArgumentException("context is null")
        }

        val opexInfo = queryOpexInfoByBiz(context, info.businessCode)
        if (opexInfo == null) {
            val msg = info.businessCode + " not in db. update failed"
            throw SQLiteException(msg)
        } else if (opexInfo.versionCode == info.versionCode) {
            // Example: stored version 5 with status 3, and incoming version 5, ends in the
            // SQLiteException below. The same stored version with status -1 lets the whole row be
            // overwritten with status 0.
            if (opexInfo.status <= 0) {
                // 允许更新
                info.status = 0
            } else {
                // 只更新 description
                if (!opexInfo.description.equals(info.description)) {
                    // Only the description column is written here, before the throw. A text change
                    // on an already downloaded version still reaches the database while every
                    // other column stays frozen.
                    val contentResolver = context.contentResolver
                    val values = ContentValues()
                    values.put("description", info.description)
                    contentResolver.update(
                        OpexInfo.contentUri,
                        values,
                        "business_code=?",
                        arrayOf(opexInfo.businessCode)
                    )
                    Logger.logDebug(
                        "O",
                        "OpexDbHelper",
                        "description has update."
                    )
                }
                val msg = info.businessCode + " update same ver. ver=" + info.versionCode + " ,this info has been downloaded, can't update. status=" + opexInfo.status
                throw SQLiteException(msg)
            }
        } else if (opexInfo.versionCode < info.versionCode) {
            // 高版本覆盖低版本，允许更新
            handleUnknownStatus(context, opexInfo)
        } else { // db 中版本更高
            // if db info is unknown type
            // just try to handle. and continue update
            handleUnknownStatus(context, opexInfo)
        }

        // update opexInfo
        val contentResolver = context.contentResolver
        // toContentValues writes the full incoming info, unlike the toUpdateValues used by
        // updateOpexInfoChecked. The where clause uses the incoming code, which equals the stored
        // one because the lookup above was made with it.
        val values = info.toContentValues()
        contentResolver.update(
            OpexInfo.contentUri,
            values,
            "business_code=?",
            arrayOf(info.businessCode)
        )
    }

    @JvmStatic
    fun getBooleanPref(context: Context?, key: String?, defValue: Boolean, logPrefix: String?): Boolean {
        // With a null context the default comes back without any read. On this path logPrefix must
        // be non-null because of the forced unwrap in the log text.
        if (context == null) {
            Logger.logErrorC("SharedPrefsHelper", logPrefix!! + ": null context")
            return defValue
        }
        val value = getSharedPrefsHelper(context).getBoolean(key, defValue)
        // An empty or null prefix silences only the success log; the preference is still read.
        if (!TextUtils.isEmpty(logPrefix)) {
            Logger.logC("SharedPrefsHelper", "$logPrefix: get $value")
        }
        return value
    }

    /**
     * 静默更新 opex info，内部会调用 [updateOpexInfoChecked]，并捕获了异常。
     *
     * @param info 新的info
     * @see updateOpexInfoChecked
     */
    @JvmStatic
    fun updateOpexInfoQuietly(context: Context?, info: OpexInfo?) {
        // Any exception is logged and dropped, including the IllegalArgumentException for null
        // input and the SQLiteException for a lower version. Callers therefore get no signal when
        // nothing was written.
        try {
            updateOpexInfoChecked(context, info)
        } catch (e: Exception) {
            Logger.logError(
                "O",
                "OpexDbHelper",
                ",handle update all opex info err. msg=" + e.message
            )
        }
    }

    /**
     * 从逗号分隔的提醒间隔中取出第 index 个，取不到时返回 -1
     */
    @JvmStatic
    fun getReminderInterval(index: Int, intervals: String?): Int {
        // Example: intervals "10, 30,60" with index 1 gives 30, and index 3 gives -1. A null or
        // empty string gives -1 whatever the index.
        if (TextUtils.isEmpty(intervals)) {
            return -1
        }
        val list = ArrayList<Int>()
        try {
            // Each piece is trimmed before parsing, and empty pieces from doubled or trailing
            // commas are skipped. A string without commas is parsed as one value.
            if (intervals!!.contains(",")) {
                for (item in intervals.split(",")) {
                    if (!TextUtils.isEmpty(item)) {
                        list.add(Integer.parseInt(item.trim()))
                    }
                }
            } else {
                list.add(Integer.parseInt(intervals.trim()))
            }
        } catch (e: NumberFormatException) {
            Logger.logErrorC(
                "ReminderStrategy",
                "There are illegal elements in the reminder array, get interval fail: " + e.message
            )
        }
        // Negative indexes pass this check. They reach the IndexOutOfBoundsException handler
        // below, which also returns -1.
        if (index >= list.size) {
            return -1
        }
        return try {
            list[index]
        } catch (e: IndexOutOfBoundsException) {
            -1
        }
    }

    /**
     * 更新 opex info，不会根据这个版本是否已经下载而拒绝更新
     *
     * @param info 新的info
     * @throws SQLiteException 更新的条件不满足时候会抛出异常。
     * 例如：
     * 1. db 中没有这个业务
     * 2. 传入信息中的版本号低于 db 中的版本号
     */
    @JvmStatic
    @Throws(SQLiteException::class)
    fun updateOpexInfoChecked(context: Context?, info: OpexInfo?) {
        // Unlike updateOpexInfo, the stored row's status is ignored here. Only a missing row or a
        // lower incoming version is rejected, so an equal version overwrites whatever state the
        // row is in.
        if (context == null) {
            throw IllegalArgumentException("context is null")
        }
        if (info == null) {
            throw IllegalArgumentException("opex info is null")
        }

        val opexInfo = queryOpexInfoByBiz(context, info.businessCode)
        if (opexInfo == null) {
            val msg = info.businessCode + " not in db."
            throw SQLiteException(msg)
        } else if (opexInfo.versionCode > info.versionCode) {
            val msg =
                "new ver is less then old ver. new=" + info.versionCode + " ,old=" + opexInfo.versionCode
            throw SQLiteException(msg)
        } else {
            // update opexInfo
            val contentResolver = context.contentResolver
            // toUpdateValues is used rather than toContentValues. Which columns each one carries
            // is defined on OpexInfo.
            val values = info.toUpdateValues()
            contentResolver.update(
                OpexInfo.contentUri,
                values,
                "business_code=?",
                arrayOf(info.businessCode)
            )
        }
    }

    /**
     * 执行 mount 命令，解析出当前已挂载的 opex 名称
     *
     * @return 已挂载的 opex 名称
     */
    @JvmStatic
    fun getMountOpexInfoList(): ArrayList<OpexInfo> {
        // Runs the shell mount command and gathers its output through a StreamLineReader built on
        // one shared builder. Each line is then handed to TaskConsumer2 together with a shared
        // name set and the result list.
        val list = ArrayList<OpexInfo>()
        var mountInfo: String
        try {
            val builder = StringBuilder()
            val process = Runtime.getRuntime().exec(arrayOf("sh", "-c", "mount"))
            val streamReader = StreamLineReader(builder)
            // Both the standard output and the error stream of the process are passed to the same
            // reader before waitFor.
            streamReader.accept(process.inputStream)
            streamReader.accept(process.errorStream)
            process.waitFor()
            Logger.logC("OpexUtils", "run cmd blocking: " + process.exitValue())
            mountInfo = builder.toString()
        } catch (e: Exception) {
            e.printStackTrace()
            Logger.logErrorC("OpexUtils", e.message)
            mountInfo = ""
        }

        // A failure while running the command leaves mountInfo empty, so the method returns an
        // empty list here instead of throwing.
        if (TextUtils.isEmpty(mountInfo)) {
            Logger.logWarn(
                "O",
                "OpexMountResult",
                "getRealLocalMountOpexInfoList: mount info is empty."
            )
            return list
        }

        try {
            BufferedReader(StringReader(mountInfo)).use { mountLineReader ->
                val mountNames = HashSet<String?>()
                // The empty HashSet goes to TaskConsumer2 together with the result list; what it
                // records is up to that consumer. Parse errors are logged, and entries added
                // before the error remain in the list.
                mountLineReader.lines().forEach(TaskConsumer2(0, mountNames, list))
            }
        } catch (e: Exception) {
            androidx.activity.result.TextOutlines.logException(e, "O", "OpexMountResult")
        }

        return list
    }

    /**
     * 把事件上报到服务器
     *
     * @return 服务器返回 200 时为 true
     */
    @JvmStatic
    fun feedbackToServer(context: Context?, eventType: String?, infoMap: HashMap<String?, String?>?): Boolean {
        // Request pipeline: build the headers and the JSON body, encrypt the body with a
        // CryptoManager session and add that session's protected key as a header, then post to the
        // statistics path under opexUrl. The response is decrypted, and its inner code field is
        // checked.
        Logger.logDebug("O", "OpexFeedbackUtils", "server feedback.")
        val headParam = getHeaderInfo(context)
        val jsonObject = getBodyInfo(eventType, infoMap)
        val session = CryptoManager.obtain()
        var body = jsonObject.toString()
        if (SauConfigKeys.printLog) {
            Logger.logDebug("O", "RequestBuilder", "body: $body")
        }
        // If encryption throws, body keeps the plain JSON and no protectedKey header is added, yet
        // the request is still built and sent.
        try {
            body = SauUtils.encryptString(session, body)
            Logger.logDebug("O", "RequestBuilder", "encrypt:$body")
            headParam.add(create("protectedKey", session.getProtectedKey("opex")))
        } catch (e: Exception) {
            Logger.logError("O", "RequestBuilder", "failed to encrypt: " + e.message)
        } finally {
            // The session is released in finally, so each obtain is paired with one release even
            // when encryption fails.
            CryptoManager.release(session)
        }
        // Headers added after this log line are not part of the logged list: carrier, brand and
        // the hashed device id.
        Logger.logDebug("O", "RequestBuilder", "header: " + headParam.toString())
        headParam.add(create("nvCarrier", CommonUtil.getPipelineCarrier()))
        headParam.add(create("brand", Build.BRAND))
        // The device id goes through CommonUtil.getSha256 before it is put in a header.
        headParam.add(create("deviceId", CommonUtil.getSha256(OpenIdHelper.getIdSafe(context))))
        val request = buildPostRequest("${SauConfigKeys.opexUrl}statistics", headParam, body)
        var result = false
        // buildPostRequest returns null when the URL or body is empty, or when OkHttp rejects the
        // URL.
        if (request == null) {
            Logger.logError("O", "OpexFeedbackUtils", "request is null, return.")
            return false
        }
        val response = CommonUtil.executeRequest(request)
        if (response == null) {
            Logger.logError("O", "OpexFeedbackUtils", "response is null, return.")
            return false
        }
        val code = response.code()
        Logger.logDebug("O", "ResponseParser", "response code:" + code + ", msg:" + response.message())
        // Success needs both HTTP 200 and a decrypted JSON whose code field is 200. optInt yields
        // 0 when the field is missing, which counts as failure.
        if (code != 200) {
            Logger.logError("O", "ResponseParser", "code is not 200 ok, return.")
        } else {
            val responseBody = response.body()
            if (responseBody == null) {
                Logger.logError("O", "ResponseParser", "body is null")
            } else {
                var bodyStr: String? = try {
                    responseBody.string()
                } catch (e: Exception) {
                    androidx.activity.result.TextOutlines.logException(e, "O", "ResponseParser")
                    ""
                }
                if (TextUtils.isEmpty(bodyStr)) {
                    Logger.logError("O", "ResponseParser", "bodyStr is null")
                } else {
                    Logger.logDebug("O", "ResponseParser", "bodyStr(encrypted): $bodyStr")
                    val decryptSession = CryptoManager.obtain()
                    try {
                        // On CryptoException the still-encrypted text stays in bodyStr and is
                        // passed to the JSON parser. result becomes true only if that text parses
                        // and carries code 200.
                        bodyStr = decryptSession.decrypt(bodyStr, "opex")
                    } catch (e: CryptoException) {
                        e.printStackTrace()
                        Logger.logError("O", "ResponseParser", "decrypt failed: " + e.message)
                    } finally {
                        CryptoManager.release(decryptSession)
                    }
                    if (TextUtils.isEmpty(bodyStr)) {
                        Logger.logError("O", "ResponseParser", "decrypt str is null")
                    } else {
                        Logger.logDebug("O", "ResponseParser", "bodyStr(decrypted): $bodyStr")
                        try {
                            val json = JSONObject(bodyStr)
                            val resultCode = json.optInt("code")
                            if (resultCode != 200) {
                                Logger.logError(
                                    "O",
                                    "ResponseParser",
                                    "result code is " + resultCode + ", err msg:" + json.optString("message")
                                )
                            } else {
                                result = true
                            }
                        } catch (e: Exception) {
                            androidx.activity.result.TextOutlines.logException(e, "O", "ResponseParser")
                        }
                    }
                }
            }
        }
        // The response is closed only on this path. The early returns above all happen before any
        // response exists.
        response.close()
        return result
    }

    @JvmStatic
    fun getOpexResultList(): ArrayList<MountResult> {
        // Reads the fixed result file line by line into MountResult entries through
        // ResultCollector. A missing or unreadable file returns an empty list. A read error
        // returns whatever entries were collected before it.
        val list = ArrayList<MountResult>()
        val file = File("/data/oplus/os/opex/OpexResult")
        if (!file.exists()) {
            Logger.logWarnC("OpexMountResult", "opex result file is not exists.")
            return list
        }
        if (!file.canRead()) {
            Logger.logErrorC("OpexMountResult", "opex result file can not access.")
            return list
        }
        try {
            BufferedReader(FileReader(file)).use { reader ->
                reader.lines().forEach(ResultCollector(list, 1))
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Logger.logErrorC("OpexMountResult", e.message)
        }
        return list
    }

    @JvmStatic
    fun buildCipherJson(cipher: String?, iv: String?): String {
        // Produces a two-key object with "cipher" and "iv", the same shape parseCipherJson reads
        // back. JSONObject.put with a null value removes the key instead of storing null.
        val json = JSONObject()
        json.put("cipher", cipher)
        json.put("iv", iv)
        return json.toString()
    }

    @JvmStatic
    fun getOsVersionCode(): Int {
        // Resolves a build class name, stores it in osBuildClassName, loads it, and then reads
        // VERSION.SDK_VERSION from the imported build class. Any failure along the way makes the
        // method return 0.
        var found = 0
        try {
            Class.forName("com.oplus.os.OplusBuild")
            found = 1
        } catch (e: Exception) {
        }
        // When the direct lookup fails, the fallback name is assembled character by character from
        // CharTable.alphabet at the 23 positions listed in CharTable.buildIndices.
        val table = CharTable.alphabet
        val className: String
        if (found != 0) {
            className = "com.oplus.os.OplusBuild"
        } else {
            // 类名由字符表按下标拼出
            CharTable.getInstance()
            val chars = CharArray(23)
            for (i in 0 until 23) {
                chars[i] = table[CharTable.buildIndices[i]]
            }
            className = String(chars)
        }
        osBuildClassName = className
        try {
            Class.forName("com.oplus.os.OplusBuild")
        } catch (e: Exception) {
            CharTable.getInstance()
            val chars = CharArray(17)
            for (i in 0 until 17) {
                chars[i] = table[CharTable.extraIndices[i]]
            }
            String(chars)
        }
        // Returning 0 on any failure means callers such as isOsSubVersionAtLeast treat an
        // unresolved build as the lowest version.
        return try {
            Class.forName(osBuildClassName)
            OplusBuild.VERSION.SDK_VERSION
        } catch (e: Exception) {
            Log.e("COUIVersionUtil", "getOSVersionCode failed. error = " + e.message)
            0
        }
    }

    /**
     * 读取 opex zip 包中的 opex.cfg 并解析
     */
    @JvmStatic
    fun readOpexCfg(file: File): OpexConfig? {
        // Scans the zip for an entry named exactly opex.cfg, reads it fully into a string, and
        // parses it as JSON into a new OpexConfig. It returns null for a missing or unreadable
        // file, a missing entry, an IO error or a JSON error.
        var cfg: OpexConfig? = null
        if (!file.exists()) {
            Logger.logErrorC("OpexCfg.Builder", "opex zip file not exists.")
        } else if (!file.canRead()) {
            Logger.logErrorC("OpexCfg.Builder", "opex zip file can't access.")
        } else {
            var cfgStr = ""
            if (!file.exists()) {
                Logger.logErrorC("CommonUtil", "zip file not exists")
            } else {
                try {
                    ZipFile(file).use { zipFile ->
                        val entries = zipFile.entries()
                        while (entries.hasMoreElements()) {
                            val entry = entries.nextElement()
                            if (entry.name != "opex.cfg") {
                                continue
                            }
                            val builder = StringBuilder()
                            // The entry is read in 1024-byte chunks, each decoded with the
                            // platform default charset, until read returns -1.
                            val buffer = ByteArray(1024)
                            zipFile.getInputStream(entry).use { inputStream ->
                                while (true) {
                                    val read = inputStream.read(buffer)
                                    if (read == -1) {
                                        break
                                    }
                                    builder.append(String(buffer, 0, read))
                                }
                            }
                            cfgStr = builder.toString()
                            // Stops after the first matching entry, so a duplicate opex.cfg later
                            // in the archive is never read.
                            break
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    Logger.logErrorC("CommonUtil", e.message)
                }
            }
            if (TextUtils.isEmpty(cfgStr)) {
                Logger.logErrorC("OpexCfg.Builder", "cfg str is empty")
            } else {
                try {
                    val parsed = OpexConfig()
                    val json = JSONObject(cfgStr)
                    // getInt throws JSONException when cfgVer is absent, so such a config becomes
                    // null before parseOpexCfg even runs.
                    Logger.logC("OpexCfg.Builder", "cfg ver: " + json.getInt("cfgVer"))
                    parseOpexCfg(parsed, json)
                    cfg = parsed
                } catch (e: JSONException) {
                    e.printStackTrace()
                    Logger.logErrorC("OpexCfg.Builder", e.message)
                }
            }
        }
        return cfg
    }

    /**
     * 根据 extra（格式：opex&业务code&版本号）获取 db 中对应的 opexInfo
     *
     * @return 对应的 opexInfo
     */
    @JvmStatic
    fun getOpexInfoByExtra(context: Context?, extra: String?): OpexInfo? {
        // Accepts only extras of the form opex&code&version whose code and version both match the
        // stored row. Any mismatch, gap or malformed piece logs the reason and returns null.
        if (context == null) {
            Logger.logError("O", "OpexDbHelper", "context is null.")
            return null
        }
        if (TextUtils.isEmpty(extra)) {
            Logger.logError("O", "OpexDbHelper", "extra is null.")
            return null
        }

        // Example: "opex&camera&12" splits into opex, camera and 12. Trailing empty pieces are
        // dropped, so "opex&camera&" yields two pieces and fails the size check.
        val splits: Array<String> =
            extra!!.split("&".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        if (splits.isEmpty()) {
            Logger.logError("O", "OpexDbHelper", "splits len is null.")
            return null
        } else if (splits[0] != "opex") {
            Logger.logError("O", "OpexDbHelper", "extra type is not opex.")
            return null
        } else if (splits.size != 3) {
            Logger.logError("O", "OpexDbHelper", "extra info is not match.")
            return null
        }

        val businessCode = splits[1]
        val versionCode = splits[2]

        // An empty middle piece, as in "opex&&12", survives the split and is rejected here.
        if (TextUtils.isEmpty(businessCode)) {
            Logger.logError("O", "OpexDbHelper", "business code is null.")
            return null
        }
        if (TextUtils.isEmpty(versionCode)) {
            Logger.logError("O", "OpexDbHelper", "version code is null.")
            return null
        }

        val info = queryOpexInfoByBiz(context, businessCode)
        if (info == null) {
            Logger.logError("O", "OpexDbHelper", "query info is null, return null")
            return null
        }

        if (businessCode != info.businessCode) {
            Logger.logError("O", "OpexDbHelper", "business code not same, return null")
            return null
        }
        // toInt throws NumberFormatException for a non-numeric version piece, and that exception
        // is not caught in this method.
        if (versionCode.toInt() != info.versionCode) {
            Logger.logError("O", "OpexDbHelper", "version code not same, return null")
            return null
        }

        return info
    }

    @JvmStatic
    fun getOpexInfoByDownloadId(context: Context?, downloadId: Long): OpexInfo? {
        if (context == null) {
            Logger.logError("O", "OpexDbHelper", "context is null.")
            return null
        }

        // -1 means no download id. Only rows with status below 4 match. If several match, the
        // first is returned after a warning.
        if (downloadId == -1L) {
            return null
        }

        val selection = "download_id=? and status<4"
        val selectionArgs = arrayOf<String>(downloadId.toString() + "")
        val infoList = queryOpexInfosBySelection(
            context, OpexInfo.PROJECTION,
            selection, selectionArgs
        )
        if (infoList.isEmpty()) {
            Logger.logError(
                "O",
                "OpexDbHelper",
                "query by download id, but list is empty"
            )
            return null
        } else if (infoList.size > 1) {
            Logger.logWarnC(
                "OpexDbHelper",
                "query something wrong, return more than one."
            )
        }
        return infoList[0]
    }

    @JvmStatic
    fun getLocalMountOpexInfoList(context: Context?): ArrayList<OpexInfo> {
        // Walks a mount directory laid out as business-code folders holding version-number
        // folders. For each business it picks the highest numeric version and rebuilds an OpexInfo
        // from that version's patch file through buildOpexInfoFromZip.
        val localMountList = ArrayList<OpexInfo>()
        if (context == null) {
            Logger.logError("O", "OpexDbHelper", "context is null.")
            return localMountList
        }

        val mountDir = File("/data/oplus/os/opex/mount/")
        if (!mountDir.exists() || !mountDir.canRead()) {
            Logger.logDebug(
                "O",
                "OpexDbHelper",
                "opex mount dir not found (not exists or can't read)"
            )
            return localMountList
        }

        val bizFiles = mountDir.listFiles()
        if (bizFiles == null) {
            Logger.logDebug("O", "OpexDbHelper", "mount biz dirs is null")
            return localMountList
        } else {
            Logger.logDebug(
                "O",
                "OpexDbHelper",
                "mount biz dirs num: " + bizFiles.size
            )
        }

        for (bizFile in bizFiles) {
            if (!bizFile.isDirectory()) {
                continue
            }
            val businessCode = bizFile.getName()
            Logger.logDebug("O", "OpexDbHelper", "mount biz: $businessCode")

            val localOpexVersionFiles =
                bizFile.listFiles()
            if (localOpexVersionFiles == null) {
                Logger.logDebug("O", "OpexDbHelper", "ver dirs is null")
                continue
            } else if (localOpexVersionFiles.isEmpty()) {
                // Reading has a side effect here: an empty business folder is deleted, and the
                // result of the delete goes into the log.
                Logger.logC(
                    "OpexDbHelper",
                    "ver dir is empty, try to delete parent dir: " + bizFile.delete()
                )
                continue
            }

            // Because maxVer starts at 0, folders named 0 or with a negative number never count. A
            // business whose folders are all such names, or all non-numeric, adds nothing to the
            // list.
            var maxVer = 0
            for (f in localOpexVersionFiles) {
                if (!f.isDirectory()) {
                    // ver 文件，是一个目录
                    continue
                }
                try {
                    val ver = f.getName().toInt()
                    if (ver > maxVer) {
                        maxVer = ver
                    }
                    Logger.logDebug("O", "OpexDbHelper", "--ver: $ver")
                } catch (e: Exception) {
                    Logger.logError(
                        "O",
                        "OpexDbHelper",
                        ",handle get opexInfo from localMountDir err. msg=" + e.message
                    )
                }
            }

            if (maxVer != 0) {
                // The zip is located by OpexUtils.getPatchFile from the chosen version and
                // business code, not from the folder contents just listed.
                val localInfo = buildOpexInfoFromZip(
                    OpexUtils.getPatchFile(maxVer, businessCode)
                )
                if (localInfo == null) {
                    Logger.logError("O", "OpexDbHelper", "local info is null")
                } else {
                    localMountList.add(localInfo)
                }
            }
        }

        return localMountList
    }

    /**
     * 统计静默下载类型 opex 的下载 size
     *
     * @return 下载的 size
     */
    @JvmStatic
    fun getDownloadSize(context: Context?): Long {
        // Uses the same inclusive status range, 0 to 22, as getTotalSize. Both then keep only
        // downloadType 3 rows that are not in status 4, so they sum the same rows. Example: rows
        // (type 3, status 2, 10 MB downloaded) and (type 1, status 2, 5 MB) give 10 MB.
        val list =
            queryOpexInfosBySelection(
                context,
                OpexInfo.PROJECTION,
                "status >=? and status <=?",
                arrayOf("0", "22")
            )
        Logger.logDebug("O", "OpexDbHelper", "download list num: " + list.size)
        var size = 0L
        for (info in list) {
            if (info.downloadType != 3 || info.status == 4) {
                continue
            }
            size += info.downloadSize
        }
        return size
    }

    /**
     * 统计静默下载类型 opex 的 zip 总 size
     *
     * @return zip 总 size
     */
    @JvmStatic
    fun getTotalSize(context: Context?): Long {
        // Same row filter as getDownloadSize, but it adds each row's zipSize, so comparing the two
        // totals shows progress across the silent downloads.
        val list =
            queryOpexInfosBySelection(
                context,
                OpexInfo.PROJECTION,
                "status >=? and status <=?",
                arrayOf("0", "22")
            )
        Logger.logDebug("O", "OpexDbHelper", "total list num: " + list.size)
        var size = 0L
        for (info in list) {
            if (info.downloadType != 3 || info.status == 4) {
                continue
            }
            size += info.zipSize
        }
        return size
    }

    @JvmStatic
    fun getSharedPrefsHelper(context: Context): ConfigReader {
        // The lazy creation is guarded by the class lock, so concurrent first calls build a single
        // ConfigReader. The application context is passed so that no shorter-lived context is held
        // by the static field.
        synchronized(OpexHelper::class.java) {
            if (sharedPrefsHelper == null) {
                sharedPrefsHelper = ConfigReader(context.applicationContext, 0)
            }
        }
        return sharedPrefsHelper!!
    }

    @JvmStatic
    fun getSleepTimeRange(context: Context): DoubleArray {
        // When the prediction switch is on (the default is true), the first two values from
        // SauStrategy.getDeepSleepThresholds are taken as start and end. Otherwise a fixed window
        // of 2.0 to 5.0 is returned. Both are fractional hours, matching how isNightTime and
        // setNightAlarm read them.
        val deepSleepEnable = PreferenceManager.getDefaultSharedPreferences(context)
            .getBoolean("zip_setup_time_predict_switch", true)
        if (deepSleepEnable) {
            val data = SauStrategy.getDeepSleepThresholds(context)
            Logger.logDebug(
                "O",
                "OpexStrategy",
                "data[0] = " + data[0] + ",data[1] = " + data[1]
            )
            return doubleArrayOf(data[0], data[1])
        } else {
            return doubleArrayOf(2.0, 5.0) //时间段是2:00-5:00
        }
    }

    /**
     * 按当前状态清理历史任务，把 info 重置为未知状态后更新到 db；无法处理的状态会抛出异常
     */
    @JvmStatic
    fun handleUnknownStatus(context: Context?, info: OpexInfo) {
        // Cleans up files tied to the row's current status, then resets the row and writes it
        // back. Statuses 0 and 50 to 52 need no cleanup. Statuses 1 to 3 also cancel the
        // DownloadHelper task. Statuses 22 and 31 also empty the version directory. Statuses 4, 5,
        // 11, 12, 20, 21 and 32 only delete the downloaded file. Any other status throws before
        // the row is touched.
        if (context == null) {
            throw IllegalArgumentException("context is null")
        }
        Logger.logC(
            "OpexDbHelper",
            "handleOpexInfoStatusToUnKnownOrThrow: biz=" + info.businessCode + ", ver=" + info.versionCode + ", status=" + info.status
        )
        val msg: String? = null
        when (info.status) {
            0 -> {}

            1, 2, 3 -> {
                // 删除下载包
                Logger.logDebug(
                    "O",
                    "OpexDbHelper",
                    "cancel download,id=" + info.downloadId
                )
                // The transfer is cancelled by its stored download id before the partial file at
                // downloadPath is removed.
                DownloadHelper.getInstance()
                    .cancelDownload(info.downloadId)
                val file = File(info.downloadPath)
                if (file.exists()) {
                    val isDelete = file.delete()
                    Logger.logDebug(
                        "O",
                        "OpexDbHelper",
                        "delete file:$isDelete"
                    )
                }
                if (!TextUtils.isEmpty(msg)) {
                    feedbackOpexResultBrief(context, "download", info, 7, msg)
                }
            }

            4, 5 -> {
                val file = File(info.downloadPath)
                if (file.exists()) {
                    val isDelete = file.delete()
                    Logger.logDebug(
                        "O",
                        "OpexDbHelper",
                        "delete file:$isDelete"
                    )
                }
                if (!TextUtils.isEmpty(msg)) {
                    feedbackOpexResultBrief(context, "download", info, 7, msg)
                }
            }

            11, 12 -> {
                val file = File(info.downloadPath)
                if (file.exists()) {
                    val isDelete = file.delete()
                    Logger.logDebug(
                        "O",
                        "OpexDbHelper",
                        "delete file:$isDelete"
                    )
                }
                if (!TextUtils.isEmpty(msg)) {
                    feedbackOpexResultBrief(context, "patch", info, 9, msg)
                }
            }

            22, 31 -> {
                val file = File(info.downloadPath)
                if (file.exists()) {
                    val isDelete = file.delete()
                    Logger.logDebug(
                        "O",
                        "OpexDbHelper",
                        "delete file:$isDelete"
                    )
                }
                val patchDir = OpexUtils.getVersionDir(
                    info.versionCode,
                    info.businessCode
                )
                if (patchDir.exists()) {
                    // The version directory comes from OpexUtils.getVersionDir, the same path that
                    // recordNewPackage and removeRecordOpex write and match.
                    val isDelete = CommonUtil.deleteDirContents(
                        patchDir.absolutePath,
                        true
                    )
                    Logger.logDebug(
                        "O",
                        "OpexDbHelper",
                        "delete patch out dir:$isDelete"
                    )
                }
                if (!TextUtils.isEmpty(msg)) {
                    feedbackOpexResultBrief(context, "mount", info, 7, msg)
                }
            }

            32 -> {
                val file = File(info.downloadPath)
                if (file.exists()) {
                    val isDelete = file.delete()
                    Logger.logDebug(
                        "O",
                        "OpexDbHelper",
                        "delete file:$isDelete"
                    )
                }
            }

            20, 21 -> {
                val file = File(info.downloadPath)
                if (file.exists()) {
                    val isDelete = file.delete()
                    Logger.logDebug(
                        "O",
                        "OpexDbHelper",
                        "delete file:$isDelete"
                    )
                }
                if (!TextUtils.isEmpty(msg)) {
                    feedbackOpexResultBrief(context, "install", info, 7, msg)
                }
            }

            50, 51, 52 -> {}
            else -> {
                throw Exception(
                    "handleOpexInfoStatusToUnKnownOrThrow: " + info.businessCode + ",ver=" + info.versionCode + ". can't not handle this status: " + info.status
                )
            }
        }

        // update opexInfo
        info.status = -1
        info.downloadPath = ""
        info.downloadId = 0
        info.downloadSize = 0
        info.startTime = 0
        info.endTime = 0
        // info is changed in place, so the caller's object also ends at status -1 with empty path,
        // zero id, zero size and zero times. The write passes updateOpexInfoChecked because the
        // version code is unchanged.
        updateOpexInfoChecked(context, info)
    }

    /**
     * 向数据库添加记录
     *
     * @param info 待插入的信息
     * @throws SQLiteException 当插入的信息已经存在时抛出异常
     */
    @JvmStatic
    @Throws(SQLiteException::class)
    fun insertOpexInfo(context: Context?, info: OpexInfo) {
        // Keeps one row per business code by refusing the insert whenever queryOpexInfoByBiz finds
        // a row. Like updateOpexInfo, a null context throws IllegalArgumentException.
        if (context == null) {
            throw IllegalArgumentException("context is null")
        }

        val opexInfo = queryOpexInfoByBiz(context, info.businessCode)
        if (opexInfo != null) {
            val msg = info.businessCode + " info is already in db. insert failed."
            throw SQLiteException(msg)
        }

        val contentResolver = context.contentResolver
        val values = info.toContentValues()
        contentResolver.insert(OpexInfo.contentUri, values)
    }

    /**
     * Exposed as a static call. startCoroutineCancellable uses it to wrap a newly created
     * coroutine with the dispatcher from its context.
     */
    @JvmStatic
    fun intercepted(continuation: Continuation<Any?>): Continuation<Any?> {
        return continuation.intercepted()
    }

    /**
     * 检查是否可以安装
     *
     * @param context 调用的 context
     * @return 0 表示可以安装，负数为不能安装的原因
     */
    @JvmStatic
    fun getNormalInstallCheckResult(context: Context?): Int {
        // Return codes: -1 verity unlocked, -2 low power, -3 screen on, -4 in a call, -5 audio
        // active, -6 secondary user, 0 allowed. Order decides precedence, so an unlocked verity
        // outranks the debug switch, and the debug switch and sell mode skip every later check.
        // The call and screen checks are run a second time after the audio check, so a change
        // during the earlier checks still blocks.
        Logger.logDebug("O", "OpexStrategy", "install check sellected normal way")
        if (CommonUtil.isVerityUnlocked()) {
            Logger.logError("O", "OpexStrategy", "disable-verity, return")
            return -1
        }
        // zip策略调试
        if (SauStrategy.isZipDebugEnabled()) {
            return 0
        }
        if (CommonUtil.isSellMode()) {
            Logger.logDebug("O", "OpexStrategy", "is sell mode, skip other conditions")
            return 0
        }
        // 判断是否低电量
        if (SauStrategy.isLowPower(context)) {
            Logger.logError("O", "OpexStrategy", "low power, return")
            return -2
        }
        // A manual download or a manual install skips the screen, user, call and audio checks, and
        // installing proceeds at once.
        if (OpexUtils.hasManuallyDownloaded(context)
            || OpexUtils.hasManuallyInstalled(context)
        ) {
            // 手动下载触发的动作，会立即执行
            Logger.logDebug(
                "O",
                "OpexStrategy",
                "manual install, do install ignore screen on and audio check"
            )
            return 0
        }
        //判断是否亮屏
        if (SauStrategy.shouldWaitScreenOff(context)) {
            Logger.logDebug("O", "OpexStrategy", "screen on, skip setup")
            return -3
        }
        //判断是否是副用户
        if (CommonUtil.isSecondaryUser()) {
            Logger.logError("O", "OpexStrategy", "is sub-suer, return")
            return -6
        }
        //判断是否处于通话
        if (SauStrategy.isInPhoneCall(context)) {
            Logger.logDebug("O", "OpexStrategy", "phone call, skip setup")
            return -4
        }
        //判断是否正在播放音频
        if (SauStrategy.isAudioActive(context)) {
            Logger.logDebug("O", "OpexStrategy", "audio active, skip setup")
            return -5
        }
        //判断是否处于通话(再check一次)
        if (SauStrategy.isInPhoneCall(context)) {
            Logger.logDebug("O", "OpexStrategy", "phone in call, skip setup")
            return -4
        }
        //判断是否亮屏
        if (SauStrategy.shouldWaitScreenOff(context)) {
            Logger.logDebug("O", "OpexStrategy", "screen on, skip setup")
            return -3
        }

        // 正常静默升级场景
        return 0
    }

    /**
     * 检查是否可以安装
     *
     * @param context 调用的 context
     * @return 0 表示可以安装，负数为不能安装的原因
     */
    @JvmStatic
    fun getAutoInstallCheckResult(context: Context?): Int {
        // Uses the same return codes as getNormalInstallCheckResult but has no sell-mode bypass.
        // Only a manual install skips the later checks. The audio check runs only when nothing was
        // downloaded manually.
        if (CommonUtil.isVerityUnlocked()) {
            Logger.logError("O", "OpexStrategy", "disable-verity, return")
            return -1
        }
        // zip策略调试
        if (SauStrategy.isZipDebugEnabled()) {
            return 0
        }
        // 判断是否低电量
        if (SauStrategy.isLowPower(context)) {
            Logger.logError("O", "OpexStrategy", "low power, return")
            return -2
        }
        if (OpexUtils.hasManuallyInstalled(context)) {
            // 手动触发的动作，会立即执行
            Logger.logDebug(
                "O",
                "OpexStrategy",
                "manual install, do install ignore screen on and audio check"
            )
            return 0
        }
        //判断是否亮屏
        if (SauStrategy.shouldWaitScreenOff(context)) {
            Logger.logDebug("O", "OpexStrategy", "screen on, skip setup")
            return -3
        }
        //判断是否是副用户
        if (CommonUtil.isSecondaryUser()) {
            Logger.logError("O", "OpexStrategy", "is sub-suer, return")
            return -6
        }

        //判断是否处于通话
        if (SauStrategy.isInPhoneCall(context)) {
            Logger.logDebug("O", "OpexStrategy", "phone in call, skip setup")
            return -4
        }
        // After a manual download, playing audio no longer blocks the install; the screen and call
        // checks still apply.
        if (!OpexUtils.hasManuallyDownloaded(context)) {
            Logger.logDebug(
                "O",
                "OpexStrategy",
                "auto download, do install with audio check"
            )
            //判断是否正在播放音频
            if (SauStrategy.isAudioActive(context)) {
                Logger.logDebug("O", "OpexStrategy", "audio active, skip setup")
                return -5
            }
        }
        //判断是否处于通话(再check一次)
        if (SauStrategy.isInPhoneCall(context)) {
            Logger.logDebug("O", "OpexStrategy", "phone in call, skip setup")
            return -4
        }

        // 判断是否亮屏
        if (SauStrategy.shouldWaitScreenOff(context)) {
            Logger.logDebug("O", "OpexStrategy", "screen on, skip setup")
            return -3
        }
        return 0 //正常静默升级场景
    }

    /**
     * 检查是否可以下载
     *
     * @param context 调用的 context
     * @return 结果
     */
    @JvmStatic
    fun canDownloadNow(context: Context?): Boolean {
        // An unlocked verity blocks downloading even when the zip debug switch is on, because it
        // is checked first.
        if (CommonUtil.isVerityUnlocked()) {
            Logger.logError("O", "OpexStrategy", "disable-verity, return")
            return false
        }
        if (SauStrategy.isZipDebugEnabled()) {
            return true
        }
        // Network type 0 is treated as no connection, as it is in every network check in this
        // object.
        if (CommonUtil.getNetworkType(context) == 0) {
            Logger.logError("O", "OpexStrategy", "no network, return")
            return false
        }
        if (!SauStrategy.isCtaUpdateServiceEnabled(context)) {
            Logger.logError("O", "OpexStrategy", "CTA switch is off")
            return false
        }

        return true
    }

    /**
     * 检查是否可以静默下载
     *
     * @param context 调用的 context
     * @param info 调用的 opex
     * @return 是否可以下载
     */
    @JvmStatic
    fun canDownloadInfo(context: Context?, info: OpexInfo?): Boolean {
        if (context == null || info == null) {
            return false
        }

        // In these checks 1 is the mobile value and 2 the wifi value, matching the log texts
        // below.
        val networkType = CommonUtil.getNetworkType(context)
        if (networkType == 0) {
            Logger.logWarn(
                "O",
                "OpexStrategy",
                info.businessCode + " no network, return."
            )
            return false
        }

        // downloadType 3 follows the OTA night setting and the global auto_download_network_type
        // (default 1): 1 needs wifi, 2 needs mobile, 3 forbids downloading, and any other value
        // allows it. Type 0 always refuses. Type 1 refuses on mobile. Other types go on to the
        // checks below.
        if (info.downloadType == 3) {
            if (CommonUtil.getOtaAutoNightUpdateSetting(context) == 0) {
                Logger.logWarn(
                    "O",
                    "OpexStrategy",
                    info.businessCode + ": ota not allow install, can't download, return"
                )
                return false
            }

            val auto_download_network_type = Settings.Global.getInt(
                context.contentResolver,
                "auto_download_network_type",
                1
            )
            when (auto_download_network_type) {
                1 -> if (networkType != 2) {
                    Logger.logWarn(
                        "O",
                        "OpexStrategy",
                        info.businessCode + ": ota is wifi limit, but cur network is " + networkType + ", can't download, return"
                    )
                    return false
                }

                2 -> if (networkType != 1) {
                    Logger.logWarn(
                        "O",
                        "OpexStrategy",
                        info.businessCode + ": ota is mobile limit, but cur network is " + networkType + ", can't download, return"
                    )
                    return false
                }

                3 -> {
                    Logger.logWarn(
                        "O",
                        "OpexStrategy",
                        info.businessCode + ": ota is none download switch, can't download, return"
                    )
                    return false
                }
            }
        } else if (info.downloadType == 0) {
            Logger.logWarn(
                "O",
                "OpexStrategy",
                info.businessCode + " can not handle no silent download in first phase, return."
            )
            return false
        } else if (info.downloadType == 1) {
            // 只允许 wifi 下载
            if (networkType == 1) {
                Logger.logWarn(
                    "O",
                    "OpexStrategy",
                    info.businessCode + " is only wifi download type, but now is mobile connected, return"
                )
                return false
            }
        }

        // quick config
        if (OpexQuickConfig.isEnabled(context)) {
            // A loaded quick config that accepts the zip size returns true at once and bypasses
            // the first-day mobile limit below. A null or refusing config falls through.
            val quickConfig = OpexQuickConfig.load(context, info.businessCode, info.versionCode)
            if (quickConfig != null && quickConfig.canDownload(info.zipSize)) {
                return true
            }
        }

        // 网络类型 mobile
        if (networkType == 1) {
            // On mobile the first-day allowance from SauStrategy, judged against zipSize, can
            // still refuse the download.
            if (!SauStrategy.isFirstDayDownloadAllowed(context, info.zipSize)) {
                Logger.logWarn(
                    "O",
                    "OpexStrategy",
                    "doRun: " + info.businessCode + " is not allow download in first day with mobile, return"
                )
                return false
            }
        }

        return true
    }

    /**
     * Multiplier applied to the package size in megabytes when checking free space.
     */
    private const val MIN_UPGRADE_PACKAGE_MEMORY: Long = 2

    @JvmStatic
    fun hasEnoughFreeSpace(zipSize: Long): Boolean {
        // Both sides are compared in whole megabytes after integer division. Example: a 300 MB zip
        // needs at least 600 MB free on /data. A zip under 1 MB rounds to 0 and always passes.
        val stat = StatFs("/data")
        val free = stat.availableBlocksLong * stat.blockSizeLong / (1024 * 1024)
        if (free < zipSize / 1024 / 1024 * MIN_UPGRADE_PACKAGE_MEMORY) {
            Logger.logError("O", "OpexStrategy", "free size is low, return false!")
            return false
        }
        return true
    }

    /**
     * 检查是否处于睡眠时间
     *
     * @param sleepStartTime [开头，结尾] 的时候
     * @param sleepEndTime [开头， 结尾) 的时候
     * @return 结果
     */
    @JvmStatic
    fun isNightTime(sleepStartTime: Double, sleepEndTime: Double): Boolean {
        // The current time becomes a fractional hour, for example 3:45 gives 3 + round(0.75 × 100)
        // / 100 = 3.75. Both bounds are exclusive, so in a 2.0 to 5.0 window exactly 2:00 does not
        // match. A window whose start is not below its end never matches.
        val currentTime = System.currentTimeMillis()
        val calendar = Calendar.getInstance()
        calendar.setTimeInMillis(currentTime)
        val currentTimePoint: Double =
            calendar[Calendar.HOUR_OF_DAY] + Math.round((calendar[Calendar.MINUTE] / 60.0) * 100) / 100.0
        Logger.logDebug(
            "O", "OpexStrategy",
            ("isNightTime:" + currentTimePoint + ", sleepTime: [" + sleepStartTime + ", " + sleepEndTime + "]")
        )
        return sleepStartTime < currentTimePoint && currentTimePoint < sleepEndTime
    }

    /**
     * 按预期元素个数计算 HashMap 的初始容量
     */
    @JvmStatic
    fun mapCapacity(expectedSize: Int): Int {
        // Sizes a HashMap so that expectedSize entries fit under the 0.75 load factor without a
        // resize. Example: 12 gives (int)(12 / 0.75 + 1) = 17, and 2 gives 3. Negative input comes
        // back unchanged, and 2^30 or more clamps to Int.MAX_VALUE.
        var capacity = expectedSize
        if (capacity >= 0) {
            if (capacity < 3) {
                capacity++
            } else if (capacity < 1073741824) {
                capacity = (capacity / 0.75f + 1.0f).toInt()
            } else {
                capacity = Int.MAX_VALUE
            }
        }
        return capacity
    }

    /**
     * Single-element form of CoroutineContext.minusKey: removing its own key leaves the empty
     * context, and any other key leaves the element as it is.
     */
    @JvmStatic
    fun minusKey(element: CoroutineContext.Element, key: CoroutineContext.Key<*>): CoroutineContext {
        return if (element.key == key) EmptyCoroutineContext else element
    }

    @JvmStatic
    @Throws(JSONException::class)
    fun parseOpexCfg(cfg: OpexConfig, json: JSONObject) {
        // Configs with cfgVer below 2 leave cfg untouched. From version 2 on, every key read here
        // is required, because getString, getInt and getJSONArray throw JSONException for an
        // absent key.
        if (json.getInt("cfgVer") >= 2) {
            cfg.businessCode = json.getString("businessCode")
            cfg.versionCode = json.getInt("versionCode")
            // The string options become ints: versionType "software" gives 1 and anything else
            // gives 0. Each Direction key gives 1 for "reverse" and 0 otherwise. The brand,
            // Android and OS limits have no direction key.
            cfg.versionType = if ("software" == json.getString("versionType")) 1 else 0
            val productLimits = json.getJSONArray("productLimits")
            cfg.productLimits = Array(productLimits.length()) { productLimits.getString(it) }
            cfg.productLimitsDirection = if ("reverse" == json.getString("productLimitsDirection")) 1 else 0
            val nvNumLimits = json.getJSONArray("nvNumLimits")
            cfg.nvNumLimits = Array(nvNumLimits.length()) { nvNumLimits.getString(it) }
            cfg.nvNumLimitsDirection = if ("reverse" == json.getString("nvNumLimitsDirection")) 1 else 0
            val otaPrefixLimits = json.getJSONArray("otaPrefixLimits")
            cfg.otaPrefixLimits = Array(otaPrefixLimits.length()) { otaPrefixLimits.getString(it) }
            cfg.otaPrefixLimitsDirection = if ("reverse" == json.getString("otaPrefixLimitsDirection")) 1 else 0
            val otaVersionLimits = json.getJSONArray("otaVersionLimits")
            cfg.otaVersionLimits = Array(otaVersionLimits.length()) { otaVersionLimits.getString(it) }
            cfg.otaVersionLimitsDirection = if ("reverse" == json.getString("otaVersionLimitsDirection")) 1 else 0
            val brandLimits = json.getJSONArray("brandLimits")
            cfg.brandLimits = Array(brandLimits.length()) { brandLimits.getString(it) }
            val androidVersionLimits = json.getJSONArray("androidVersionLimits")
            cfg.androidVersionLimits = Array(androidVersionLimits.length()) { androidVersionLimits.getString(it) }
            val osVersionLimits = json.getJSONArray("osVersionLimits")
            cfg.osVersionLimits = Array(osVersionLimits.length()) { osVersionLimits.getString(it) }
        }
    }

    @JvmStatic
    fun srgbToLinear(value: Float): Float {
        // Standard sRGB decoding curve. Values up to 0.04045 are divided by 12.92; larger values
        // become ((v + 0.055) / 1.055)^2.4. Example: 0.5 maps to about 0.214.
        return if (value <= 0.04045f) value / 12.92f
        else Math.pow(((value + 0.055f) / 1.055f).toDouble(), 2.4000000953674316).toFloat()
    }

    /**
     * Integer keyframes are parsed with a scale of 1. The trailing number given to AnimatableValue
     * differs by parser: 0 here, 1 for gradients, 2 for colours and 3 for points.
     */
    @JvmStatic
    fun parseIntValue(reader: JsonReader, composition: com.oplus.anim.a_2): AnimatableValue {
        return AnimatableValue(KeyframesParser.parse(reader, composition, 1.0f, BasicParser.integerParser, false), 0)
    }

    @JvmStatic
    fun linearToSrgb(value: Float): Float {
        // Inverse of srgbToLinear. Values up to 0.0031308 are multiplied by 12.92; larger ones
        // become 1.055 × v^(1/2.4) − 0.055. Example: 0.214 maps back to about 0.5.
        return if (value <= 0.0031308f) value * 12.92f
        else (Math.pow(value.toDouble(), 0.4166666567325592) * 1.0549999475479126 - 0.054999999701976776).toFloat()
    }

    /**
     * 解析服务器返回的加密数据，成功时返回 data 数组
     */
    @JvmStatic
    fun parseResponseData(response: Response): JSONArray? {
        // Runs the same decrypt-and-check steps as the response half of feedbackToServer, but
        // returns the data array instead of a flag. It returns null for a missing body, empty
        // text, empty text after decryption, an inner code other than 200, a parse error, or a
        // missing data field.
        val responseBody = response.body()
        var array: JSONArray? = null
        if (responseBody == null) {
            Logger.logError("O", "ResponseParser", "body is null")
            return null
        }
        var bodyStr: String? = try {
            responseBody.string()
        } catch (e: Exception) {
            androidx.activity.result.TextOutlines.logException(e, "O", "ResponseParser")
            null
        }
        if (TextUtils.isEmpty(bodyStr)) {
            Logger.logError("O", "ResponseParser", "bodyStr is null")
            return null
        }
        Logger.logDebug("O", "ResponseParser", "bodyStr(encrypted): $bodyStr")
        val session = CryptoManager.obtain()
        try {
            bodyStr = session.decrypt(bodyStr, "opex")
        } catch (e: CryptoException) {
            e.printStackTrace()
            Logger.logError("O", "ResponseParser", "decrypt failed: " + e.message)
        } finally {
            CryptoManager.release(session)
        }
        if (TextUtils.isEmpty(bodyStr)) {
            Logger.logError("O", "ResponseParser", "decrypt str is null")
            return null
        }
        Logger.logDebug("O", "ResponseParser", "bodyStr(decrypted): $bodyStr")
        try {
            val json = JSONObject(bodyStr)
            val resultCode = json.optInt("code")
            if (resultCode != 200) {
                Logger.logError(
                    "O",
                    "ResponseParser",
                    "result code is " + resultCode + ", err msg:" + json.optString("message")
                )
                return null
            }
            array = json.optJSONArray("data")
        } catch (e: Exception) {
            androidx.activity.result.TextOutlines.logException(e, "O", "ResponseParser")
        }
        return array
    }

    /**
     * Skips self-suppression, because Throwable.addSuppressed throws IllegalArgumentException when
     * given the same instance.
     */
    @JvmStatic
    fun addSuppressed(exception: Throwable, suppressed: Throwable) {
        if (exception !== suppressed) {
            exception.addSuppressed(suppressed)
        }
    }

    /**
     * When isDp is set, every keyframe is scaled by DisplayUtils.dpScale(); otherwise values are
     * read unscaled.
     */
    @JvmStatic
    fun parseFloatValue(reader: JsonStreamReader, composition: com.oplus.anim.a_2, isDp: Boolean): AnimatableFloatValue {
        return AnimatableFloatValue(
            KeyframesParser.parse(reader, composition, if (isDp) DisplayUtils.dpScale() else 1.0f, BasicParser.floatParser, false)
        )
    }

    @JvmStatic
    fun backupUploadInfo(
        context: Context, uploadList: ArrayList<StringMapPair?>
    ) {
        // Appends to a serialized ArrayList in filesDir/server_upload.backup: the existing entries
        // are read, the new ones are added at the end, and the whole list is rewritten. If the old
        // file cannot be read, it is replaced with only the new entries.
        if (uploadList.isEmpty()) {
            return
        }

        val backFile = File(context.filesDir, "server_upload.backup")
        var cacheList: ArrayList<StringMapPair?>? = null
        if (backFile.exists()) {
            try {
                // Entries are stored with Java serialization, so StringMapPair and the maps it
                // holds must stay serializable for old backups to read back.
                ObjectInputStream(FileInputStream(backFile)).use { ois ->
                    @Suppress("UNCHECKED_CAST")
                    cacheList = ois.readObject() as ArrayList<StringMapPair?>
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Logger.logError(
                    "O",
                    "OpexFeedbackUtils",
                    "read local backup failed: " + e.message
                )
            }
        }

        val saveList = cacheList ?: ArrayList<StringMapPair?>()
        saveList.addAll(uploadList)

        try {
            ObjectOutputStream(FileOutputStream(backFile)).use { oos ->
                oos.writeObject(saveList)
                Logger.logDebug("O", "OpexFeedbackUtils", "backup done")
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Logger.logError(
                "O",
                "OpexFeedbackUtils",
                "backup failed: " + e.message
            )
        }
    }

    @JvmStatic
    fun parseGradientValue(reader: JsonReader, composition: com.oplus.anim.a_2, colorCount: Int): AnimatableValue {
        // Gradient keyframes are parsed with colorCount set on the parser. Each keyframe's start
        // and end stops are then aligned below before the list is wrapped.
        val gradientParser = GradientColorParser()
        gradientParser.colorCount = colorCount
        val list = KeyframesParser.parse(reader, composition, 1.0f, gradientParser, false)
        for (i in 0 until list.size) {
            var keyframe = list[i] as Keyframe
            val start = keyframe.startValue as GradientColor?
            val end = keyframe.endValue as GradientColor?
            if (start != null && end != null) {
                val startPositions = start.positions
                val endPositions = end.positions
                // When the start and end have different numbers of stops, both are rebuilt on the
                // union of their positions so they line up stop for stop. Example: start 0, 0.5, 1
                // and end 0, 1 merge and sort to 0, 0, 0.5, 1, 1, and duplicates then collapse to
                // 0, 0.5, 1.
                if (startPositions.size != endPositions.size) {
                    // 合并起止两端的色标位置，去重后让两端的色标数量一致
                    val total = startPositions.size + endPositions.size
                    val merged = FloatArray(total)
                    System.arraycopy(startPositions, 0, merged, 0, startPositions.size)
                    System.arraycopy(endPositions, 0, merged, startPositions.size, endPositions.size)
                    Arrays.sort(merged)
                    // NaN never equals any float, so the first position is always kept. Removing
                    // duplicates works only because sorting places equal values next to each
                    // other.
                    var last = Float.NaN
                    var count = 0
                    for (j in 0 until total) {
                        val position = merged[j]
                        if (position != last) {
                            merged[count] = position
                            count++
                            last = merged[j]
                        }
                    }
                    val positions = Arrays.copyOfRange(merged, 0, count)
                    val newStart = start.copyWithPositions(positions)
                    val newEnd = end.copyWithPositions(positions)
                    keyframe = Keyframe(newStart, newEnd)
                }
            }
            list[i] = keyframe
        }
        return AnimatableValue(list, 1)
    }

    @JvmStatic
    fun buildPostRequest(url: String?, headers: List<Pair<String?, String?>?>, body: String?): Request? {
        // Returns null for an empty URL, an empty body, or any exception while OkHttp sets the URL
        // or builds the request. Headers with an empty name or value are skipped, but each list
        // entry itself must be non-null.
        val builder = Request.Builder()
        if (TextUtils.isEmpty(url)) {
            return null
        }
        // Only the logged copy of the URL has https replaced by http; the request uses the
        // original URL.
        Logger.logDebug("O", "RequestBuilder", "post link: " + CommonUtil.replace(url, "https", "http"))
        if (!headers.isEmpty()) {
            for (pair in headers) {
                if (!TextUtils.isEmpty(pair!!.first) && !TextUtils.isEmpty(pair.second)) {
                    builder.addHeader(pair.first!!, pair.second!!)
                }
            }
        }
        if (TextUtils.isEmpty(body)) {
            return null
        }
        return try {
            builder.url(url!!)
            builder.post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body!!))
            builder.build()
        } catch (e: Exception) {
            Logger.logError("O", "RequestBuilder", e.message)
            null
        }
    }

    @JvmStatic
    fun parseColorValue(reader: JsonReader, composition: com.oplus.anim.a_2): AnimatableValue {
        return AnimatableValue(KeyframesParser.parse(reader, composition, 1.0f, BasicParser.colorParser, false), 2)
    }

    @JvmStatic
    fun dampedOffset(base: Int, distance: Int, range: Int): Int {
        // Adds a bounded offset: tanh flattens distance so the added amount approaches limit =
        // 0.3731 × range without passing it. Example: range 1000 gives limit 373.1. Distance 300
        // gives tanh(300 / 1.5 × 2.5 / 335.79) = tanh(1.489) ≈ 0.903, so the result is base + 336.
        val limit = range * 0.3731f
        return base + (Math.tanh((distance / 1.5f * 2.5f / (limit * 0.9f)).toDouble()) * limit).toInt()
    }

    /**
     * 由本地 zip 包构造 opexInfo
     */
    @JvmStatic
    fun buildOpexInfoFromZip(file: File): OpexInfo? {
        // Needs an existing zip with a parsable opex.cfg. The hash from SauFileUtil.sha256Of fills
        // both zipHash and imgHash. Size and path come from the file itself. Status and download
        // fields keep the OpexInfo defaults.
        if (!file.exists()) {
            Logger.logError("O", "OpexDbHelper", "zipFile is not exists.")
            return null
        }
        val hash = SauFileUtil.sha256Of(file)
        if (TextUtils.isEmpty(hash)) {
            Logger.logError("O", "OpexDbHelper", "get hash error.")
            return null
        }
        val cfg = readOpexCfg(file)
        if (cfg == null) {
            Logger.logError("O", "OpexDbHelper", "get opex config error.")
            return null
        }
        val info = OpexInfo()
        info.businessCode = cfg.businessCode
        info.versionCode = cfg.versionCode
        info.versionType = cfg.versionType
        info.zipHash = hash
        info.zipSize = file.length()
        info.imgHash = hash
        info.downloadPath = file.absolutePath
        return info
    }

    @JvmStatic
    fun dampedDelta(delta: Int, offset: Int, range: Int): Int {
        // Shrinks a step as offset nears range: the factor is 1 − min(|offset| / range, 1), then
        // multiplied by delta and 0.4. Example: delta 100, offset 500, range 1000 gives 0.5 × 100
        // / 5 × 2 = 20. An offset at or beyond range gives 0.
        return ((1.0f - Math.min(Math.abs(offset) * 1.0f / range, 1.0f)) * delta / 5.0f * 2.0f).toInt()
    }

    @JvmStatic
    fun cursorToOpexInfos(cursor: Cursor): ArrayList<OpexInfo> {
        // Reads from the cursor's current position onward and leaves closing to the caller.
        // getColumnIndex returns -1 for a column outside the projection, so the query must include
        // every column read here. download_id is read as an int and widened to Long.
        val list = ArrayList<OpexInfo>()
        while (cursor.moveToNext()) {
            val opexInfo = OpexInfo()
            opexInfo.businessCode =
                cursor.getString(cursor.getColumnIndex("business_code"))
            opexInfo.versionCode =
                cursor.getInt(cursor.getColumnIndex("version_code"))
            opexInfo.baseVersion =
                cursor.getInt(cursor.getColumnIndex("base_version"))
            opexInfo.type =
                cursor.getInt(cursor.getColumnIndex("type"))
            opexInfo.versionType =
                cursor.getInt(cursor.getColumnIndex("version_type"))
            opexInfo.zipHash =
                cursor.getString(cursor.getColumnIndex("zip_hash"))
            opexInfo.zipSize =
                cursor.getLong(cursor.getColumnIndex("zip_size"))
            opexInfo.imgHash =
                cursor.getString(cursor.getColumnIndex("img_hash"))
            opexInfo.imgSize =
                cursor.getLong(cursor.getColumnIndex("img_size"))
            opexInfo.autoUrl =
                cursor.getString(cursor.getColumnIndex("auto_url"))
            opexInfo.manualUrl =
                cursor.getString(cursor.getColumnIndex("manual_url"))
            opexInfo.description =
                cursor.getString(cursor.getColumnIndex("description"))
            opexInfo.downloadType =
                cursor.getInt(cursor.getColumnIndex("download_type"))
            opexInfo.installType =
                cursor.getInt(cursor.getColumnIndex("install_type"))
            opexInfo.hotfixType =
                cursor.getInt(cursor.getColumnIndex("hotfix_type"))
            opexInfo.disuseType =
                cursor.getInt(cursor.getColumnIndex("disuse_type"))
            opexInfo.bizExtra =
                cursor.getString(cursor.getColumnIndex("biz_extra"))
            opexInfo.status =
                cursor.getInt(cursor.getColumnIndex("status"))
            opexInfo.lastStatus =
                cursor.getInt(cursor.getColumnIndex("last_status"))
            opexInfo.downloadId =
                cursor.getInt(cursor.getColumnIndex("download_id")).toLong()
            opexInfo.downloadPath =
                cursor.getString(cursor.getColumnIndex("download_path"))
            opexInfo.downloadSize =
                cursor.getLong(cursor.getColumnIndex("download_size"))
            opexInfo.startTime =
                cursor.getLong(cursor.getColumnIndex("start_time"))
            opexInfo.endTime =
                cursor.getLong(cursor.getColumnIndex("end_time"))
            opexInfo.needDialog =
                cursor.getInt(cursor.getColumnIndex("needDialog"))
            list.add(opexInfo)
        }
        return list
    }

    @JvmStatic
    fun cancelNightAlarm(context: Context?) {
        if (context == null) {
            Logger.logError("O", "OpexStrategy", "cancelNightAlarmEvent: context is null")
            return
        }
        Logger.logDebug("O", "OpexStrategy", "cancel night alarm.")

        // The intent must match the one built in setNightAlarmAt (same component, action and
        // request code 50) for AlarmManager.cancel to find that alarm. Extras are not part of the
        // match.
        val serviceIntent = Intent(context, OpexWorkService::class.java)
        serviceIntent.action = "opex.action.HANDLE_EVENT"
        serviceIntent.putExtra("handle_id", 50)
        val pendingIntent = PendingIntent.getService(
            context, 50, serviceIntent,
            PendingIntent.FLAG_IMMUTABLE
        )

        val alarmService = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmService.cancel(pendingIntent)
    }

    @JvmStatic
    fun parsePointValue(reader: JsonReader, composition: com.oplus.anim.a_2): AnimatableValue {
        // Points are scaled by dpScale, and this is the only parse helper here that passes true as
        // KeyframesParser's last argument.
        return AnimatableValue(KeyframesParser.parse(reader, composition, DisplayUtils.dpScale(), BasicParser.pointParser, true), 3)
    }

    /**
     * 系统版本高于 34，或等于 34 且子版本不低于 subVersion 时返回 true
     */
    @JvmStatic
    fun isOsSubVersionAtLeast(subVersion: Int): Boolean {
        // getOsVersionCode can run twice here, redoing its class lookups each time. If the
        // sub-version read fails, it stays 0, so only a subVersion of 0 or less passes. Example:
        // version 34, sub-version 2, and subVersion 1 gives true; version 33 gives false.
        if (getOsVersionCode() > 34) {
            return true
        }
        if (getOsVersionCode() == 34) {
            var currentSubVersion = 0
            try {
                currentSubVersion = OplusBuild.VERSION.SDK_SUB_VERSION
            } catch (e: Exception) {
            }
            if (currentSubVersion >= subVersion) {
                return true
            }
        }
        return false
    }

    @JvmStatic
    fun plusContext(current: CoroutineContext, context: CoroutineContext): CoroutineContext {
        // Skips the combine when the added context is the empty singleton and returns the current
        // context as it is.
        return if (context !== EmptyCoroutineContext) current + context else current
    }

    @JvmStatic
    fun checkToIndex(toIndex: Int, size: Int) {
        // Only the upper bound is checked. toIndex equal to size is allowed, as for an exclusive
        // end index.
        if (toIndex > size) {
            throw IndexOutOfBoundsException("toIndex ($toIndex) is greater than size ($size).")
        }
    }

    /**
     * 获取 db 中所有 opex 信息
     *
     * @return opex 信息的列表。
     */
    @JvmStatic
    fun queryAllOpexInfos(context: Context?): ArrayList<OpexInfo> {
        // Unfiltered form of queryOpexInfosBySelection. An exception and a null cursor both give
        // an empty list, so callers cannot tell a failure from an empty table.
        var list = ArrayList<OpexInfo>()
        if (context == null) {
            Logger.logError("O", "OpexDbHelper", "context is null")
            return list
        }

        val contentResolver = context.contentResolver

        try {
            contentResolver.query(OpexInfo.contentUri, OpexInfo.PROJECTION, null, null, null)
                .use { cursor ->
                    if (cursor == null) {
                        Logger.logError("O", "OpexDbHelper", "cursor is null")
                        return@use
                    }
                    list = cursorToOpexInfos(cursor)
                }
        } catch (e: Exception) {
            Logger.logError(
                "O",
                "OpexDbHelper",
                ",handle query all opexInfo err. msg=" + e.message
            )
        }
        return list
    }

    /**
     * db 中需要向服务器询问是否撤回的 opex 信息：状态 0..22 的记录（与推送撤回同一范围）
     */
    @JvmStatic
    fun getQueryDownOpexInfoList(context: Context?): ArrayList<OpexInfo> {
        return queryOpexInfosBySelection(context, OpexInfo.PROJECTION, "status >=? and status <=?", arrayOf("0", "22"))
    }

    @JvmStatic
    fun createCoroutineUnintercepted(
        receiver: Continuation<Any?>,
        completion: Continuation<Any?>,
        block: Function2<Any?, Any?, Any?>
    ): Continuation<Any?> {
        // The raw two-argument function is cast to a suspend lambda with a receiver. The standard
        // createCoroutineUnintercepted then builds a coroutine that runs it with receiver as this
        // and reports to completion when it finishes.
        @Suppress("UNCHECKED_CAST")
        return (block as suspend Any?.() -> Any?).createCoroutineUnintercepted(receiver, completion) as Continuation<Any?>
    }

    /**
     * 通过 businessCode 筛选，查询 db 中相关 opex 信息
     *
     * @param businessCode businessCode
     * @return 满足条件的 opex 信息
     * @see .queryOpexInfosBySelection
     */
    @JvmStatic
    fun queryOpexInfoByBiz(context: Context?, businessCode: String?): OpexInfo? {
        // When several rows share the code, the error is logged and the first row is still
        // returned, so callers act on at most one row.
        if (context == null) {
            Logger.logError("O", "OpexDbHelper", "context is null, return null")
            return null
        }
        if (businessCode == null) {
            Logger.logError("O", "OpexDbHelper", "business code is null, return null")
            return null
        }
        val selection = "business_code=?"
        val selectionArgs = arrayOf(businessCode)

        val list =
            queryOpexInfosBySelection(context, OpexInfo.PROJECTION, selection, selectionArgs)
        if (list.isEmpty()) {
            return null
        } else if (list.size != 1) {
            Logger.logError("O", "OpexDbHelper", "db error save. Only one biz keep on")
        }
        return list[0]
    }

    @JvmStatic
    fun createDcsUploadMap(
        context: Context?,
        event: String?,
        info: OpexInfo?,
        result: Boolean,
        errCode: Int,
        errMsg: String?
    ): HashMap<String?, String?> {
        // Common fields come first, then extras for each event type. event must be non-null
        // because of the forced unwrap. An unknown event adds no extras but still returns the
        // common fields. Only a null info returns an empty map.
        val infoMap = HashMap<String?, String?>(16)
        if (info == null) {
            Logger.logError("O", "OpexFeedbackUtils", "createDcsUploadInfoMap: some params is null")
            return infoMap
        }
        infoMap["biz_code"] = info.businessCode
        infoMap["version_code"] = info.versionCode.toString()
        infoMap["version_type"] = info.versionType.toString()
        infoMap["from_ver"] = info.baseVersion.toString()
        // new_ver repeats versionCode, and from_ver carries baseVersion.
        infoMap["new_ver"] = info.versionCode.toString()
        infoMap["start_time"] = info.startTime.toString()
        infoMap["end_time"] = info.endTime.toString()
        infoMap["status"] = info.status.toString()
        infoMap["result"] = result.toString()
        val extraMap = HashMap<String?, String?>(16)
        // A null or empty message is stored as an empty string, so failed_msg never holds null.
        val msg = if (TextUtils.isEmpty(errMsg)) "" else errMsg
        when (event!!) {
            "disuse" -> {
                extraMap["disuse_type"] = info.disuseType.toString()
                extraMap["last_status"] = info.lastStatus.toString()
            }

            "query_down" -> {
                extraMap["disuse_type"] = info.disuseType.toString()
                extraMap["last_status"] = info.lastStatus.toString()
            }

            "mount" -> {
                extraMap["hotfix_type"] = info.hotfixType.toString()
            }

            "patch" -> {
                extraMap["pkg_type"] = info.type.toString()
                extraMap["biz_extra"] = "${info.bizExtra}"
            }

            "query" -> {}

            "download" -> {
                extraMap["url"] = info.autoUrl
                extraMap["download_type"] = info.downloadType.toString()
                extraMap["pkg_type"] = info.type.toString()
                extraMap["biz_extra"] = "${info.bizExtra}"
            }

            "install" -> {
                extraMap["hotfix_type"] = info.hotfixType.toString()
                extraMap["install_type"] = info.installType.toString()
                if (result) {
                    extraMap["is_pin_locked"] = CommonUtil.hasPinLock(context).toString()
                }
            }

            else -> Logger.logError(
                "O",
                "OpexFeedbackUtils",
                "uploadOpexResult: can not handle this event: $event"
            )
        }
        // Failure entries are added only when result is false, so success reports carry no
        // failed_type or failed_msg.
        if (!result) {
            extraMap["failed_type"] = errCode.toString()
            extraMap["failed_msg"] = msg
        }
        infoMap.putAll(extraMap)
        return infoMap
    }

    /**
     * 通过 projection 语句，查询 db 中相关 opex 信息，可以指定 projection
     *
     * @param projection select 语句中的列
     * @param selection select 的筛选
     * @param selectionArgs select 的筛选条件
     * @return 满足条件的 opex 信息列表
     */
    @JvmStatic
    fun queryOpexInfosBySelection(
        context: Context?,
        projection: Array<out String?>?, selection: String?,
        selectionArgs: Array<out String?>?
    ): ArrayList<OpexInfo> {
        // Every caller in this object passes OpexInfo.PROJECTION, which covers the fixed columns
        // that cursorToOpexInfos reads. The cursor is closed by use. A provider exception is
        // logged and gives an empty list, the same as no match.
        var list = ArrayList<OpexInfo>()
        if (context == null) {
            Logger.logError("O", "OpexDbHelper", "context is null")
            return list
        }
        val contentResolver = context.contentResolver

        try {
            contentResolver.query(
                OpexInfo.contentUri,
                projection,
                selection,
                selectionArgs,
                null
            ).use { cursor ->
                if (cursor == null) {
                    Logger.logError("O", "OpexDbHelper", "cursor is null")
                    return@use
                }
                list = cursorToOpexInfos(cursor)
            }
        } catch (e: Exception) {
            Logger.logError(
                "O",
                "OpexDbHelper",
                ",handle query opex info for selection err. msg=" + e.message
            )
        }
        return list
    }

    /**
     * Wraps the throwable in the Failure form that throwOnFailure recognises and rethrows.
     */
    @JvmStatic
    fun createFailure(exception: Throwable): Failure {
        return Failure(exception)
    }

    /**
     * 通过 status 筛选，查询 db 中相关 opex 信息
     *
     * @param status status 的查找列表
     * @return 满足条件的 opex 信息列表
     * @see .queryOpexInfosBySelection
     */
    @JvmStatic
    fun queryOpexInfosByStatus(
        context: Context?,
        status: IntArray
    ): ArrayList<OpexInfo> {
        var list = ArrayList<OpexInfo>()
        if (context == null) {
            Logger.logError("O", "OpexDbHelper", "context is null")
            return list
        }
        if (status.isEmpty()) {
            Logger.logError("O", "OpexDbHelper", "status is empty")
            return list
        }

        // Builds one placeholder per status, joined with or. Example: 1, 2, 3 gives "status =? or
        // status =? or status =?" with arguments "1", "2" and "3", so the values are bound rather
        // than pasted into the SQL.
        val selection = StringBuilder()
        for (i in status.indices) {
            selection.append("status =?")
            if (i != status.size - 1) {
                selection.append(" or ")
            }
        }

        val selectionArgs = arrayOfNulls<String>(status.size)
        for (i in status.indices) {
            selectionArgs[i] = status[i].toString() + ""
        }

        val contentResolver = context.contentResolver

        try {
            contentResolver.query(
                OpexInfo.contentUri, OpexInfo.PROJECTION,
                selection.toString(), selectionArgs, null
            )
                .use { cursor ->
                    if (cursor == null) {
                        Logger.logError("O", "OpexDbHelper", "cursor is null")
                        return@use
                    }
                    list = cursorToOpexInfos(cursor)
                }
        } catch (e: Exception) {
            Logger.logError(
                "O",
                "OpexDbHelper",
                ",handle query opex info for status err. msg=" + e.message
            )
        }
        return list
    }

    @JvmStatic
    fun aesDecrypt(cipher: String?, key: String?, iv: String?): String {
        // AES in CTR mode without padding. Key, IV and ciphertext all arrive as Base64 without
        // line wraps, and the IV must decode to 16 bytes for Cipher.init to accept it. The key
        // must decode to a valid AES length. Invalid Base64 or a bad key throws to the caller. The
        // plaintext bytes become a String with the default charset.
        val aes = Cipher.getInstance("AES/CTR/NoPadding")

        // convert base64 to AES key
        val aesKey = SecretKeySpec(
            Base64.decode(key, Base64.NO_WRAP),
            "AES"
        )

        // IV
        val spec = IvParameterSpec(
            Base64.decode(iv, Base64.NO_WRAP)
        )
        aes.init(
            Cipher.DECRYPT_MODE, aesKey,
            spec
        )

        val contentBytes =
            Base64.decode(cipher, Base64.NO_WRAP)

        val decipher = aes.doFinal(contentBytes)

        return String(decipher)
    }

    /**
     * 从新安装包记录中移除该 opex
     */
    @JvmStatic
    @Throws(IOException::class)
    fun removeRecordOpex(info: OpexInfo) {
        // Rewrites the record file without every line exactly equal to this version directory's
        // absolute path, keeping the other lines in order. A missing record file throws
        // FileNotFoundException, which is covered by the declared IOException.
        val recordFile = File("/data/oplus/os/opex/OpexNewPackage")
        val path = OpexUtils.getVersionDir(info.versionCode, info.businessCode).absolutePath

        val reserveList: MutableList<String> = ArrayList<String>()
        BufferedReader(FileReader(recordFile)).use { bufferedReader ->
            while (true) {
                val line = bufferedReader.readLine() ?: break
                if (line.compareTo(path) == 0) {
                    continue
                }
                reserveList.add(line)
            }
        }

        if (reserveList.isEmpty()) {
            val isDelete = recordFile.delete()
            Logger.logC(
                "OpexMountRecord",
                "removeRecordOpex: try delete $isDelete"
            )
        }

        FileOutputStream(recordFile).use { fos ->
            for (s in reserveList) {
                fos.write((s + System.lineSeparator()).toByteArray())
            }
        }
    }

    /**
     * 删除 db 中业务 code 对应的数据
     *
     * @param businessCode 业务 code
     */
    @JvmStatic
    fun deleteOpexInfoQuietly(context: Context?, businessCode: String?) {
        // Swallows the IllegalArgumentException for missing input as well as provider errors, and
        // discards the 0 or 17 result of deleteOpexInfo.
        try {
            deleteOpexInfo(context, businessCode)
        } catch (e: Exception) {
            Logger.logError(
                "O",
                "OpexDbHelper",
                ",handle delete opex info for businessCode err. msg=" + e.message
            )
        }
    }

    @JvmStatic
    fun restoreUploadInfo(service: Context) {
        // Without a network nothing is tried, and the backup stays for a later call. Each saved
        // event is resent through feedbackToServer. The file is then deleted, and only the failed
        // entries are written back through backupUploadInfo, so successful ones are not sent
        // twice.
        if (CommonUtil.getNetworkType(service) == 0) {
            return
        }

        val backFile = File(service.filesDir, "server_upload.backup")
        if (!backFile.exists()) {
            Logger.logDebug(
                "O",
                "OpexFeedbackUtils",
                "restoreUploadInfo: not exists backup file, don't restore upload."
            )
            return
        }
        Logger.logDebug(
            "O",
            "OpexFeedbackUtils",
            "restoreUploadInfo: exists backup file, try to restore upload."
        )

        val uploadList = readDataFromBakFile(backFile) ?: return

        val failList = ArrayList<StringMapPair?>()
        for (pair in uploadList) {
            // upload to server
            val result = feedbackToServer(service, pair!!.key, pair.map as HashMap<String?, String?>?)
            val event = pair.key
            if (result) {
                Logger.logDebug(
                    "O",
                    "OpexFeedbackUtils",
                    "restore event feedback done, event=$event"
                )
            } else {
                Logger.logDebug(
                    "O", "OpexFeedbackUtils", "restore event feedback failed, " +
                            "event=" + event + ", " +
                            "keep info and wait next time to upload"
                )
                failList.add(pair)
            }
        }

        Logger.logC(
            "OpexFeedbackUtils",
            "restoreUploadInfo: try to delete file: " + backFile.delete()
        )
        if (!failList.isEmpty()) {
            backupUploadInfo(service, failList)
        }
    }

    /**
     * A corrupt or unreadable backup is deleted after logging, and null is returned, which ends
     * the restore without any upload.
     */
    private fun readDataFromBakFile(backFile: File): ArrayList<StringMapPair?>? {
        var list: ArrayList<StringMapPair?>? = null
        try {
            ObjectInputStream(FileInputStream(backFile)).use { ois ->
                @Suppress("UNCHECKED_CAST")
                list = ois.readObject() as ArrayList<StringMapPair?>
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Logger.logErrorC(
                "OpexFeedbackUtils",
                "restoreUploadInfo: " + e.message
            )
            Logger.logErrorC(
                "OpexFeedbackUtils",
                "restoreUploadInfo: some error,try to delete file: " + backFile.delete()
            )
        }
        return list
    }

    /**
     * 删除 db 中业务 code 对应的数据
     *
     * @param businessCode 业务 code
     * @return 只返回一个错误码。如果有一种可恢复的错误则返回可恢复的错误。
     * 1. 17 : 已经挂载过了
     */
    @JvmStatic
    fun deleteOpexInfo(context: Context?, businessCode: String?): Int {
        // Returns 0 when at least one row was removed and 17 when none matched. A null context or
        // an empty code throws before the provider is called.
        if (context == null) {
            throw IllegalArgumentException("context is null")
        }
        if (TextUtils.isEmpty(businessCode)) {
            throw IllegalArgumentException("business code is null")
        }

        Logger.logDebug("O", "OpexDbHelper", "delete opex info: " + businessCode)

        val contentResolver = context.contentResolver
        val delNum = contentResolver.delete(
            OpexInfo.contentUri,
            "business_code=?", arrayOf(businessCode)
        )
        Logger.logDebug("O", "OpexDbHelper", "del info num:" + delNum)
        if (delNum == 0) {
            // 可能因为这个 opex 已经挂载过，导致该 opex 从数据库删除
            Logger.logC("OpexDbHelper", "when delete opex, opex has been mounted")
            return 17
        }
        return 0
    }

    /**
     * 在睡眠时间段内随机设置凌晨的静默重启时间
     */
    @JvmStatic
    fun setNightAlarm(context: Context?) {
        if (context == null) {
            Logger.logError("O", "OpexStrategy", "setNightAlarmEvent: context is null")
            return
        }
        Logger.logDebug("O", "OpexStrategy", "set night alarm.")

        // Picks a uniformly random second within the whole-hour part of the sleep window, converts
        // it to the next matching wall-clock time, sets the alarm and reports it. Example: window
        // 2.0 to 5.0 gives nextInt(10800) + 7200, that is 2:00:00 to 4:59:59. Fractional hours are
        // cut off, and the window must span at least one whole hour, since nextInt rejects a bound
        // of 0.
        val sleepTime = getSleepTimeRange(context)
        val random = Random()
        val intSleepStartTime = sleepTime[0].toInt()
        val intSleepEndTime = sleepTime[1].toInt()
        val triggerSecondTime =
            random.nextInt((intSleepEndTime - intSleepStartTime) * 3600) + intSleepStartTime * 3600
        Logger.logDebug(
            "O",
            "OpexStrategy",
            "triggerSecondTime=$triggerSecondTime"
        )
        val triggerTime = getTriggerTime(
            System.currentTimeMillis(),
            triggerSecondTime.toLong()
        )
        setNightAlarmAt(context, triggerTime)

        // trigger result
        uploadAlarmResult(context, triggerTime, false, 0)
    }

    @JvmStatic
    fun aesEncrypt(original: String?, key: String?, iv: String?): String? {
        // Counterpart of aesDecrypt with the same key and IV handling. original must be non-null,
        // and its text is encoded as UTF-8. In CTR mode, reusing one key and IV pair for two
        // messages repeats the keystream; generateIv produces a random IV in the Base64 form
        // expected here.
        val cipher = Cipher.getInstance("AES/CTR/NoPadding")

        // convert base64 to AES key
        val aesKey = SecretKeySpec(
            Base64.decode(key, Base64.NO_WRAP),
            "AES"
        )

        // IV
        val spec = IvParameterSpec(
            Base64.decode(iv, Base64.NO_WRAP)
        )
        cipher.init(
            Cipher.ENCRYPT_MODE, aesKey,
            spec
        )

        val cipherBytes = cipher.doFinal(original!!.toByteArray())

        return Base64.encodeToString(cipherBytes, Base64.NO_WRAP)
    }

    @JvmStatic
    fun setNightAlarmAt(context: Context?, triggerTime: Long) {
        if (context == null) {
            Logger.logError("O", "OpexStrategy", "setNightAlarmEvent: context is null")
            return
        }
        Logger.logDebug(
            "O",
            "OpexStrategy",
            "the night silent reboot trigger time is : " + triggerTime + " , " + CommonUtil.formatTime(
                triggerTime
            )
        )

        // Any earlier alarm with the same intent is cancelled first, so at most one night alarm is
        // pending. The chosen time is stored under night_silent_reboot_trigger_time before
        // scheduling. RTC_WAKEUP fires at wall-clock time even while the device sleeps. A
        // SecurityException from setExact is logged, leaving no alarm set while the stored time
        // remains.
        val serviceIntent = Intent(context, OpexWorkService::class.java)
        serviceIntent.action = "opex.action.HANDLE_EVENT"
        serviceIntent.putExtra("handle_id", 50)

        val pendingIntent = PendingIntent.getService(
            context, 50, serviceIntent,
            PendingIntent.FLAG_IMMUTABLE
        )

        val alarmService = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // 删掉之前的  pendingIntent
        alarmService.cancel(pendingIntent)
        val util = DownloadDbHelper(context, 1)
        util.putLong("night_silent_reboot_trigger_time", triggerTime)
        // 设置新的pendingIntent
        try {
            alarmService.setExact(
                AlarmManager.RTC_WAKEUP,
                triggerTime,
                pendingIntent
            )
        } catch (se: SecurityException) {
            Logger.logErrorC("OpexStrategy", "alarm set error! " + se.message)
        }
    }

    /**
     * Moves today's date to the given second of the day, and rolls it one day forward if that
     * moment has already passed. Example: at 03:30, 11000 seconds gives 03:03:20 today, which is
     * earlier than now, so 03:03:20 tomorrow is returned.
     */
    private fun getTriggerTime(currentTime: Long, triggerSecondTime: Long): Long {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = currentTime

        val hourOfDay = triggerSecondTime.toInt() / 3600
        calendar[Calendar.HOUR_OF_DAY] = hourOfDay
        val minute = (triggerSecondTime - hourOfDay * 3600).toInt() / 60
        calendar[Calendar.MINUTE] = minute
        calendar[Calendar.SECOND] =
            (triggerSecondTime - hourOfDay * 3600 - minute * 60).toInt()
        calendar[Calendar.MILLISECOND] = 0

        var triggerTimeInMillis = calendar.timeInMillis
        if (triggerTimeInMillis < currentTime) {
            calendar.add(Calendar.DATE, 1)
            triggerTimeInMillis = calendar.timeInMillis
        }
        return triggerTimeInMillis
    }

    @JvmStatic
    fun decrementRetryCount() {
        if (retryCount > 0) {
            retryCount--
        }
    }

    /**
     * 记录新安装的包
     *
     * @param info opexInfo
     */
    @JvmStatic
    @Throws(IOException::class)
    fun recordNewPackage(info: OpexInfo) {
        // Appends this version directory's absolute path and a line separator. removeRecordOpex
        // later removes lines equal to that same path, so both must derive it with
        // OpexUtils.getVersionDir.
        val f = File("/data/oplus/os/opex/OpexNewPackage")
        FileOutputStream(f, true).use { fos ->
            val path = OpexUtils.getVersionDir(info.versionCode, info.businessCode)
                .absolutePath
            fos.write((path + System.lineSeparator()).toByteArray())
        }
    }

    /**
     * 在线性空间中按 fraction 插值两个 ARGB 颜色
     */
    @JvmStatic
    fun evaluateArgb(startColor: Int, fraction: Float, endColor: Int): Int {
        // Red, green and blue are converted to linear light before blending with
        // TextOutlines.interpolate and back to sRGB after it, while alpha is blended as stored.
        // Example: a channel value of 128 becomes 0.502, which is about 0.216 in linear light.
        if (startColor == endColor) {
            return startColor
        }
        val startAlpha = (startColor shr 24 and 0xff) / 255.0f
        val startRed = srgbToLinear((startColor shr 16 and 0xff) / 255.0f)
        val startGreen = srgbToLinear((startColor shr 8 and 0xff) / 255.0f)
        val startBlue = srgbToLinear((startColor and 0xff) / 255.0f)
        val endRed = srgbToLinear((endColor shr 16 and 0xff) / 255.0f)
        val endGreen = srgbToLinear((endColor shr 8 and 0xff) / 255.0f)
        val endBlue = srgbToLinear((endColor and 0xff) / 255.0f)
        val alpha = androidx.activity.result.TextOutlines.interpolate((endColor shr 24 and 0xff) / 255.0f, startAlpha, fraction, startAlpha)
        val red = androidx.activity.result.TextOutlines.interpolate(endRed, startRed, fraction, startRed)
        val green = androidx.activity.result.TextOutlines.interpolate(endGreen, startGreen, fraction, startGreen)
        val blue = androidx.activity.result.TextOutlines.interpolate(endBlue, startBlue, fraction, startBlue)
        val redValue = linearToSrgb(red) * 255.0f
        val greenValue = linearToSrgb(green) * 255.0f
        val blueValue = linearToSrgb(blue) * 255.0f
        // Rounded channels are packed as alpha << 24 | red << 16 | green << 8 | blue. An alpha
        // above 127 sets the sign bit, which is the usual Int form of an ARGB colour.
        val alphaBits = Math.round(alpha * 255.0f) shl 24
        val colorBits = (Math.round(redValue) shl 16) or alphaBits or (Math.round(greenValue) shl 8)
        return Math.round(blueValue) or colorBits
    }

    @JvmStatic
    fun setScrollXForColor(layout: FrameLayout, scrollX: Int) {
        // Looks up the helper class by name. If that lookup fails, it uses a name assembled from
        // CharTable.alphabet at the 32 positions in CharTable.wrapperIndices. It then calls that
        // class's static setScrollXForColor(View, int) by reflection. Every failure is only
        // logged, so where the class is absent the call does nothing.
        var className = "com.oplus.inner.view.ViewWrapper"
        try {
            Class.forName("com.oplus.inner.view.ViewWrapper")
        } catch (e: Exception) {
            Log.d("ViewNative", e.toString())
            // 备用类名由字符表按下标拼出
            CharTable.getInstance()
            val chars = CharArray(32)
            for (i in 0 until 32) {
                val index = CharTable.wrapperIndices[i]
                chars[i] = CharTable.alphabet[index]
            }
            className = String(chars)
        }
        try {
            Class.forName(className)
                .getDeclaredMethod("setScrollXForColor", View::class.java, Int::class.javaPrimitiveType)
                .invoke(null, layout, scrollX)
        } catch (e: Exception) {
            Log.d("ViewNative", e.toString())
        }
    }

    @JvmStatic
    fun uploadAlarmResult(
        context: Context?,
        alarmTime: Long,
        isDelay: Boolean,
        reason: Int
    ) {
        if (context == null) {
            Logger.logError(
                "O",
                "OpexFeedbackUtils",
                "uploadServerOpexResult: context is null"
            )
            return
        }

        // Reports the alarm as event opex_alarm, with the raw and formatted trigger time and the
        // current time. setNightAlarm passes isDelay false and reason 0.
        val infoMap = HashMap<String?, String?>(4)
        infoMap["delay"] = isDelay.toString()
        infoMap["reason"] = reason.toString()
        infoMap["alarm_time"] = alarmTime.toString()
        infoMap["alarm_time_h"] = CommonUtil.formatTime(alarmTime)
        infoMap["time"] = System.currentTimeMillis().toString()
        SauUtils.reportDcsEvent(context, "opex_alarm", infoMap)
    }

    @JvmStatic
    fun setScrollYForColor(layout: FrameLayout, scrollY: Int) {
        // Same lookup, fallback and silent failure as setScrollXForColor, but it invokes the
        // static setScrollYForColor.
        var className = "com.oplus.inner.view.ViewWrapper"
        try {
            Class.forName("com.oplus.inner.view.ViewWrapper")
        } catch (e: Exception) {
            Log.d("ViewNative", e.toString())
            // 备用类名由字符表按下标拼出
            CharTable.getInstance()
            val chars = CharArray(32)
            for (i in 0 until 32) {
                val index = CharTable.wrapperIndices[i]
                chars[i] = CharTable.alphabet[index]
            }
            className = String(chars)
        }
        try {
            Class.forName(className)
                .getDeclaredMethod("setScrollYForColor", View::class.java, Int::class.javaPrimitiveType)
                .invoke(null, layout, scrollY)
        } catch (e: Exception) {
            Log.d("ViewNative", e.toString())
        }
    }

    @JvmStatic
    fun uploadDownloadReminder(context: Context?, result: String?) {
        if (context == null) {
            Logger.logError(
                "O",
                "OpexFeedbackUtils",
                "uploadServerOpexResult: context is null"
            )
            return
        }

        // Records the pressed button together with the current auto_download_network_type setting
        // (default 1) and network type, under event opex_download_reminder.
        val infoMap = HashMap<String?, String?>()
        infoMap["button"] = result
        infoMap["download_type"] = Settings.Global.getInt(
            context.contentResolver,
            "auto_download_network_type",
            1
        ).toString()
        infoMap["network_type"] = CommonUtil.getNetworkType(context).toString()
        infoMap["time"] = System.currentTimeMillis().toString()
        SauUtils.reportDcsEvent(context, "opex_download_reminder", infoMap)
    }

    @JvmStatic
    fun startCoroutineCancellable(
        block: Function2<Any?, Any?, Any?>,
        receiver: Continuation<Any?>,
        completion: Continuation<Any?>
    ) {
        // Creates the coroutine, passes it through its interceptor and starts it by resuming with
        // Unit. If creation or the first resume throws, completion receives the failure and the
        // exception is also rethrown to the caller.
        try {
            intercepted(createCoroutineUnintercepted(receiver, completion, block)).resumeWith(Result.success(Unit))
        } catch (e: Throwable) {
            completion.resumeWith(Result.failure(e))
            throw e
        }
    }

    @JvmStatic
    fun uploadInstallReminder(context: Context?, result: String?) {
        if (context == null) {
            Logger.logError(
                "O",
                "OpexFeedbackUtils",
                "uploadServerOpexResult: context is null"
            )
            return
        }

        // install_type here is the OTA night auto-update setting, not OpexInfo.installType.
        val infoMap = HashMap<String?, String?>()
        infoMap["button"] = result
        infoMap["install_type"] = CommonUtil.getOtaAutoNightUpdateSetting(context).toString()
        infoMap["time"] = System.currentTimeMillis().toString()
        SauUtils.reportDcsEvent(context, "opex_install_reminder", infoMap)
    }

    @JvmStatic
    fun feedbackOpexResultBrief(
        context: Context?,
        event: String?,
        info: OpexInfo?,
        errCode: Int, errMsg: String?
    ) {
        // Shorthand for a failed result that is also sent to the server, with the given code and
        // message.
        feedbackOpexResult(
            context,
            event, info, false, errCode, errMsg, true
        )
    }

    @JvmStatic
    fun throwOnFailure(value: Any?) {
        // Counterpart of createFailure: it rethrows the wrapped exception and returns normally for
        // any other value, including null.
        if (value is Failure) {
            throw value.exception
        }
    }

    @JvmStatic
    fun feedbackOpexResult(
        context: Context?,
        event: String?,
        info: OpexInfo?,
        result: Boolean,
        errCode: Int, errMsg: String?,
        feedbackServer: Boolean
    ) {
        // A valid call first reports through reportDcsEvent under the event name prefixed with
        // opex_. When feedbackServer is set, it then posts to the server under the event name
        // suffixed with _succ or _fail. A failed post is saved with backupUploadInfo for
        // restoreUploadInfo to resend.
        if (context == null || info == null) {
            Logger.logError(
                "O",
                "OpexFeedbackUtils",
                "uploadServerOpexResult: some params is null"
            )
            return
        }
        if (TextUtils.isEmpty(event)) {
            Logger.logError(
                "O",
                "OpexFeedbackUtils",
                "uploadServerOpexResult: event is null"
            )
            return
        }
        // dcs feedback
        val dcsInfoMap = createDcsUploadMap(
            context, event, info, result, errCode, errMsg
        )
        if (dcsInfoMap.isEmpty()) {
            Logger.logDebug(
                "O",
                "OpexFeedbackUtils",
                "feedbackOpexResult: upload info is empty, do not feedback dcs."
            )
        } else {
            SauUtils.reportDcsEvent(context, "opex_$event", dcsInfoMap)
        }

        if (!feedbackServer) {
            return
        }

        // server feedback
        val infoMap = HashMap<String?, String?>(16)
        // The server map holds five server-only keys and then a second copy of the
        // createDcsUploadMap fields; the two sets share no key names.
        infoMap["aid"] = info.businessCode
        infoMap["versionCode"] = info.versionCode.toString()
        infoMap["oldVersionCode"] = info.baseVersion.toString()
        infoMap["otaVersion"] = CommonUtil.getOtaVersionWithoutTest()
        infoMap["model"] = CommonUtil.getProductName()
        infoMap.putAll(
            createDcsUploadMap(
                context, event, info, result, errCode, errMsg
            )
        )

        if (infoMap.isEmpty()) {
            Logger.logDebug(
                "O",
                "OpexFeedbackUtils",
                "feedbackOpexResult: upload info is empty, do not feedback server."
            )
            return
        }

        // Example: event download with result false is sent as download_fail, and that name is
        // also what the backup stores.
        val statsEvent = if ((result)) "${event}_succ" else "${event}_fail"
        if (feedbackToServer(context, statsEvent, infoMap)) {
            Logger.logDebug("O", "OpexFeedbackUtils", "server feedback success.")
        } else {
            Logger.logDebug(
                "O", "OpexFeedbackUtils",
                "server feedback failed, save info and wait next time to upload"
            )
            if (!TextUtils.isEmpty(statsEvent) && !infoMap.isEmpty()) {
                val uploadList = ArrayList<StringMapPair?>()
                uploadList.add(
                    StringMapPair(statsEvent, infoMap)
                )
                backupUploadInfo(context, uploadList)
            }
        }
    }

    @JvmStatic
    fun tintBitmap(bitmap: Bitmap, color: Int): Bitmap {
        // SRC_IN keeps each source pixel's alpha and replaces its colour with the tint, so the
        // shape survives and only the colour changes. The copy keeps the same size, config and
        // density. bitmap.config must be non-null because of the forced unwrap.
        val paint = Paint()
        paint.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
        val tinted = Bitmap.createBitmap(bitmap.width, bitmap.height, bitmap.config!!)
        tinted.density = bitmap.density
        Canvas(tinted).drawBitmap(bitmap, 0.0f, 0.0f, paint)
        return tinted
    }

    @JvmStatic
    fun feedbackSuccess(context: Context?, info: OpexInfo?, event: String?) {
        // Success report with error code 0 and an empty message, so no failed_type or failed_msg
        // fields are added.
        feedbackOpexResult(
            context, event, info, true,
            0, "", true
        )
    }

    @JvmStatic
    @Throws(JSONException::class)
    fun buildCryptoConfigJson(cryptoConfigs: HashMap<String?, CryptoConfig?>): String {
        // Builds one nested object per scene key, each holding protectedKey, version and
        // negotiationVersion. A null config throws NullPointerException naming the scene. Keys
        // follow HashMap iteration order.
        val json = JSONObject()
        for (scene in cryptoConfigs.keys) {
            val config: CryptoConfig? = cryptoConfigs[scene]
            if (config == null) {
                throw NullPointerException("scene($scene) not found in cryptoConfigs.")
            }
            val configJson = JSONObject()
            configJson.put("protectedKey", config.protectedKey)
            configJson.put("version", config.version)
            configJson.put("negotiationVersion", config.negotiationVersion)
            json.put(scene, configJson)
        }
        return json.toString()
    }

    @JvmStatic
    fun generateIv(): String {
        // 16 random bytes from SecureRandom, which is the IV length that aesEncrypt and aesDecrypt
        // need. They are encoded as Base64 without wraps to match how those methods decode.
        val iv = ByteArray(16)
        SecureRandom().nextBytes(iv)
        return Base64.encodeToString(
            iv,
            Base64.NO_WRAP
        )
    }

    @JvmStatic
    @Throws(JSONException::class)
    fun parseCipherJson(cipherInfo: String?): OpexEventReporter {
        // Reads back the object built by buildCipherJson. Both keys are required, and getString
        // throws JSONException if either is missing. The constant 2 is passed as the first
        // OpexEventReporter argument.
        val json = JSONObject(cipherInfo)

        val cipher = json.getString("cipher")
        val iv = json.getString("iv")
        return OpexEventReporter(
            2,
            cipher, iv
        )
    }

    /**
     * Construct header info,return the header list.
     *
     * @param context the context
     * @return header list
     */
    private fun getHeaderInfo(context: Context?): ArrayList<Pair<String?, String?>?> {
        // Fixed protocol headers, version 1 and queryMode 0, come first, followed by device and
        // locale fields. feedbackToServer appends the protected key, carrier, brand and device id
        // after this list is built.
        val headParam = ArrayList<Pair<String?, String?>?>()

        headParam.add(create("version", "1"))
        headParam.add(create("queryMode", "0"))
        headParam.add(create("androidVersion", CommonUtil.getAndroidVersionString()))
        headParam.add(create("osVersion", OsVersionInfo.getOsVersionTag(context)))
        headParam.add(create("productName", CommonUtil.getProductName()))
        headParam.add(create("language", CommonUtil.getLocalizedLanguageTag(context)))
        headParam.add(create("newLanguage", CommonUtil.getLanguageTag()))

        return headParam
    }

    /**
     * Construct the body info.return the body param.
     *
     * @return JSONObject
     */
    private fun getBodyInfo(
        eventType: String?, infoMap: HashMap<String?, String?>?
    ): JSONObject {
        // Body shape is time, type, and an eventInfo object copied from infoMap. A null infoMap
        // throws inside the try and is logged, leaving time and type set but no eventInfo.
        val jsonObject = JSONObject()

        try {
            // time
            jsonObject.put("time", System.currentTimeMillis())
            jsonObject.put("type", eventType)
            val eventInfo = JSONObject()
            for ((key, value) in infoMap!!) {
                eventInfo.put(key, value)
            }
            jsonObject.put("eventInfo", eventInfo)
        } catch (e: Exception) {
            Logger.logError(
                "O", "RequestBuilder",
                "create json err:" + e.message
            )
        }
        return jsonObject
    }

    private fun create(key: String, value: String?): Pair<String?, String?> {
        return Pair.create<String?, String?>(key, value)
    }
}
