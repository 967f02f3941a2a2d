/*
 * Exposes device, upload and audio requests through a facade that hands each call to a
 * package-level request function, launched on one shared IO coroutine scope, and signs Tencent
 * Cloud COS requests. Each public method returns at once, and results arrive only through the
 * callback passed in. The scope uses a SupervisorJob, so a request that fails does not cancel the
 * others still running. generateCosHeaders derives a signing key from the temporary secret and the
 * sign-time window, hashes a canonical request built from method, path, sorted query and host, and
 * signs that hash.
 */
package com.torsazo.ticdevice.network

import com.torsazo.ticdevice.TicDeviceSDK
import com.torsazo.ticdevice.model.OssConfig
import com.torsazo.ticdevice.model.getServerBaseUrl
import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import com.torsazo.ticdevice.network.bindDevice as bindDeviceRequest
import com.torsazo.ticdevice.network.checkDeviceBind as checkDeviceBindRequest
import com.torsazo.ticdevice.network.fetchOssConfig as getOssConfigRequest
import com.torsazo.ticdevice.network.requestCloudDevices as getCloudDevicesRequest
import com.torsazo.ticdevice.network.submitDeviceUseInfoTask as submitDeviceUseInfoRequest
import com.torsazo.ticdevice.network.unbindDevice as unbindDeviceRequest
import com.torsazo.ticdevice.network.updateDeviceInfo as updateDeviceInfoRequest
import com.torsazo.ticdevice.network.uploadAudio as uploadAudioRequest
import com.torsazo.ticdevice.network.uploadedSessionIdsTask as getUploadedSessionIdsRequest

object TicDeviceApi {

    private const val TAG = "TicDeviceApi"

    /** 当前生效的服务器地址前缀（由 TicDeviceSDK.serverEnvironment + serverRegion 决定） */
    internal val baseUrl: String
        get() = TicDeviceSDK.serverBaseUrl ?: getServerBaseUrl(TicDeviceSDK.serverEnvironment, TicDeviceSDK.serverRegion)
    private const val CONNECT_TIMEOUT = 15_000
    private const val READ_TIMEOUT    = 30_000

    // 网络 IO 专用协程作用域，与调用方线程完全隔离
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // ── Facade：主线程安全入口，所有网络 IO 均在 Dispatchers.IO 执行 ──────────

    fun getOssConfig(
        authToken: String?,
        callback: (OssConfig?, String?) -> Unit,
    ) {
        scope.launch { getOssConfigRequest(authToken, callback) }
    }

    fun initiateMultipartUpload(
        ossConfig: OssConfig,
        fileUrl:   String,
        callback:  (String?, String?) -> Unit,
    ) {
        // The facade takes ossConfig first, but the request function takes fileUrl first, so keep
        // the order when editing either side.
        scope.launch { initiateMultipartUploadRequest(fileUrl, ossConfig, callback) }
    }

    fun uploadChunk(
        ossConfig:  OssConfig,
        fileUrl:    String,
        uploadId:   String,
        partNumber: Int,
        chunkData:  ByteArray,
        callback:   (String?, String?) -> Unit,
    ) {
        // Arguments are reordered here as well, with partNumber before uploadId and ossConfig
        // after them.
        scope.launch { uploadChunkRequest(fileUrl, partNumber, uploadId, ossConfig, chunkData, callback) }
    }

    fun completeMultipartUpload(
        ossConfig: OssConfig,
        fileUrl:   String,
        uploadId:  String,
        parts:     List<Pair<Int, String>>,
        callback:  (Boolean, String?) -> Unit,
    ) {
        scope.launch { completeMultipartUploadRequest(fileUrl, uploadId, ossConfig, parts, callback) }
    }

    fun uploadAudio(
        authToken: String?,
        params:    Map<String, Any?>,
        callback:  (Boolean, Map<String, Any?>?, String?) -> Unit,
    ) {
        scope.launch { uploadAudioRequest(authToken, params, callback) }
    }

    // 生成腾讯云 COS 请求头（Host、Authorization、x-cos-security-token）
    internal fun generateCosHeaders(
        ossConfig: OssConfig,
        method:    String,
        uri:       String,
    ): Map<String, String> {
        // One "start;end" window, for example "100;200", fills both q-sign-time and q-key-time and
        // also feeds the inner HMAC.
        val signTime = "${ossConfig.startTime};${ossConfig.expiredTime}"
        // The bucket name and region form a virtual-hosted domain, and that host is the only
        // header the signature covers.
        val host = "${ossConfig.bucket}.cos.${ossConfig.cosRegion}.myqcloud.com"
        // With limit 2, any later '?' stays inside the query part instead of starting a third
        // piece.
        val uriParts = uri.split("?", limit = 2)
        val path = uriParts[0]
        var paramString = ""
        val paramList: String
        if (uriParts.size > 1) {
            val params: MutableMap<String, String> = LinkedHashMap()
            for (pair in uriParts[1].split("&")) {
                val kv = pair.split("=", limit = 2)
                // A key with no '=' gets an empty value. In the LinkedHashMap a repeated key keeps
                // its first position but takes the last value. Values are signed exactly as
                // written, with no decoding or re-encoding.
                params[kv[0]] = if (kv.size > 1) kv[1] else ""
            }
            // Both the signed string and q-url-param-list take keys in this one order. For
            // "/x?b=2&A=1" the keys sort by lowercase form as "A", "b", giving "a=1&b=2" and "a;b".
            val sortedKeys = params.keys.sortedBy { it.lowercase() }
            paramString = sortedKeys.joinToString("&") { "${it.lowercase()}=${params[it]}" }
            paramList = sortedKeys.joinToString(";") { it.lowercase() }
        } else {
            paramList = ""
        }
        val headerString = "host=$host"
        // Each field ends with a newline. A PUT to "/a.mp3" with no query gives
        // "put\n/a.mp3\n\nhost=...\n", where the empty line is the blank parameter string.
        val httpString = "${method.lowercase()}\n$path\n$paramString\n$headerString\n"
        // The inner HMAC of the sign time under tmpSecretKey gives a hex key. That hex text, not
        // raw bytes, keys the outer HMAC over the string to sign, which embeds the SHA-1 of
        // httpString.
        val signature = hmacSha1(
            hmacSha1(ossConfig.tmpSecretKey, signTime),
            "sha1\n$signTime\n${sha1Hash(httpString)}\n",
        )
        // q-header-list names only host, matching headerString. Adding a signed header means
        // changing both places and the returned map.
        val authorization = "q-sign-algorithm=sha1&q-ak=${ossConfig.tmpSecretId}&q-sign-time=$signTime" +
            "&q-key-time=$signTime&q-header-list=host&q-url-param-list=$paramList&q-signature=$signature"
        // The security token rides as its own header because the temporary key pair alone does not
        // carry it.
        return mapOf(
            "Host" to host,
            "Authorization" to authorization,
            "x-cos-security-token" to ossConfig.sessionToken,
        )
    }

    fun getUploadedSessionIds(
        authToken:  String?,
        sn:         String,
        sessionIds: List<String>,
        callback:   (Set<String>?, String?) -> Unit,
    ) {
        scope.launch { getUploadedSessionIdsRequest(authToken, sn, sessionIds, callback) }
    }

    fun checkDeviceBind(
        authToken: String?,
        sn:        String,
        callback:  (Int?, String?, String?) -> Unit,
    ) {
        scope.launch { checkDeviceBindRequest(authToken, sn, callback) }
    }

    fun submitDeviceUseInfo(
        authToken:      String?,
        sn:             String,
        appVersion:     String,
        deviceType:     String?,
        callback:       (Boolean, String?) -> Unit,
    ) {
        scope.launch { submitDeviceUseInfoRequest(authToken, sn, appVersion, deviceType, callback) }
    }

    fun bindDevice(
        authToken: String?,
        params:    Map<String, Any?>,
        callback:  (Boolean, Map<String, Any?>?, String?) -> Unit,
    ) {
        scope.launch { bindDeviceRequest(authToken, params, callback) }
    }

    fun updateDeviceInfo(
        authToken: String?,
        params:    Map<String, Any?>,
        callback:  (Boolean, String?) -> Unit,
    ) {
        scope.launch { updateDeviceInfoRequest(authToken, params, callback) }
    }

    fun unbindDevice(
        authToken:    String?,
        sn:           String,
        clearHistory: Boolean,
        callback:     (Boolean, String?) -> Unit,
    ) {
        scope.launch { unbindDeviceRequest(authToken, sn, clearHistory, callback) }
    }

    fun getCloudDevices(
        authToken: String?,
        callback:  (List<Map<String, Any?>>?, String?) -> Unit,
    ) {
        scope.launch { getCloudDevicesRequest(authToken, callback) }
    }

    // ── HMAC-SHA1 + SHA1（腾讯云 COS 签名）──────────

    private fun hmacSha1(key: String, data: String): String {
        // The key text is used as UTF-8 bytes. The 20-byte digest becomes 40 lowercase hex
        // characters, two per byte, since the byte formatting prints negative bytes as unsigned.
        val mac = Mac.getInstance("HmacSHA1")
        mac.init(SecretKeySpec(key.toByteArray(Charsets.UTF_8), "HmacSHA1"))
        return mac.doFinal(data.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
    }

    /**
     * This uses the same lowercase hex encoding as hmacSha1, so the digest placed in the string to
     * sign matches the expected text form.
     */
    private fun sha1Hash(data: String): String = MessageDigest
        .getInstance("SHA-1")
        .digest(data.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }

}
