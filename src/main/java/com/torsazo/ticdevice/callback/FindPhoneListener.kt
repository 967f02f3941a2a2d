/*
 * Signals when find-phone starts and when it stops; it has no error method.
 */
package com.torsazo.ticdevice.callback

/**
 * 监听器回调
 */
interface FindPhoneListener {
    fun onFindPhoneStarted()
    fun onFindPhoneStopped()
}
