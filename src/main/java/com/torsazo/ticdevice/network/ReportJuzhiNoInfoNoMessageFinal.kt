/*
 * Invokes the callback with null info and a null message alike.
 */
package com.torsazo.ticdevice.network

import com.torsazo.ticdevice.model.OtaUpdateInfo

internal fun reportJuzhiNoInfoNoMessageFinal(callback: (OtaUpdateInfo?, String?) -> Unit) {
    callback(null, null)
}
