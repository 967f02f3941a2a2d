/*
 * Asks the backend whether a serial number is bound, with a blocking GET, and hands the outcome to
 * a three-argument callback on the main dispatcher. A missing token, a parsed reply and any thrown
 * exception each go to a different helper. The request itself runs on the caller's dispatcher.
 */
package com.torsazo.ticdevice.network

import com.google.gson.JsonParser
import com.torsazo.ticdevice.util.TicLogger
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 网络层实现：检查设备绑定状态。
 */
internal suspend fun checkDeviceBind(
    authToken: String?,
    sn: String,
    callback: (Int?, String?, String?) -> Unit
) {
    try {
        // A null or blank token stops before any connection is opened, so the callback is reached
        // only through notifyMissingToken.
        if (authToken.isNullOrBlank()) {
            withContext(Dispatchers.Main) {
                notifyMissingToken(callback)
            }
            return
        }
        // Encoding keeps spaces or & in the serial number from breaking the query string.
        val encodedSn = URLEncoder.encode(sn, "UTF-8")
        val url = URL("${TicDeviceApi.baseUrl}/v1/device/check?sn=$encodedSn")
        val connection = url.openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        connection.connectTimeout = 15000
        connection.readTimeout = 30000
        connection.setRequestProperty("Authorization", "Bearer $authToken")
        connection.setRequestProperty("api-version", "v3")
        try {
            // For an HTTP error status inputStream throws, so error replies reach the outer catch
            // instead of being parsed.
            val responseText = connection.inputStream.bufferedReader().readText()
            val json = JsonParser.parseString(responseText).asJsonObject
            val code = json.get("code")?.asInt
            // A missing code gives null; msg is null when absent or JSON null, since asString
            // throws on JsonNull.
            val msg = json.get("msg")?.takeIf { !it.isJsonNull }?.asString
            TicLogger.d("TicDeviceApi checkDeviceBind: code=$code, msg=$msg")
            withContext(Dispatchers.Main) {
                reportBindCodeError(callback, code, msg)
            }
        } finally {
            connection.disconnect()
        }
    } catch (e: Exception) {
        TicLogger.e("TicDeviceApi checkDeviceBind error", throwable = e)
        withContext(Dispatchers.Main) {
            reportNetworkError(callback, e)
        }
    }
}
