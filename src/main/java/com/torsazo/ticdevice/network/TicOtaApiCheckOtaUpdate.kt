/*
 * Runs the case-and-pods check and, when it applies, the 4G module check at the same time, then
 * merges both into one OtaCheckResult delivered on the main dispatcher. coroutineScope makes both
 * async tasks its children, so an exception in either one cancels the other. The exception then
 * reaches the catch block, which reports null plus the exception message.
 */
package com.torsazo.ticdevice.network

import com.torsazo.ticdevice.model.OtaCheckResult
import com.torsazo.ticdevice.util.TicLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

internal suspend fun checkOtaUpdate(
    has4G: Boolean,
    moduleModel: String?,
    authToken: String,
    caseFwVersion: String,
    podsFwVersion: String,
    callback: (OtaCheckResult?, String?) -> Unit
) {
    try {
        coroutineScope {
            var errorMessage: String? = null

            // Started before the module task so that both requests run in parallel.
            val caseAndPodsDeferred = async {
                TicOtaApi.checkCaseAndPods(authToken, caseFwVersion, podsFwVersion)
            }

            // The 4G module is only checked when the device has one with a known model
            val moduleDeferred = if (has4G && moduleModel != null && moduleModel.isNotBlank()) {
                async {
                    TicOtaApi.check4GModule(moduleModel)
                }
            } else {
                null
            }

            val caseAndPodsResult = caseAndPodsDeferred.await()
            // A failed case-and-pods check only sets the error message; the module result is still
            // awaited and delivered.
            if (caseAndPodsResult == null) {
                errorMessage = "耳机/充电仓 OTA 检查失败"
            }
            val caseUpdateInfo = caseAndPodsResult?.first
            val podsUpdateInfo = caseAndPodsResult?.second
            // Awaited after the case-and-pods result, so the callback waits for both tasks; this
            // stays null when no module task was created.
            val moduleUpdateInfo = moduleDeferred?.await()

            val result = OtaCheckResult(
                caseUpdateInfo = caseUpdateInfo,
                podsUpdateInfo = podsUpdateInfo,
                moduleUpdateInfo = moduleUpdateInfo
            )

            withContext(Dispatchers.Main) {
                callback(result, errorMessage)
            }
        }
    } catch (e: Exception) {
        TicLogger.e("TicOtaApi checkOtaUpdate error: ${e.message}")
        withContext(Dispatchers.Main) {
            callback(null, e.message)
        }
    }
}
