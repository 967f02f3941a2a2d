/*
 * Hands found update info to the callback with a null error message.
 */
package com.torsazo.ticdevice.network

import com.torsazo.ticdevice.model.OtaUpdateInfo

internal fun reportJuzhiInfo(callback: (OtaUpdateInfo?, String?) -> Unit, info: OtaUpdateInfo) {
    callback(info, null)
}
