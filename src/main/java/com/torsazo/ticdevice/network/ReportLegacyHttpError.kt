/*
 * Passes null info and an HTTP message, so code 404 yields "HTTP 404".
 */
package com.torsazo.ticdevice.network

import com.torsazo.ticdevice.model.OtaUpdateInfo

internal fun reportLegacyHttpError(callback: (OtaUpdateInfo?, String?) -> Unit, code: Int) {
    callback(null, "HTTP $code")
}
