/*
 * Reports success: the uploaded session ids, with a null error.
 */
package com.torsazo.ticdevice.network

internal fun reportUploadedIds(callback: (Set<String>?, String?) -> Unit, uploadedIds: Set<String>) {
    callback(uploadedIds, null)
}
