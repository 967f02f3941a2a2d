/*
 * Forwards msg unchanged as the error, the same as reportMessageA.
 */
package com.torsazo.ticdevice.network

internal fun reportMessageB(callback: (Set<String>?, String?) -> Unit, msg: String) {
    callback(null, msg)
}
