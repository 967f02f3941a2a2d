/*
 * Reports a caught exception to the callback as null update info plus its message, or "Unknown
 * error" when the message is null.
 */
package com.torsazo.ticdevice.network

import com.torsazo.ticdevice.model.OtaUpdateInfo

internal fun reportCardOtaUpdateError(callback: (OtaUpdateInfo?, String?) -> Unit, e: Exception) {
    callback(null, e.message ?: "Unknown error")
}
