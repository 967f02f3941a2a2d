/*
 * Routes a card OTA check to one of two TicOtaApi checks chosen by isNewCard. Any exception thrown
 * is logged and reported to the callback on the main dispatcher as a null result plus the
 * exception message.
 */
package com.torsazo.ticdevice.network

import com.torsazo.ticdevice.model.OtaUpdateInfo
import com.torsazo.ticdevice.util.TicLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun checkCardOtaUpdate(
    isNewCard: Boolean,
    authToken: String,
    currentFwVersion: String,
    callback: (OtaUpdateInfo?, String?) -> Unit
) {
    try {
        // The card checks report to the callback themselves
        if (isNewCard) {
            TicOtaApi.checkCardOtaJuzhi(authToken, currentFwVersion, callback)
        } else {
            TicOtaApi.checkCardOtaLegacy(authToken, currentFwVersion, callback)
        }
    } catch (e: Exception) {
        TicLogger.e("TicOtaApi checkCardOta error: ${e.message}")
        // The failure callback runs on Main, matching where callers expect results.
        withContext(Dispatchers.Main) {
            callback(null, e.message)
        }
    }
}
