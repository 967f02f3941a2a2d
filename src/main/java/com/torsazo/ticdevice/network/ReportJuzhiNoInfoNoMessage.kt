/*
 * Calls the callback with both arguments null: no update info, no error.
 */
package com.torsazo.ticdevice.network

import com.torsazo.ticdevice.model.OtaUpdateInfo

internal fun reportJuzhiNoInfoNoMessage(callback: (OtaUpdateInfo?, String?) -> Unit) {
    callback(null, null)
}
