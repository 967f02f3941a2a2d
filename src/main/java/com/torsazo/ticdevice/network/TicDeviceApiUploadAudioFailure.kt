/*
 * Reports a server-side failure with the server's msg, or a fixed fallback that includes the code.
 */
package com.torsazo.ticdevice.network

private fun uploadAudioFailure(
    callback: (Boolean, Map<String, Any>?, String?) -> Unit,
    msg: String?,
    code: Int
) {
    callback(false, null, msg ?: "上传失败 code=$code")
}
