/*
 * Reports an exception as a failure, falling back to "Network error" without a message.
 */
package com.torsazo.ticdevice.network

internal fun updateDeviceInfoError(callback: (Boolean, String?) -> Unit, e: Exception) = callback(false, e.message ?: "Network error")
