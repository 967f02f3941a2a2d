package com.torsazo.ticdevice.callback

/**
 * Notification payload; app fields are optional and timestamp defaults to construction time in
 * milliseconds.
 */
data class WatchNotification(
    val title: String,
    val content: String,
    val appName: String? = null,
    val packageName: String? = null,
    val timestamp: Long = System.currentTimeMillis()
)
