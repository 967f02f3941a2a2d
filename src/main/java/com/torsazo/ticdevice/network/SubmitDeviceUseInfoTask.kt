/*
 * Sends the serial number, OS release, app version and an optional device type as a JSON POST to
 * the device-use submit endpoint, then reports the outcome through the callback. A missing token,
 * a non-200 HTTP status, a non-success result code, success and any thrown exception each go to
 * their own helper, run under Dispatchers.Main. The connection is disconnected in a finally block.
 */
package com.torsazo.ticdevice.network

import android.os.Build
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.torsazo.ticdevice.util.TicLogger
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun submitDeviceUseInfoTask(
    authToken: String?,
    sn: String,
    appVersion: String,
    deviceType: String?,
    callback: (Boolean, String?) -> Unit,
) {
    try {
        // A null or blank token returns before any connection is opened, so no request is sent.
        if (authToken.isNullOrBlank()) {
            withContext(Dispatchers.Main) {
                submitDeviceUseInfoAuthMissing(callback)
            }
            return
        }

        val url = URL("${TicDeviceApi.baseUrl}/device/use/submit")
        val urlCon = url.openConnection() as HttpURLConnection
        urlCon.requestMethod = "POST"
        urlCon.connectTimeout = 15000
        urlCon.readTimeout = 30000
        urlCon.setRequestProperty("Content-Type", "application/json")
        urlCon.setRequestProperty("Authorization", "Bearer $authToken")
        urlCon.doOutput = true

        val map = mutableMapOf<String, String>(
            "sn" to sn,
            "osVersion" to Build.VERSION.RELEASE,
            "versionApp" to appVersion
        )
        // Null or empty deviceType leaves the key out of the JSON rather than sending an empty
        // value.
        if (!deviceType.isNullOrEmpty()) {
            map["deviceType"] = deviceType
        }
        val params = Gson().toJson(map)

        TicLogger.d("TicDeviceApi submitDeviceUseInfo: params=$params")

        // The connection is released before any error is reported to the caller.
        try {
            urlCon.outputStream.use {
                it.write(params.toByteArray(Charsets.UTF_8))
            }

            // Reading responseCode completes the request. Any status other than 200, for example
            // 201, counts as an error, and the body is not read.
            val code = urlCon.responseCode
            if (code != HttpURLConnection.HTTP_OK) {
                withContext(Dispatchers.Main) {
                    submitDeviceUseInfoHttpError(callback, code)
                }
                return
            }

            val response = urlCon.inputStream.bufferedReader(Charsets.UTF_8).readText()
            val jsonObject = JsonParser.parseString(response).asJsonObject
            // A body without "code" gives -1, which takes the failure branch. A non-numeric code
            // throws and is handled by the outer catch.
            val resultCode = jsonObject.get("code")?.asInt ?: -1

            // The server's result is treated as success when it is either 0 or 200.
            if (resultCode == 0 || resultCode == 200) {
                TicLogger.d("TicDeviceApi submitDeviceUseInfo success")
                withContext(Dispatchers.Main) { submitDeviceUseInfoSuccess(callback) }
            } else {
                val msg = jsonObject.get("msg")?.asString ?: "上报失败 code=$resultCode"
                TicLogger.e("TicDeviceApi submitDeviceUseInfo failed: $msg")
                withContext(Dispatchers.Main) { submitDeviceUseInfoFailure(callback, msg) }
            }
        } finally {
            urlCon.disconnect()
        }
    } catch (e: Exception) {
        TicLogger.e("TicDeviceApi submitDeviceUseInfo error: ${e.message}")
        // This catches network, JSON and parsing exceptions from anywhere above.
        withContext(Dispatchers.Main) { submitDeviceUseInfoError(callback, e) }
    }
}
