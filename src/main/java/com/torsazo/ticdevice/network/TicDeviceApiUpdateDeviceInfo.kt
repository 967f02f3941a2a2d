/*
 * Posts device parameters as JSON to the device-info update endpoint and reports the result
 * through a callback. A blank token stops the call before any connection is opened. Otherwise the
 * reply body's own code field decides success, not the HTTP status. Each outcome, including thrown
 * exceptions, goes to one of the updateDeviceInfo helpers on the Main dispatcher.
 */
package com.torsazo.ticdevice.network

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.torsazo.ticdevice.util.TicLogger
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun updateDeviceInfo(
    authToken: String?,
    params: Map<String, Any?>,
    callback: (Boolean, String?) -> Unit
) {
    try {
        if (authToken.isNullOrBlank()) {
            withContext(Dispatchers.Main) {
                updateDeviceInfoAuthFailed(callback)
            }
            return
        }

        val url = URL("${TicDeviceApi.baseUrl}/v1/device/info/update")
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 15000
            readTimeout = 30000
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Authorization", "Bearer $authToken")
            doOutput = true
        }

        val jsonParam = Gson().toJson(params)
        TicLogger.d("TicDeviceApi updateDeviceInfo: url=$url, params=$jsonParam")
        try {
            conn.outputStream.use { it.write(jsonParam.toByteArray()) }
            val code = conn.responseCode
            // Non-2xx replies are still parsed, so the server's code and msg can reach the failure
            // path. A missing error stream gives an empty string, which is not a JSON object, so
            // the call ends in the outer catch.
            val responseText = if (code in 200..299) {
                conn.inputStream.bufferedReader().readText()
            } else {
                conn.errorStream?.bufferedReader()?.readText() ?: ""
            }

            val json = JsonParser.parseString(responseText).asJsonObject
            TicLogger.d("TicDeviceApi updateDeviceInfo response: $json")

            // A missing code becomes -1. For example, {"msg":"x"} takes the failure path with code
            // -1 and msg x.
            val codeValue = json["code"]?.asInt ?: -1
            val msg = json["msg"]?.takeIf { !it.isJsonNull }?.asString
            if (codeValue == 200) {
                TicLogger.d("TicDeviceApi updateDeviceInfo success")
                withContext(Dispatchers.Main) {
                    updateDeviceInfoSucceeded(callback)
                }
            } else {
                TicLogger.e("TicDeviceApi updateDeviceInfo failed: code=$codeValue, msg=$msg")
                withContext(Dispatchers.Main) {
                    updateDeviceInfoFailed(callback, msg, codeValue)
                }
            }
        } finally {
            // This runs even when parsing or the callback throws, so the connection is released
            // before the outer catch reports the error.
            conn.disconnect()
        }
    } catch (e: Exception) {
        TicLogger.e("TicDeviceApi updateDeviceInfo error", throwable = e)
        withContext(Dispatchers.Main) {
            updateDeviceInfoError(callback, e)
        }
    }
}
