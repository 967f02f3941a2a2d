/*
 * Sends the bind request as a JSON POST with a bearer token and reads a JSON reply holding code,
 * msg and data. The reply's code decides the outcome; the HTTP status only picks which stream is
 * read. Every outcome goes to the callback inside Dispatchers.Main, and failures, including
 * exceptions, pass an error text. The fields of data are flattened into a map through jsonValue.
 */
package com.torsazo.ticdevice.network

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.torsazo.ticdevice.util.TicLogger
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 绑定设备信息
 *
 * @param callback (success, result, error)
 */
suspend fun TicDeviceApi.bindDevice(
    authToken: String?,
    params: Map<String, Any?>,
    callback: (success: Boolean, result: Map<String, Any?>?, error: String?) -> Unit
) {
    try {
        // A null or blank token ends the call here, before any connection is opened.
        if (authToken.isNullOrBlank()) {
            withContext(Dispatchers.Main) {
                callback(false, null, "认证失败，请先调用 TicDeviceSDK.setAuthToken() 设置 Token")
            }
            return
        }

        val url = URL("${TicDeviceApi.baseUrl}/v1/device/bind")
        val connection = url.openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        // Both timeouts are in milliseconds, so 15 s to connect and 30 s to read.
        connection.connectTimeout = 15000
        connection.readTimeout = 30000
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("Authorization", "Bearer $authToken")
        connection.doOutput = true

        val jsonBody = Gson().toJson(params)
        TicLogger.d("TicDeviceApi bindDevice: url=$url, params=$jsonBody")
        try {
            connection.outputStream.use { it.write(jsonBody.toByteArray(Charsets.UTF_8)) }
            val responseCode = connection.responseCode
            // The error stream can be null, which gives an empty body; that does not parse to an
            // object, so it ends in the outer catch.
            val responseText = if (responseCode in 200..299) {
                connection.inputStream.bufferedReader(Charsets.UTF_8).readText()
            } else {
                connection.errorStream?.bufferedReader(Charsets.UTF_8)?.readText().orEmpty()
            }

            val responseJson = JsonParser.parseString(responseText).asJsonObject
            TicLogger.d("TicDeviceApi bindDevice response: $responseJson")
            // A missing code becomes -1 and fails the check below. An HTTP 400 reply whose body
            // has code 200 still counts as success.
            val code = responseJson.get("code")?.asInt ?: -1
            // A JSON null msg is treated as absent, so the fallback text is used.
            val message = responseJson.get("msg")?.takeIf { !it.isJsonNull }?.asString

            // 10305 is treated as a successful bind as well
            if (code != 200 && code != 10305) {
                TicLogger.e("TicDeviceApi bindDevice failed: code=$code, msg=$message")
                withContext(Dispatchers.Main) {
                    callback(false, null, message ?: "Bind failed: code=$code")
                }
                return
            }

            // When data is missing or null, the success callback gets a null map.
            val dataElement = responseJson.get("data")?.takeIf { !it.isJsonNull }?.asJsonObject
            val data = dataElement?.entrySet()?.associate { entry ->
                entry.key to jsonValue(entry.value)
            }

            TicLogger.d("TicDeviceApi bindDevice success: code=$code, data=$data")
            withContext(Dispatchers.Main) {
                callback(true, data, null)
            }
        } finally {
            // This runs on every path once the connection exists, including early returns and
            // exceptions.
            connection.disconnect()
        }
    } catch (e: Exception) {
        TicLogger.e("TicDeviceApi bindDevice error", throwable = e)
        withContext(Dispatchers.Main) {
            callback(false, null, e.message ?: "Network error")
        }
    }
}

/**
 * Numbers, booleans and strings keep their type. Arrays and objects become JSON text, so {"a":1}
 * yields the string {"a":1}.
 */
private fun jsonValue(element: JsonElement): Any? = when {
    element.isJsonNull -> null
    element.isJsonPrimitive -> {
        val primitive = element.asJsonPrimitive
        when {
            primitive.isNumber -> primitive.asNumber
            primitive.isBoolean -> primitive.asBoolean
            else -> primitive.asString
        }
    }
    else -> element.toString()
}
