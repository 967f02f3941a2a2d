/*
 * Delivers the given update info to the callback with no error message.
 */
package com.torsazo.ticdevice.network

import com.torsazo.ticdevice.model.OtaUpdateInfo

internal fun reportLegacyInfo(callback: (OtaUpdateInfo?, String?) -> Unit, info: OtaUpdateInfo) {
    callback(info, null)
}
