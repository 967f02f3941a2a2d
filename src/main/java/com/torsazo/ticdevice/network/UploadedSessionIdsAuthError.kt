/*
 * Reports an auth failure: a null id set plus a fixed message that names
 * TicDeviceSDK.setAuthToken().
 */
package com.torsazo.ticdevice.network

internal fun reportAuthError(callback: (Set<String>?, String?) -> Unit) {
    callback(
        null,
        "\u8ba4\u8bc1\u5931\u8d25\uff0c\u8bf7\u5148\u8c03\u7528 TicDeviceSDK.setAuthToken() \u8bbe\u7f6e Token"
    )
}
