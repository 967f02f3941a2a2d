package com.torsazo.ticdevice.model

/**
 * SDK 错误：错误码、说明，以及引起它的异常（如有）
 */
data class TicDeviceError(
    val code: ErrorCode,
    override val message: String,
    override val cause: Throwable? = null
) : Exception(message, cause)
