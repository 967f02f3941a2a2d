/*
 * Asks the server which of a device's session ids are already uploaded. It posts the id list as
 * JSON and collects returned flags into a set. It stops early on a missing token, a non-200 HTTP
 * status, or a body code other than 200. Every result, including caught exceptions, reaches the
 * callback on the Main dispatcher as either a set or an error message.
 */
package com.torsazo.ticdevice.network

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import com.torsazo.ticdevice.util.TicLogger
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * TicDeviceApi.getUploadedSessionIds 的网络任务实现
 */
internal suspend fun uploadedSessionIdsTask(
    authToken: String?,
    sn: String,
    sessionIds: List<String>,
    callback: (Set<String>?, String?) -> Unit
) {
    try {
        // No request is made without a token.
        if (authToken.isNullOrBlank()) {
            withContext(Dispatchers.Main) {
                callback(null, "认证失败，请先调用 TicDeviceSDK.setAuthToken() 设置 Token")
            }
            return
        }

        // Encoding keeps characters such as & or spaces from breaking the query string.
        val encodedSn = URLEncoder.encode(sn, "UTF-8")
        val url = URL("${TicDeviceApi.baseUrl}/v1/sn/video?sn=$encodedSn")

        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            // Connect and read timeouts throw, and the outer catch reports them.
            connectTimeout = 15000
            readTimeout = 30000
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Authorization", "Bearer $authToken")
        }

        // Sent as a bare JSON array, e.g. ["a","b"].
        val body = Gson().toJson(sessionIds)
        TicLogger.d("TicDeviceApi getUploadedSessionIds: sn=$sn, count=${sessionIds.size}")

        try {
            connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }

            val httpCode = connection.responseCode
            if (httpCode != HttpURLConnection.HTTP_OK) {
                // A 401 gets its own message; any other status becomes e.g. "HTTP 500".
                val errMsg = if (httpCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    "认证失败(HTTP 401)"
                } else "HTTP $httpCode"
                TicLogger.e("TicDeviceApi getUploadedSessionIds $errMsg")
                withContext(Dispatchers.Main) { callback(null, errMsg) }
                return
            }

            val responseBody = connection.inputStream.bufferedReader(Charsets.UTF_8).readText()
            // A body that is not a JSON object throws into the outer catch.
            val json = JsonParser.parseString(responseBody).asJsonObject
            // A missing code becomes -1, so it fails the check below.
            val code = json.get("code")?.asInt ?: -1

            if (code != 200) {
                val errMsg = json.get("msg")?.asString ?: "服务端错误 code=$code"
                TicLogger.e("TicDeviceApi getUploadedSessionIds $errMsg")
                withContext(Dispatchers.Main) { callback(null, errMsg) }
                return
            }

            // 解析 data 数组，所有 clientFlag / clientFlags（逗号分隔）转为 Set<String>
            val dataArray: JsonArray? = json.getAsJsonArray("data")
            // A set merges duplicates: entries {clientFlag:"a"} and {clientFlags:"a,b,,c"} give
            // {a,b,c}.
            val result = mutableSetOf<String>()
            // Without a data array the call still succeeds with an empty set.
            dataArray?.forEach { element ->
                val obj = element.asJsonObject
                obj.get("clientFlag")?.takeIf { !it.isJsonNull }?.asString?.takeIf { it.isNotEmpty() }?.let { result.add(it) }
                // clientFlags 是逗号分隔的完整 clientFlag 列表，拆分后全部加入 Set
                obj.get("clientFlags")?.takeIf { !it.isJsonNull }?.asString?.takeIf { it.isNotEmpty() }?.let { flags ->
                    flags.split(",").filter { it.isNotEmpty() }.forEach { result.add(it) }
                }
            }

            TicLogger.d("TicDeviceApi getUploadedSessionIds OK: ${result.size} ids found")
            withContext(Dispatchers.Main) { callback(result, null) }
        } finally {
            // Runs on every path, including the early returns above.
            connection.disconnect()
        }

    } catch (e: Exception) {
        TicLogger.e("TicDeviceApi getUploadedSessionIds error: ${e.message}")
        withContext(Dispatchers.Main) { callback(null, e.message) }
    }
}
