/*
 * Sends the upload parameters as a JSON POST with a bearer token on the IO dispatcher, then
 * reports the outcome through the callback on the Main dispatcher. Success needs two checks to
 * pass: the HTTP status must be 200, and the body's JSON "code" field must also be 200. Errors at
 * each stage become a failure callback with a message.
 */
package com.torsazo.ticdevice.network

import com.google.gson.Gson
import com.torsazo.ticdevice.util.TicLogger
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 上传音频合成代码 — HttpURLConnection 请求
 *
 * 以 JSON 形式 POST 上传参数到 /v1/audio/upload。
 *
 * 响应（HTTP 200）：
 * - code == 200: 成功，结果在 data 字段
 * - code != 200: 失败，错误信息在 msg 字段
 *
 * @param authToken  Access Token，为空时直接回调失败
 * @param params     上传参数
 * @param callback   结果回调：(success, resultData, errorMsg)，内部自动切主线程
 */
suspend fun uploadAudio(
    authToken: String?,
    params: Map<String, Any?>,
    callback: (Boolean, Map<String, Any?>?, String?) -> Unit
) = withContext(Dispatchers.IO) {
    try {
        // A null or blank token fails before any connection is opened, so no request is sent.
        if (authToken.isNullOrBlank()) {
            withContext(Dispatchers.Main) { callback(false, null, "authToken is empty") }
            return@withContext
        }
        val url = URL("${TicDeviceApi.baseUrl}/v1/audio/upload")
        val connection = url.openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.connectTimeout = 15000
            connection.readTimeout = 30000
            connection.doOutput = true

            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("Authorization", "Bearer $authToken")

            // The same JSON string is logged and written as the body, so the log shows exactly
            // what was sent.
            val logJson = Gson().toJson(params)
            TicLogger.d("TicDeviceApi uploadAudio: params=$logJson")
            connection.outputStream.use { os ->
                os.write(logJson.toByteArray(Charsets.UTF_8))
            }

            // Reading responseCode sends the request and waits for the reply; timeouts or I/O
            // errors throw to the outer catch.
            val responseCode = connection.responseCode

            if (responseCode != 200) {
                TicLogger.e("TicDeviceApi uploadAudio failed: HTTP $responseCode")
                withContext(Dispatchers.Main) { callback(false, null, "HTTP $responseCode") }
                return@withContext
            }

            val body = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            // An unparseable body gives null here, so code becomes -1 and msg null, and the
            // callback receives "code=-1".
            val json = try {
                Gson().fromJson(body, Map::class.java) as? Map<*, *>
            } catch (_: Exception) {
                null
            }
            val code = (json?.get("code") as? Number)?.toInt() ?: -1
            val msg = json?.get("msg") as? String

            if (code == 200) {
                @Suppress("UNCHECKED_CAST")
                val dataMap = json?.get("data") as? Map<String, Any>
                TicLogger.d("TicDeviceApi uploadAudio OK: data=$dataMap")
                withContext(Dispatchers.Main) { callback(true, dataMap, null) }
            } else {
                TicLogger.e("TicDeviceApi uploadAudio failed: code=$code, msg=$msg")
                withContext(Dispatchers.Main) { callback(false, null, msg ?: "code=$code") }
            }
        } finally {
            // Runs on both early returns and on exceptions, so the connection is released on every
            // path.
            connection.disconnect()
        }
    } catch (e: Exception) {
        TicLogger.e("TicDeviceApi uploadAudio error: ${e.message}")
        // e.message can be null, so the error text passed to the callback may be null.
        withContext(Dispatchers.Main) { callback(false, null, e.message) }
    }
}
