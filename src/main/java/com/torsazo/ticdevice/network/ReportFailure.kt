/*
 * Passes the given message to the callback as an error, with no list.
 */
package com.torsazo.ticdevice.network

internal fun reportFailure(callback: (List<Map<String, Any>>?, String?) -> Unit, msg: String?) {
    callback(null, msg)
}
