/*
 * Unbinds a device by serial number with a POST to the device API and reports the result through
 * the callback on the main dispatcher. A blank token stops the call before any network work.
 * Otherwise the response body is parsed as JSON, and its own "code" field, not the HTTP status,
 * decides success or failure. Any thrown exception, parse errors included, goes to the error
 * handler.
 */
package com.torsazo.ticdevice.network

import com.google.gson.JsonParser
import com.torsazo.ticdevice.util.TicLogger
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun unbindDevice(authToken: String?, sn: String, clearHistory: Boolean, callback: (Boolean, String?) -> Unit) {
    // A null or blank token never opens a connection; the auth-failed handler runs on Main
    // instead.
    if (authToken.isNullOrBlank()) {
        withContext(Dispatchers.Main) { unbindDeviceAuthFailed(callback) }
        return
    }
    try {
        val encodedSn = URLEncoder.encode(sn, "UTF-8")
        // The serial is URL-encoded so characters such as & or spaces cannot break the query
        // string, and clearHistory is written as true or false.
        val url = URL("${TicDeviceApi.baseUrl}/v1/device/unbind?sn=$encodedSn&clearHis=$clearHistory")
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 15000
            readTimeout = 30000
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Authorization", "Bearer $authToken")
            doOutput = true
        }

        TicLogger.d("TicDeviceApi unbindDevice: url=$url, sn=$sn, clearHistory=$clearHistory")
        try {
            connection.outputStream.use { os ->
                os.write("{}".toByteArray(Charsets.UTF_8))
            }
            val code = connection.responseCode
            val response = if (code in 200..299) {
                connection.inputStream.bufferedReader().readText()
            } else {
                // A missing error stream gives an empty body, which is not a JSON object, so
                // asJsonObject throws and the outer catch handles it.
                connection.errorStream?.bufferedReader()?.readText() ?: ""
            }
            TicLogger.d("TicDeviceApi unbindDevice response: httpCode=$code, body=$response")

            val json = JsonParser.parseString(response).asJsonObject
            TicLogger.d("TicDeviceApi unbindDevice response: $json")
            // A body without "code" maps to -1, which takes the failure path.
            val responseCode = json.get("code")?.asInt ?: -1
            val msg = json.get("msg")?.takeUnless { it.isJsonNull }?.asString

            if (responseCode == 200) {
                TicLogger.d("TicDeviceApi unbindDevice success")
                withContext(Dispatchers.Main) { unbindDeviceSuccess(callback) }
            } else {
                TicLogger.e("TicDeviceApi unbindDevice failed: code=$responseCode, msg=$msg")
                withContext(Dispatchers.Main) { unbindDeviceFailed(callback, msg, responseCode) }
            }
        } finally {
            connection.disconnect()
        }
    } catch (e: Exception) {
        TicLogger.e("TicDeviceApi unbindDevice error", throwable = e)
        withContext(Dispatchers.Main) { unbindDeviceError(callback, e) }
    }
}
