/*
 * Runs the three HTTP steps of a COS multipart upload: initiate to get an upload id, upload parts
 * to collect their ETags, and complete with the (partNumber, ETag) list. Each step opens a signed
 * HttpURLConnection through openCos, maps a non-200 status, a missing field or an exception to an
 * error text, disconnects in a finally block, and then calls back on Dispatchers.Main. The caller
 * keeps the upload id and the part list between calls.
 */
package com.torsazo.ticdevice.network

import com.torsazo.ticdevice.TicDeviceSDK
import com.torsazo.ticdevice.model.OssConfig
import com.torsazo.ticdevice.util.TicLogger
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 腾讯云 COS 分片上传（初始化、上传分片、完成），请求头由 TicDeviceApi.generateCosHeaders 签名。
 * The object key comes without a leading "/"; it is added in the URL and the signed path. With a
 * server base URL set (TicDeviceSDK.serverBaseUrl) the bucket is reached at "<base>/cos/<bucket>".
 */
private fun cosUrl(ossConfig: OssConfig, pathAndQuery: String): String =
    (TicDeviceSDK.serverBaseUrl?.let { "$it/cos/${ossConfig.bucket}" } ?: ossConfig.uploadBaseURL) + pathAndQuery

/**
 * The signature covers the same method and path-and-query that the URL is built from, so both must
 * be passed identically.
 */
private fun openCos(ossConfig: OssConfig, method: String, pathAndQuery: String): HttpURLConnection {
    val connection = URL(cosUrl(ossConfig, pathAndQuery)).openConnection() as HttpURLConnection
    connection.requestMethod = method
    connection.connectTimeout = 15_000
    connection.readTimeout = 30_000
    // HttpURLConnection sets Host from the URL itself.
    TicDeviceApi.generateCosHeaders(ossConfig, method, pathAndQuery)
        .filterKeys { it != "Host" }
        .forEach { (k, v) -> connection.setRequestProperty(k, v) }
    return connection
}

/**
 * E.g. a 403 with no error body gives "HTTP 403 ", which trim turns into "HTTP 403".
 */
private fun HttpURLConnection.errorText(): String =
    "HTTP $responseCode ${errorStream?.bufferedReader()?.readText().orEmpty()}".trim()

/**
 * Calls back with (uploadId, null) on success or (null, errorText) on failure.
 */
internal suspend fun initiateMultipartUploadRequest(
    fileUrl: String,
    ossConfig: OssConfig,
    callback: (String?, String?) -> Unit,
) {
    val result: Pair<String?, String?> = try {
        val connection = openCos(ossConfig, "POST", "/$fileUrl?uploads")
        try {
            connection.doOutput = true
            connection.outputStream.close()
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                null to connection.errorText()
            } else {
                val xml = connection.inputStream.bufferedReader().readText()
                // A 200 reply whose XML has no UploadId element is still reported as a failure.
                val uploadId = Regex("<UploadId>([^<]+)</UploadId>").find(xml)?.groupValues?.get(1)
                if (uploadId == null) null to "UploadId missing" else uploadId to null
            }
        } finally {
            connection.disconnect()
        }
    } catch (e: Exception) {
        TicLogger.e("TicDeviceApi initiateMultipartUpload error: ${e.message}")
        null to (e.message ?: "initiate failed")
    }
    // The request runs in the caller's coroutine context; only the callback is moved to
    // Dispatchers.Main.
    withContext(Dispatchers.Main) { callback(result.first, result.second) }
}

internal suspend fun uploadChunkRequest(
    fileUrl: String,
    partNumber: Int,
    uploadId: String,
    ossConfig: OssConfig,
    chunkData: ByteArray,
    callback: (String?, String?) -> Unit,
) {
    val result: Pair<String?, String?> = try {
        val connection = openCos(ossConfig, "PUT", "/$fileUrl?partNumber=$partNumber&uploadId=$uploadId")
        try {
            connection.doOutput = true
            // Fixed-length mode sends a Content-Length equal to the chunk size instead of
            // buffering the body first.
            connection.setFixedLengthStreamingMode(chunkData.size)
            connection.outputStream.use { it.write(chunkData) }
            // An ETag on a non-200 reply is ignored; only a 200 that carries an ETag counts as
            // success.
            val eTag = connection.getHeaderField("ETag")
            if (connection.responseCode != HttpURLConnection.HTTP_OK) null to connection.errorText()
            else if (eTag == null) null to "ETag missing"
            else eTag to null
        } finally {
            connection.disconnect()
        }
    } catch (e: Exception) {
        TicLogger.e("TicDeviceApi uploadChunk error: ${e.message}")
        null to (e.message ?: "upload part failed")
    }
    withContext(Dispatchers.Main) { callback(result.first, result.second) }
}

internal suspend fun completeMultipartUploadRequest(
    fileUrl: String,
    uploadId: String,
    ossConfig: OssConfig,
    parts: List<Pair<Int, String>>,
    callback: (Boolean, String?) -> Unit,
) {
    // Parts are sorted by number first, so they may be collected in any order: [(2,"b"),(1,"a")]
    // yields the part 1/a element before 2/b.
    val body = parts.sortedBy { it.first }.joinToString("", "<CompleteMultipartUpload>", "</CompleteMultipartUpload>") {
        "<Part><PartNumber>${it.first}</PartNumber><ETag>${it.second}</ETag></Part>"
    }.toByteArray(Charsets.UTF_8)
    val result: Pair<Boolean, String?> = try {
        val connection = openCos(ossConfig, "POST", "/$fileUrl?uploadId=$uploadId")
        try {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/xml")
            connection.outputStream.use { it.write(body) }
            if (connection.responseCode != HttpURLConnection.HTTP_OK) false to connection.errorText() else true to null
        } finally {
            connection.disconnect()
        }
    } catch (e: Exception) {
        TicLogger.e("TicDeviceApi completeMultipartUpload error: ${e.message}")
        false to (e.message ?: "complete failed")
    }
    withContext(Dispatchers.Main) { callback(result.first, result.second) }
}
