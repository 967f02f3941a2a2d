/*
 * Fetches the device list from the cloud API with a bearer token over HttpURLConnection and passes
 * the result to a callback on the main dispatcher. Every failure path gives the callback an empty
 * list plus an error string. These paths are a blank token, a non-200 HTTP status, a non-200 body
 * code, a missing data array and a thrown exception. On success each device becomes a flat map of
 * its JSON fields.
 */
package com.torsazo.ticdevice.network

import com.google.gson.JsonParser
import com.torsazo.ticdevice.util.TicLogger
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun requestCloudDevices(
    authToken: String?,
    callback: (devices: List<Map<String, Any?>>, error: String?) -> Unit
) {
    // Only the callbacks switch to Main, so the blocking I/O runs on whatever dispatcher the
    // caller uses.
    try {
        // A null or blank token returns before any connection is opened.
        if (authToken.isNullOrBlank()) {
            withContext(Dispatchers.Main) {
                callback(emptyList(), "认证失败，请先调用 TicDeviceSDK.setAuthToken() 设置 Token")
            }
            return
        }

        val url = URL("${TicDeviceApi.baseUrl}/v1/device/index")
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 15_000
            readTimeout = 30_000
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Authorization", "Bearer $authToken")
            setRequestProperty("api-version", "v3")
        }

        try {
            // Reading responseCode sends the request; 401 gets its own message, and any other
            // non-200 status is reported as "HTTP <code>".
            val responseCode = connection.responseCode
            if (responseCode != HttpURLConnection.HTTP_OK) {
                val errorMsg = if (responseCode == 401) "认证失败(HTTP 401)" else "HTTP $responseCode"
                TicLogger.e("TicDeviceApi getCloudDevices $errorMsg")
                withContext(Dispatchers.Main) { callback(emptyList(), errorMsg) }
                return
            }

            val responseText = connection.inputStream.bufferedReader().readText()
            val json = JsonParser.parseString(responseText).asJsonObject
            // A missing "code" field becomes -1, so it falls into the error branch.
            val code = json.get("code")?.asInt ?: -1

            if (code != 200) {
                val msg = json.get("msg")?.asString ?: "未知错误 code=$code"
                TicLogger.e("TicDeviceApi getCloudDevices $msg")
                withContext(Dispatchers.Main) { callback(emptyList(), msg) }
                return
            }

            // The call returns null when "data" is absent and throws when it is not an array; the
            // outer catch reports that throw.
            val dataArray = json.getAsJsonArray("data")
            if (dataArray == null) {
                withContext(Dispatchers.Main) { callback(emptyList(), "数据格式错误: data 为空") }
                return
            }

            val devices = mutableListOf<Map<String, Any?>>()
            for (element in dataArray) {
                val obj = element.asJsonObject
                val device = mutableMapOf<String, Any?>()
                // Primitives keep their type; nested objects and arrays are stored as JSON text
                for ((key, value) in obj.entrySet()) {
                    // For example, {"id":5,"on":true,"x":{"k":1}} maps to id→5, on→true, and x→the
                    // text {"k":1}.
                    device[key] = if (value.isJsonNull) null
                    else if (value.isJsonPrimitive) {
                        val prim = value.asJsonPrimitive
                        when {
                            prim.isNumber -> prim.asNumber
                            prim.isBoolean -> prim.asBoolean
                            else -> prim.asString
                        }
                    } else value.toString()
                }
                devices.add(device)
            }

            TicLogger.d("TicDeviceApi getCloudDevices success: ${devices.size} devices")
            devices.forEachIndexed { i, dev ->
                TicLogger.d("TicDeviceApi getCloudDevices [$i]: $dev")
            }
            withContext(Dispatchers.Main) { callback(devices, null) }
        } finally {
            // Runs on the early returns too, so every opened connection is released.
            connection.disconnect()
        }
    } catch (e: Exception) {
        TicLogger.e("TicDeviceApi getCloudDevices error", throwable = e)
        // A thrown exception with a null message is reported with a fixed fallback text.
        withContext(Dispatchers.Main) { callback(emptyList(), e.message ?: "网络请求失败") }
    }
}
