/*
 * Reports a failed HTTP status as null info with message "HTTP <code>".
 */
package com.torsazo.ticdevice.network

import com.torsazo.ticdevice.model.OtaUpdateInfo

internal fun reportJuzhiHttpError(callback: (OtaUpdateInfo?, String?) -> Unit, code: Int) {
    callback(null, "HTTP $code")
}
