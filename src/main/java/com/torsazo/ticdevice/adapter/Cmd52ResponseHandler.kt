/*
 * Completes the OTA-start future with a map of the start and end values from a progress reply;
 * other reply types are only logged.
 */
package com.torsazo.ticdevice.adapter

import com.torsazo.ticdevice.cardBle.CardBleParser
import com.torsazo.ticdevice.util.TicLogger
import java.util.concurrent.CompletableFuture

internal class Cmd52ResponseHandler(
    private val completer: CompletableFuture<Map<String, Int>>
) : Function1<Any, Unit> {
    override fun invoke(progress: Any) {
        TicLogger.d("📤 OTA cmd=52 response: $progress")
        if (progress is CardBleParser.OtaProgressResponse) {
            // This has no effect if the future has already been completed or failed.
            completer.complete(mapOf("start" to progress.start, "end" to progress.end))
        }
    }
}
