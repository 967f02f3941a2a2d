/*
 * Checks a server for newer firmware for a charging case, earbuds, a 4G module and a card, and
 * downloads firmware files to disk. Each public entry point launches a coroutine on one shared IO
 * scope and calls blocking HttpURLConnection helpers. Results go back to the caller through
 * callbacks on the Main dispatcher, and a failure becomes a null result plus a message. Case, pods
 * and card checks compare versions with VersionUtils.isNewer, while the 4G check treats any
 * different non-blank target as an update. The only mutable state is the current download job: a
 * new download cancels it and waits for it to finish before starting.
 */
package com.torsazo.ticdevice.network

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.torsazo.ticdevice.TicDeviceSDK
import com.torsazo.ticdevice.model.OtaCheckResult
import com.torsazo.ticdevice.model.OtaUpdateInfo
import com.torsazo.ticdevice.model.getServerBaseUrl
import com.torsazo.ticdevice.util.TicLogger
import com.torsazo.ticdevice.util.VersionUtils
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object TicOtaApi {

    private const val TAG = "TicOtaApi"
    /**
     * SupervisorJob keeps one failed request from cancelling the other coroutines in this scope;
     * the scope itself is never cancelled.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Timeouts are in milliseconds: 15 s to connect, 30 s per read for JSON checks, and 300 s per
     * read for firmware downloads.
     */
    private const val CONNECT_TIMEOUT = 15000
    private const val READ_TIMEOUT = 30000
    private const val DOWNLOAD_READ_TIMEOUT = 300000

    /**
     * Volatile makes the latest job reference visible to whichever thread calls downloadFirmware
     * or cancelDownload next.
     */
    @Volatile
    private var currentDownloadJob: Job? = null

    /**
     * An explicit serverBaseUrl takes priority; otherwise the URL comes from environment and
     * region. It is read again on every request, so changes apply to the next call.
     */
    private fun getBaseUrl(): String = TicDeviceSDK.serverBaseUrl ?: getServerBaseUrl(
        TicDeviceSDK.serverEnvironment,
        TicDeviceSDK.serverRegion
    )

    // ========== 版本检查 ==========

    /**
     * 查询最新版本信息。回调 OtaCheckResult 和错误信息。
     */
    fun checkOtaUpdate(
        authToken: String?,
        caseFwVersion: String,
        podsFwVersion: String?,
        moduleModel: String?,
        has4G: Boolean,
        callback: (OtaCheckResult?, String?) -> Unit
    ) {
        // The 4G and case/pods checks run one after the other. An exception from either aborts
        // both, and the callback then gets only an error. check4GModule returns null on HTTP
        // errors instead of throwing.
        scope.launch {
            try {
                val moduleUpdate = if (has4G && !moduleModel.isNullOrBlank()) check4GModule(moduleModel) else null
                val caseAndPods = checkCaseAndPods(authToken, caseFwVersion, podsFwVersion)
                // When checkCaseAndPods returns null because data is missing, both the case and
                // pods fields are null.
                val result = OtaCheckResult(caseAndPods?.first, caseAndPods?.second, moduleUpdate)
                withContext(Dispatchers.Main) { callback(result, null) }
            } catch (e: Exception) {
                // Rethrowing lets coroutine cancellation finish normally instead of reaching the
                // callback as an error.
                if (e is CancellationException) throw e
                withContext(Dispatchers.Main) { callback(null, e.message) }
            }
        }
    }

    /**
     * 仅查询充电盒固件版本
     */
    fun checkCaseOnly(
        authToken: String?,
        caseFwVersion: String,
        callback: (OtaCheckResult?, String?) -> Unit
    ) {
        scope.launch {
            try {
                val caseUpdate = checkCaseAndPods(authToken, caseFwVersion, null)?.first
                withContext(Dispatchers.Main) { callback(OtaCheckResult(caseUpdate, null, null), null) }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                withContext(Dispatchers.Main) { callback(null, e.message) }
            }
        }
    }

    /**
     * 仅查询耳机固件版本
     */
    fun checkPodsOnly(
        authToken: String?,
        podsFwVersion: String?,
        callback: (OtaCheckResult?, String?) -> Unit
    ) {
        scope.launch {
            try {
                // The case version is passed as empty, and the case half of the pair is dropped
                // through .second.
                val podsUpdate = checkCaseAndPods(authToken, "", podsFwVersion)?.second
                withContext(Dispatchers.Main) { callback(OtaCheckResult(null, podsUpdate, null), null) }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                withContext(Dispatchers.Main) { callback(null, e.message) }
            }
        }
    }

    /**
     * 仅查询4G模组固件版本
     */
    fun check4GModuleOnly(
        moduleModel: String,
        callback: (OtaCheckResult?, String?) -> Unit
    ) {
        scope.launch {
            try {
                val moduleUpdate = check4GModule(moduleModel)
                withContext(Dispatchers.Main) { callback(OtaCheckResult(null, null, moduleUpdate), null) }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                withContext(Dispatchers.Main) { callback(null, e.message) }
            }
        }
    }

    /**
     * 同时查询 Case 和 Pods 固件版本。
     * @return Pair(caseUpdate, podsUpdate)，无更新的侧为 null；响应缺少数据时返回 null，请求失败时抛出异常
     */
    internal fun checkCaseAndPods(
        authToken: String?,
        caseFwVersion: String,
        podsFwVersion: String?
    ): Pair<OtaUpdateInfo?, OtaUpdateInfo?>? {
        // One endpoint returns the latest versions for both case and pods.
        val url = java.net.URL("${getBaseUrl()}/plugin/version/latest?deviceType=pods")
        val conn = url.openConnection() as java.net.HttpURLConnection
        conn.requestMethod = "GET"
        conn.connectTimeout = CONNECT_TIMEOUT
        conn.readTimeout = READ_TIMEOUT
        conn.setRequestProperty("Content-Type", "application/json")
        conn.setRequestProperty("api-version", "v3")
        // The Authorization header is sent only when a non-blank token is given.
        if (!authToken.isNullOrBlank()) conn.setRequestProperty("Authorization", "Bearer $authToken")
        try {
            val code = conn.responseCode
            // A non-200 status throws, so the launching entry point reports it as an error
            // message.
            if (code != 200) {
                TicLogger.e("TicOtaApi checkCaseAndPods HTTP $code")
                throw IllegalStateException("HTTP $code")
            }
            val body = conn.inputStream.bufferedReader().readText()
            val root = JsonParser.parseString(body).asJsonObject
            // Both the HTTP status and the body's "code" field must be 200. A missing "code" reads
            // as null and also throws.
            if (root["code"]?.asInt != 200) throw IllegalStateException("API returned non-200 code")

            val dataObj = root.getAsJsonObject("data") ?: return null
            // data.val holds a JSON document encoded as a string, so it is parsed a second time,
            // e.g. {"code":200,"data":{"val":"{\"case\":{...},\"pods\":{...}}"}}.
            val valStr = dataObj["val"]?.asString ?: return null
            val val2 = JsonParser.parseString(valStr).asJsonObject

            var caseUpdate: OtaUpdateInfo? = null
            var podsUpdate: OtaUpdateInfo? = null

            val caseNode = val2.getAsJsonObject("case")
            if (caseNode != null) {
                val sv = caseNode["version"]?.asString ?: ""
                val ou = caseNode["url"]?.asString ?: ""
                val desc = parseChangelog(caseNode, val2)
                // A case update needs a non-blank server version, a non-blank url and a server
                // version newer than the local one.
                if (sv.isNotBlank() && ou.isNotBlank() && VersionUtils.isNewer(sv, caseFwVersion)) {
                    caseUpdate = OtaUpdateInfo(caseFwVersion, sv, ou, desc)
                }
            }

            val podsNode = val2.getAsJsonObject("pods")
            if (podsNode != null) {
                val sv = podsNode["version"]?.asString ?: ""
                val ou = podsNode["url"]?.asString ?: ""
                val desc = parseChangelog(podsNode, val2)
                val podsLv = podsFwVersion ?: ""
                // Pods need a known local version, so a null podsFwVersion never yields an update.
                // Unlike the case branch, a blank url does not block a pods update.
                if (sv.isNotBlank() && podsLv.isNotBlank() && VersionUtils.isNewer(sv, podsLv)) {
                    podsUpdate = OtaUpdateInfo(podsLv, sv, ou, desc)
                }
            }

            return Pair(caseUpdate, podsUpdate)
        } finally { conn.disconnect() }
    }

    // ========== 4G 模组版本检查 ==========

    internal fun check4GModule(currentVersion: String): OtaUpdateInfo? {
        // The current version is sent as a query parameter, and the server answers with the target
        // version for it.
        val queryUrl = "${getBaseUrl()}/ticpods/ota/query?currentVersion=$currentVersion"
        TicLogger.d("TicOtaApi check4GModule url=$queryUrl, currentVersion=$currentVersion")
        val url = java.net.URL(queryUrl)
        val conn = url.openConnection() as java.net.HttpURLConnection
        conn.requestMethod = "GET"
        conn.connectTimeout = CONNECT_TIMEOUT
        conn.readTimeout = READ_TIMEOUT
        conn.setRequestProperty("Content-Type", "application/json")

        try {
            val code = conn.responseCode
            TicLogger.d("TicOtaApi check4GModule HTTP $code")
            // An HTTP failure returns null, which callers cannot tell apart from "no update".
            if (code != 200) {
                TicLogger.e("TicOtaApi check4GModule HTTP $code")
                return null
            }
            val body = conn.inputStream.bufferedReader().readText()
            TicLogger.d("TicOtaApi check4GModule response body length=${body.length}")

            val root = JsonParser.parseString(body).asJsonObject
            if (root["code"]?.asInt != 200) {
                TicLogger.e("TicOtaApi check4GModule parse failed, code != 200")
                return null
            }

            val dataObj = root.getAsJsonObject("data") ?: return null
            val targetVersion = dataObj["targetVersion"]?.asString ?: ""
            // otaUrl1 is not checked, so an update can be returned with an empty download URL.
            val otaUrl = dataObj["otaUrl1"]?.asString ?: ""

            // This is plain string inequality, not isNewer: server "1.0" against current "1.1"
            // still counts as an update.
            val hasUpdate = targetVersion.isNotBlank() && targetVersion != currentVersion
            TicLogger.d("TicOtaApi check4GModule: server=$targetVersion, current=$currentVersion, hasUpdate=$hasUpdate")

            if (!hasUpdate) {
                TicLogger.d("TicOtaApi check4GModule result: no update available")
                return null
            }

            val changelog = mutableListOf<String>()
            // The description is a JSON string holding a "zh" array. If it fails to parse, the
            // changelog stays empty but the update is still returned.
            dataObj["description"]?.asString?.let { descStr ->
                try {
                    val descObj = JsonParser.parseString(descStr).asJsonObject
                    descObj.getAsJsonArray("zh")?.forEach { changelog.add(it.asString) }
                } catch (_: Exception) { /* ignore */ }
            }

            TicLogger.d("TicOtaApi check4GModule result: update available $currentVersion → $targetVersion")
            return OtaUpdateInfo(
                currentVersion = currentVersion,
                newVersion = targetVersion,
                downloadUrl = otaUrl,
                changelog = changelog
            )
        } finally {
            conn.disconnect()
        }
    }

    // ========== 卡片固件版本检查 ==========

    /**
     * 检查卡片固件升级。
     * @param authToken 用户 token（juzhicard 渠道使用）
     * @param currentFwVersion 设备当前固件版本
     * @param isNewCard true=juzhicard 渠道, false=旧卡渠道
     * @param callback 回调卡片 OTA 更新信息（null 表示无需升级或检查失败），第二个参数是错误信息
     */
    fun checkCardOtaUpdate(
        authToken: String?,
        currentFwVersion: String,
        isNewCard: Boolean = false,
        callback: (OtaUpdateInfo?, String?) -> Unit
    ) {
        // The chosen helper delivers every handled outcome itself. Only thrown network or parse
        // errors reach this catch.
        scope.launch {
            try {
                if (isNewCard) {
                    checkCardOtaJuzhi(authToken, currentFwVersion, callback)
                } else {
                    checkCardOtaLegacy(authToken, currentFwVersion, callback)
                }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                withContext(Dispatchers.Main) { callback(null, e.message) }
            }
        }
    }

    /** juzhicard 渠道：GET /plugin/version/latest?deviceType=juzhicard */
    internal suspend fun checkCardOtaJuzhi(
        authToken: String?,
        currentFwVersion: String,
        callback: (OtaUpdateInfo?, String?) -> Unit
    ) {
        // This endpoint has the same envelope as checkCaseAndPods but a different deviceType.
        val apiUrl = "${getBaseUrl()}/plugin/version/latest?deviceType=juzhicard"
        TicLogger.d("TicOtaApi checkCardOtaJuzhi: url=$apiUrl currentFw=$currentFwVersion")
        val url = java.net.URL(apiUrl)
        val conn = url.openConnection() as java.net.HttpURLConnection
        conn.requestMethod = "GET"
        conn.connectTimeout = CONNECT_TIMEOUT
        conn.readTimeout = READ_TIMEOUT
        conn.setRequestProperty("Content-Type", "application/json")
        conn.setRequestProperty("api-version", "v3")
        if (!authToken.isNullOrBlank()) {
            conn.setRequestProperty("Authorization", "Bearer $authToken")
        }
        try {
            val code = conn.responseCode
            if (code != 200) {
                TicLogger.e("TicOtaApi checkCardOtaJuzhi HTTP $code")
                // Unlike check4GModule, an HTTP failure here is reported to the caller as an error
                // message.
                withContext(Dispatchers.Main) { callback(null, "HTTP $code") }
                return
            }
            val body = conn.inputStream.bufferedReader().readText()
            val root = JsonParser.parseString(body).asJsonObject
            if (root["code"]?.asInt != 200) {
                withContext(Dispatchers.Main) { callback(null, "API returned non-200 code") }
                return
            }
            val valStr = root.getAsJsonObject("data")?.get("val")?.asString
            if (valStr == null) {
                // A missing data.val is reported as no update and no error.
                withContext(Dispatchers.Main) { callback(null, null) }
                return
            }
            val val2 = JsonParser.parseString(valStr).asJsonObject

            // The node is looked up under "juzhicard" first, then "case", then "card".
            val juzhicardNode = val2.getAsJsonObject("juzhicard")
                ?: val2.getAsJsonObject("case")
                ?: val2.getAsJsonObject("card")
            if (juzhicardNode == null) {
                TicLogger.d("TicOtaApi checkCardOtaJuzhi: no juzhicard/case/card node")
                withContext(Dispatchers.Main) { callback(null, null) }
                return
            }

            val serverVersionRaw = juzhicardNode["version"]?.asString ?: ""
            // Only the server version is normalized for BLE before the comparison;
            // currentFwVersion is used as given. The normalized form is also what goes into the
            // result.
            val serverVersion = VersionUtils.normalizeForBle(serverVersionRaw)
            val ou = juzhicardNode["url"]?.asString ?: ""
            val desc = parseChangelog(juzhicardNode, val2)

            // The uid is looked up in this order: node uid, val uid, data uid, then data id. Only
            // JSON primitives are accepted, so an object or array is skipped.
            val uidStr = (juzhicardNode["uid"]?.takeIf { it.isJsonPrimitive }?.asString
                ?: val2.get("uid")?.takeIf { it.isJsonPrimitive }?.asString
                ?: root.getAsJsonObject("data")?.get("uid")?.takeIf { it.isJsonPrimitive }?.asString
                ?: root.getAsJsonObject("data")?.get("id")?.takeIf { it.isJsonPrimitive }?.asString)
            // A missing or non-numeric uid becomes 0, e.g. "12" → 12 and "abc" → 0.
            val uid = uidStr?.toIntOrNull() ?: 0

            TicLogger.d("TicOtaApi checkCardOtaJuzhi: serverRaw=$serverVersionRaw → ble=$serverVersion local=$currentFwVersion uid=$uid")

            if (serverVersion.isNotBlank() && ou.isNotBlank()
                && VersionUtils.isNewer(serverVersion, currentFwVersion)) {
                val result = OtaUpdateInfo(currentFwVersion, serverVersion, ou, desc, uid)
                TicLogger.d("TicOtaApi checkCardOtaJuzhi: update available $currentFwVersion → $serverVersion uid=$uid")
                withContext(Dispatchers.Main) { callback(result, null) }
            } else {
                TicLogger.d("TicOtaApi checkCardOtaJuzhi: already latest ($currentFwVersion >= $serverVersion)")
                withContext(Dispatchers.Main) { callback(null, null) }
            }
        } finally { conn.disconnect() }
    }

    /** 旧卡渠道：GET /v1/configs/device/version */
    internal suspend fun checkCardOtaLegacy(
        authToken: String?,
        currentFwVersion: String,
        callback: (OtaUpdateInfo?, String?) -> Unit
    ) {
        // The legacy response is flat JSON: there is no code envelope and no nested val string.
        val apiUrl = "${getBaseUrl()}/v1/configs/device/version"
        TicLogger.d("TicOtaApi checkCardOtaLegacy: url=$apiUrl currentFw=$currentFwVersion")
        val url = java.net.URL(apiUrl)
        val conn = url.openConnection() as java.net.HttpURLConnection
        conn.requestMethod = "GET"
        conn.connectTimeout = CONNECT_TIMEOUT
        conn.readTimeout = READ_TIMEOUT
        conn.setRequestProperty("Content-Type", "application/json")
        if (!authToken.isNullOrBlank()) {
            conn.setRequestProperty("Authorization", "Bearer $authToken")
        }
        try {
            val code = conn.responseCode
            if (code != 200) {
                TicLogger.e("TicOtaApi checkCardOtaLegacy HTTP $code")
                withContext(Dispatchers.Main) { callback(null, "HTTP $code") }
                return
            }
            val body = conn.inputStream.bufferedReader().readText()
            val root = JsonParser.parseString(body).asJsonObject

            val serverVersion = root["version"]?.asString ?: ""
            val ou = root["url"]?.asString ?: ""
            // asInt throws on a non-numeric uid, and checkCardOtaUpdate then reports that as an
            // error instead of defaulting to 0.
            val uid = root["uid"]?.asInt ?: 0

            val memTxt = root.getAsJsonObject("memTxt")
            val desc = mutableListOf<String>()
            // Changelog lines come only from memTxt.zh, and missing keys give an empty list.
            memTxt?.getAsJsonArray("zh")?.forEach { desc.add(it.asString) }

            if (serverVersion.isNotBlank() && ou.isNotBlank()
                && VersionUtils.isNewer(serverVersion, currentFwVersion)) {
                val result = OtaUpdateInfo(currentFwVersion, serverVersion, ou, desc, uid)
                TicLogger.d("TicOtaApi checkCardOtaLegacy: update available $currentFwVersion → $serverVersion uid=$uid")
                withContext(Dispatchers.Main) { callback(result, null) }
            } else {
                TicLogger.d("TicOtaApi checkCardOtaLegacy: already latest ($currentFwVersion >= $serverVersion)")
                withContext(Dispatchers.Main) { callback(null, null) }
            }
        } finally { conn.disconnect() }
    }

    /**
     * The component's own "txt" object wins over the shared "memTxt". If "txt" exists without a
     * "zh" array, memTxt is not consulted and the list is empty.
     */
    private fun parseChangelog(componentObj: JsonObject, versionData: JsonObject): List<String> {
        val list = mutableListOf<String>()
        val memTxt = componentObj.getAsJsonObject("txt") ?: versionData.getAsJsonObject("memTxt")
        memTxt?.getAsJsonArray("zh")?.forEach { list.add(it.asString) }
        return list
    }

    // ========== 固件下载 ==========

    /**
     * 下载固件文件
     * @param downloadUrl 下载地址
     * @param destDir 保存目录
     * @param onProgress 下载进度 (0-100)
     * @param onComplete 下载完成，返回文件路径
     * @param onError 下载失败
     */
    fun downloadFirmware(
        downloadUrl: String,
        destDir: File,
        onProgress: (Int) -> Unit,
        onComplete: (String) -> Unit,
        onError: (String) -> Unit
    ) {
        // The previous job is cancelled, and the new coroutine joins it before doing anything, so
        // two downloads never write at the same time. Cancellation takes effect only at
        // ensureActive or a suspension point, so a blocked read finishes first.
        val previousJob = currentDownloadJob
        previousJob?.cancel()
        currentDownloadJob = scope.launch {
            previousJob?.join()
            try {
                if (!destDir.exists()) destDir.mkdirs()
                // For example, ".../fw_1.2.bin?sig=abc" gives "fw_1.2.bin", and a URL ending in
                // "/" gives "firmware.bin". An existing file with that name is overwritten.
                val fileName = downloadUrl.substringAfterLast('/').substringBefore('?').ifBlank { "firmware.bin" }
                val destFile = File(destDir, fileName)
                val conn = URL(downloadUrl).openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = CONNECT_TIMEOUT
                conn.readTimeout = DOWNLOAD_READ_TIMEOUT
                try {
                    val code = conn.responseCode
                    if (code != 200) {
                        withContext(Dispatchers.Main) { onError("HTTP $code") }
                        // return@launch still runs the finally block, so the connection is
                        // disconnected.
                        return@launch
                    }
                    // contentLengthLong is -1 when the length is unknown. No progress callbacks
                    // are sent then, only the completion.
                    val total = conn.contentLengthLong
                    var downloaded = 0L
                    var lastProgress = -1
                    conn.inputStream.use { input ->
                        destFile.outputStream().use { output ->
                            val buffer = ByteArray(8192)
                            while (true) {
                                // This checks once per 8 KB buffer so that cancelDownload or a
                                // newer download stops the loop.
                                ensureActive()
                                val read = input.read(buffer)
                                if (read == -1) break
                                output.write(buffer, 0, read)
                                downloaded += read
                                if (total > 0) {
                                    // Multiplying before dividing avoids truncating to 0, e.g.
                                    // 4096 of 10000 bytes gives 40.
                                    val progress = (downloaded * 100 / total).toInt()
                                    // 仅在进度变化时回调，避免频繁切换线程
                                    if (progress != lastProgress) {
                                        lastProgress = progress
                                        // The loop suspends until each progress change has been
                                        // delivered on Main.
                                        withContext(Dispatchers.Main) { onProgress(progress) }
                                    }
                                }
                            }
                        }
                    }
                    // This runs after use has closed both streams, so the file is complete when
                    // onComplete sees its path.
                    withContext(Dispatchers.Main) { onComplete(destFile.absolutePath) }
                } finally {
                    conn.disconnect()
                }
            } catch (e: Exception) {
                // A cancelled download calls neither onError nor onComplete, and the partial file
                // stays on disk.
                if (e is CancellationException) throw e
                withContext(Dispatchers.Main) { onError(e.message ?: "download failed") }
            }
        }
    }

    /**
     * 取消正在进行的下载
     */
    fun cancelDownload() {
        // Cancellation is cooperative, so the old coroutine may run until its next ensureActive
        // check. Clearing the field means the next downloadFirmware has no job to join.
        currentDownloadJob?.cancel()
        currentDownloadJob = null
    }
}
