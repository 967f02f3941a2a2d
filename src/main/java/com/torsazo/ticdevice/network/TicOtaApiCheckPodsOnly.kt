/*
 * Checks only the earbuds firmware by calling TicOtaApi.checkCaseAndPods with an empty case
 * version and keeping the second element of the result. It reports an OtaCheckResult and any error
 * to the callback on the main dispatcher.
 */
package com.torsazo.ticdevice.network

import com.torsazo.ticdevice.model.OtaCheckResult
import com.torsazo.ticdevice.util.TicLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun checkPodsOnly(
    authToken: String,
    podsFwVersion: String,
    callback: (OtaCheckResult?, String?) -> Unit
) {
    try {
        val podsResult = TicOtaApi.checkCaseAndPods(authToken, "", podsFwVersion)
        // A null result still gives an OtaCheckResult with no pods info, paired with a fixed error
        // message.
        val errorMessage = if (podsResult == null) "耳机 OTA 检查失败" else null
        val result = OtaCheckResult(podsUpdateInfo = podsResult?.second)

        withContext(Dispatchers.Main) {
            callback(result, errorMessage)
        }
    } catch (e: Exception) {
        TicLogger.e("TicOtaApi checkPodsOnly error: ${e.message}")
        withContext(Dispatchers.Main) {
            callback(null, e.message)
        }
    }
}
