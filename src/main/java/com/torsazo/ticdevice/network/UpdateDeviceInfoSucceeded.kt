/*
 * Reports a successful update as true, with no message.
 */
package com.torsazo.ticdevice.network

internal fun updateDeviceInfoSucceeded(callback: (Boolean, String?) -> Unit) = callback(true, null)
