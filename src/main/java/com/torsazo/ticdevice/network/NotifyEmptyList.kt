/*
 * Reports success with an empty device list and no error message.
 */
package com.torsazo.ticdevice.network

internal fun notifyEmptyList(callback: (List<Map<String, Any>>?, String?) -> Unit) {
    callback(emptyList(), null)
}
