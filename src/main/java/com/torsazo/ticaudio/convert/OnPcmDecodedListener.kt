package com.torsazo.ticaudio.convert

/**
 * PCM 数据回调接口
 * @param pcmData 解码后的 PCM 数据
 * @param sampleRate 采样率
 * @param channels 声道数
 * @param bitsPerSample 每采样位数
 */
fun interface OnPcmDecodedListener {
    /**
     * Called only with non-empty data; both decoders pass 16000, 1 and 16.
     */
    fun onPcmDecoded(pcmData: ByteArray, sampleRate: Int, channels: Int, bitsPerSample: Int)
}
