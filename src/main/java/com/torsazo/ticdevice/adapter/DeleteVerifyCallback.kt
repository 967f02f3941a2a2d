/*
 * Verifies a delete by re-reading the file list: the delete counts as verified only if no file
 * with the target fileId remains. The result goes to onFileDeleteCompleted. A DELETE_FAILED error
 * is also sent when the file is still present.
 */
package com.torsazo.ticdevice.adapter

import com.torsazo.ticdevice.cardBle.CardBleParser
import com.torsazo.ticdevice.model.ErrorCode
import com.torsazo.ticdevice.model.TicDeviceError
import com.torsazo.ticdevice.model.TicFile
import com.torsazo.ticdevice.util.TicLogger

internal class DeleteVerifyCallback(
    private val deleteResp: CardBleParser.DeleteConfirmResponse,
    private val adapter: TicCardAdapter,
    private val fileId: String
) : (List<TicFile>) -> Unit {
    override fun invoke(files: List<TicFile>) {
        val stillExists = files.any { it.fileId == fileId }
        val verified = !stillExists
        TicLogger.d(
            "${if (verified) "✅" else "❌"} 删除校验结果 session=${deleteResp.sessionId} stillExists=$stillExists"
        )
        // The result is reported against the first device in connectedDevices, and nothing is
        // reported when no device is connected. For example, if the list still shows files [A, B]
        // after deleting B, the delete is reported as not verified.
        adapter.connectedDevices.values.firstOrNull()?.let { verifiedDevice ->
            adapter.eventListener?.onFileDeleteCompleted(
                verifiedDevice,
                fileId,
                verified
            )
            if (stillExists) {
                adapter.eventListener?.onError(
                    verifiedDevice, TicDeviceError(
                        ErrorCode.DELETE_FAILED,
                        "Delete verify failed: session=$fileId still exists after cmd=31"
                    )
                )
            }
        }
    }

}
