/*
 * Declares a one-method callback that receives each event as a string-keyed map whose values may
 * be null.
 */
package com.torsazo.ticdevice.wifi_plugin

interface WifiPluginListener {

    fun onEvent(data: Map<String, Any?>);
}
