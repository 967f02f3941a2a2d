/*
 * Fetches temporary object-storage credentials with an authenticated GET and hands either an
 * OssConfig or an error message to the callback, switching to Dispatchers.Main for every callback
 * call. A null or blank token goes to ossConfigAuthMissing without any request. Otherwise, a
 * non-OK HTTP status, a body code other than 200, or any thrown exception becomes an error
 * message, and a successful body is mapped field by field into OssConfig.
 */
package com.torsazo.ticdevice.network

import com.google.gson.JsonParser
import com.torsazo.ticdevice.model.OssConfig
import com.torsazo.ticdevice.util.TicLogger
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The connection blocks on whatever dispatcher the caller uses, since only the callback calls
 * switch context.
 */
internal suspend fun fetchOssConfig(authToken: String?, callback: (OssConfig?, String?) -> Unit) {
    try {
        // Null, empty and whitespace-only tokens all end here.
        if (authToken.isNullOrBlank()) {
            withContext(Dispatchers.Main) { ossConfigAuthMissing(callback) }
            return
        }
        val urlStr = "${TicDeviceApi.baseUrl}/v1/upload/ossConfig"
        val connection = (URL(urlStr).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 15000
            readTimeout = 30000
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Authorization", "Bearer $authToken")
            setRequestProperty("api-version", "v3")
        }
        // The connection is closed before any failure is reported below.
        try {
            // Reading responseCode sends the request; a connect timeout (15 s) or read timeout (30
            // s) throws into the outer catch.
            val responseCode = connection.responseCode
            if (responseCode != HttpURLConnection.HTTP_OK) {
                // A 401 gets its own message, and any other status becomes, for example, "HTTP
                // 500".
                val msg = when (responseCode) {
                    HttpURLConnection.HTTP_UNAUTHORIZED -> "\u8ba4\u8bc1\u5931\u8d25(HTTP 401)"
                    else -> "HTTP " + responseCode
                }
                TicLogger.e("TicDeviceApi getOssConfig $msg")
                withContext(Dispatchers.Main) { callback(null, msg) }
                return
            }
            val response = connection.inputStream.bufferedReader().readText()
            val json = JsonParser.parseString(response).asJsonObject
            // A missing code field counts as -1 and is reported as "code=-1".
            val code = json.get("code")?.asInt ?: -1
            if (code != 200) {
                withContext(Dispatchers.Main) { callback(null, "code=$code") }
                return
            }
            // If data or credentials is absent, the accesses below throw and the outer catch
            // reports it.
            val data = json.getAsJsonObject("data")
            val creds = data.getAsJsonObject("credentials")
            // A missing field becomes 0 or an empty string instead of failing.
            val ossConfig = OssConfig(
                expiredTime = data.get("expiredTime")?.asInt ?: 0,
                expiration = data.get("expiration")?.asString ?: "",
                startTime = data.get("startTime")?.asInt ?: 0,
                bucket = data.get("bucket")?.asString ?: "",
                cosRegion = data.get("cosRegion")?.asString ?: "",
                tmpSecretId = creds.get("tmpSecretId")?.asString ?: "",
                tmpSecretKey = creds.get("tmpSecretKey")?.asString ?: "",
                sessionToken = creds.get("sessionToken")?.asString ?: ""
            )
            withContext(Dispatchers.Main) { callback(ossConfig, null) }
        } finally {
            connection.disconnect()
        }
    } catch (e: Exception) {
        // Parse errors land here too, and the message passed on may be null.
        TicLogger.e("TicDeviceApi getOssConfig error: ${e.message}")
        withContext(Dispatchers.Main) { callback(null, e.message) }
    }
}
