/*
 * Reports a fixed "Server error" message to the callback with null update info.
 */
package com.torsazo.ticdevice.network

import com.torsazo.ticdevice.model.OtaUpdateInfo

internal fun reportJuzhiServerError(callback: (OtaUpdateInfo?, String?) -> Unit) {
    callback(null, "Server error")
}
