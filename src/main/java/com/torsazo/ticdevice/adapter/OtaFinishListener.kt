/*
 * Completes the OTA-finish future from an OtaResponse: status 0 gives true and any other status
 * gives false. Other response types are ignored.
 */
package com.torsazo.ticdevice.adapter

import com.torsazo.ticdevice.cardBle.CardBleParser
import java.util.concurrent.CompletableFuture

internal class OtaFinishListener(private val otaFinishCompleter: CompletableFuture<Boolean>) :
    (Any) -> Unit {
    override fun invoke(resp: Any) {
        if (resp is CardBleParser.OtaResponse) {
            otaFinishCompleter.complete(resp.status == 0)
        }
    }

}
