/*
 * Handles the reply to OTA command 50: a nonzero status fails the future with that status in the
 * message, while status 0 only logs.
 */
package com.torsazo.ticdevice.adapter

import com.torsazo.ticdevice.cardBle.CardBleParser
import com.torsazo.ticdevice.util.TicLogger
import java.util.concurrent.CompletableFuture

// Fails the OTA start when the device rejects cmd=50; success is completed later by cmd=52.
internal class Cmd50ResponseHandler(
    private val completer: CompletableFuture<Map<String, Int>>
) : Function1<Any, Unit> {
    override fun invoke(response: Any) {
        TicLogger.d("📤 OTA cmd=50 response: $response")
        // Replies of any other type are only logged, and the future is left untouched.
        if (response is CardBleParser.OtaResponse) {
            if (response.status != 0) {
                completer.completeExceptionally(RuntimeException("OTA start rejected: status=${response.status}"))
                return
            }
            TicLogger.d("📤 OTA cmd=50 accepted (status=0), waiting for cmd=52...")
        }
    }
}
