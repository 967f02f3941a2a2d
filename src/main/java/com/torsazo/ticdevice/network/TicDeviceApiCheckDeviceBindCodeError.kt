/*
 * Passes the server code and msg to the callback, with null error text.
 */
package com.torsazo.ticdevice.network

internal fun reportBindCodeError(
    callback: (errCode: Int?, errType: String?, error: String?) -> Unit,
    code: Int?,
    msg: String?,
) {
    callback(code, msg, null)
}
