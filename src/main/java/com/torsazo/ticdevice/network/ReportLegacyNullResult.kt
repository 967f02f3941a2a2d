/*
 * Invokes the callback with null info and null message, reporting neither outcome.
 */
package com.torsazo.ticdevice.network

import com.torsazo.ticdevice.model.OtaUpdateInfo

internal fun reportLegacyNullResult(callback: (OtaUpdateInfo?, String?) -> Unit) {
    callback(null, null)
}
