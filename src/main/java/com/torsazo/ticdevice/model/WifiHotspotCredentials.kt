/*
 * Pairs a hotspot network name with its password as plain strings.
 */
package com.torsazo.ticdevice.model

data class WifiHotspotCredentials(
    val ssid: String,
    val password: String
)
