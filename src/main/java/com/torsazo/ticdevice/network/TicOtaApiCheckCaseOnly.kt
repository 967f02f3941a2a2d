/*
 * Checks only the charging case firmware by calling TicOtaApi.checkCaseAndPods with a null pods
 * version. It wraps the first element of the returned pair in an OtaCheckResult and passes it,
 * with any error, to the callback on the main dispatcher.
 */
package com.torsazo.ticdevice.network

import com.torsazo.ticdevice.model.OtaCheckResult
import com.torsazo.ticdevice.util.TicLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun checkCaseOnly(
    authToken: String,
    caseFwVersion: String,
    callback: (OtaCheckResult?, String?) -> Unit
) {
    try {
        val caseResult = TicOtaApi.checkCaseAndPods(authToken, caseFwVersion, null)
        // A null check result still gives a non-null OtaCheckResult with no case info, paired with
        // a fixed error message.
        val errorMessage = if (caseResult == null) "充电仓 OTA 检查失败" else null
        val result = OtaCheckResult(caseResult?.first)

        withContext(Dispatchers.Main) {
            callback(result, errorMessage)
        }
    } catch (e: Exception) {
        TicLogger.e("TicOtaApi checkCaseOnly error: ${e.message}")
        withContext(Dispatchers.Main) {
            callback(null, e.message)
        }
    }
}
