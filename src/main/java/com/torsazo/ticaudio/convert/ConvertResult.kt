package com.torsazo.ticaudio.convert

/**
 * 转换结果
 */
data class ConvertResult(
    val code: Int,
    val message: String,
    val outPath: String? = null
)
