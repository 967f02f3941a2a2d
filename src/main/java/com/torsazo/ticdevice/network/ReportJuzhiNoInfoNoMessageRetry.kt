/*
 * Calls the callback passing null for both info and error message.
 */
package com.torsazo.ticdevice.network

import com.torsazo.ticdevice.model.OtaUpdateInfo

internal fun reportJuzhiNoInfoNoMessageRetry(callback: (OtaUpdateInfo?, String?) -> Unit) {
    callback(null, null)
}
