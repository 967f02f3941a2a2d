/*
 * Forwards msg unchanged as the error, with a null id set.
 */
package com.torsazo.ticdevice.network

internal fun reportMessageA(callback: (Set<String>?, String?) -> Unit, msg: String) {
    callback(null, msg)
}
