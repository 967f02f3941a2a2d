/*
 * Filters SDK log messages by severity and then writes them out through a single private log()
 * method. A message is dropped when enabled is false or its level ranks below the configured
 * minimum. A message that passes goes to customLogger when one is set, and to android.util.Log
 * otherwise. The level, enabled and customLogger fields are shared mutable settings that every
 * call reads.
 */
package com.torsazo.ticdevice.util

import android.util.Log

/**
 * SDK 日志工具
 */
object TicLogger {

    private const val TAG = "TicDeviceSDK"

    var level: Level = Level.DEBUG

    var enabled: Boolean = true

    var customLogger: ((level: Level, tag: String, message: String, throwable: Throwable?) -> Unit)? = null

    enum class Level(val priority: Int) {
        VERBOSE(Log.VERBOSE),
        DEBUG(Log.DEBUG),
        INFO(Log.INFO),
        WARN(Log.WARN),
        ERROR(Log.ERROR),
        /**
         * NONE uses Int.MAX_VALUE so that setting level to NONE filters out every message, because
         * no real level reaches that priority.
         */
        NONE(Int.MAX_VALUE)
    }

    fun v(message: String, tag: String = TAG) {
        log(Level.VERBOSE, tag, message)
    }

    fun d(message: String, tag: String = TAG) {
        log(Level.DEBUG, tag, message)
    }

    fun i(message: String, tag: String = TAG) {
        log(Level.INFO, tag, message)
    }

    fun w(message: String, tag: String = TAG, throwable: Throwable? = null) {
        log(Level.WARN, tag, message, throwable)
    }

    fun e(message: String, tag: String = TAG, throwable: Throwable? = null) {
        log(Level.ERROR, tag, message, throwable)
    }

    private fun log(logLevel: Level, tag: String, message: String, throwable: Throwable? = null) {
        // Example: with level INFO (priority 4), a d() call at DEBUG (priority 3) returns here
        // without output.
        if (!enabled || logLevel.priority < level.priority) return

        // A set customLogger replaces Logcat output entirely, and the return inside let exits
        // log() before the when block.
        customLogger?.let {
            it(logLevel, tag, message, throwable)
            return
        }

        when (logLevel) {
            Level.VERBOSE -> Log.v(tag, message)
            Level.DEBUG -> Log.d(tag, message)
            Level.INFO -> Log.i(tag, message)
            Level.WARN -> if (throwable != null) Log.w(tag, message, throwable) else Log.w(tag, message)
            Level.ERROR -> if (throwable != null) Log.e(tag, message, throwable) else Log.e(tag, message)
            Level.NONE -> { /* 不输出 */ }
        }
    }
}
