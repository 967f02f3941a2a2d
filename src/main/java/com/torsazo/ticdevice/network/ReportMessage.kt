/*
 * Same as reportFailure: a null list plus the given, possibly null, message.
 */
package com.torsazo.ticdevice.network

internal fun reportMessage(callback: (List<Map<String, Any>>?, String?) -> Unit, msg: String?) {
    callback(null, msg)
}
