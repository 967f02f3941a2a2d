package com.torsazo.ticdevice.network

import com.torsazo.ticdevice.util.TicLogger
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * OTA 固件下载 API（基于 HttpURLConnection）。
 */
object TicOtaApi {

    /**
     * 下载固件到 [destDir]，进度、完成与错误均在主线程回调。
     */
    fun downloadFirmware(
        destDir: File,
        downloadUrl: String,
        onError: (String) -> Unit,
        onProgress: (Int) -> Unit = {},
        onComplete: (String) -> Unit = {}
    ) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                if (!destDir.exists()) {
                    destDir.mkdirs()
                }

                val fileName = downloadUrl.substringAfterLast("/").substringBefore("?")
                val destFile = File(destDir, if (fileName.isNotBlank()) fileName else "firmware.bin")

                val url = URL(downloadUrl)
                val urlConnection = url.openConnection() as HttpURLConnection
                urlConnection.requestMethod = "GET"
                urlConnection.connectTimeout = 15_000
                urlConnection.readTimeout = 300_000 // 5 min

                try {
                    val responseCode = urlConnection.responseCode
                    if (responseCode != HttpURLConnection.HTTP_OK) {
                        withContext(Dispatchers.Main) {
                            reportHttpError(onError, responseCode)
                        }
                        return@launch
                    }

                    val totalBytes = urlConnection.contentLength.toLong()
                    var downloadedBytes = 0L
                    var lastProgress = -1

                    urlConnection.inputStream.use { input ->
                        FileOutputStream(destFile).use { output ->
                            val buffer = ByteArray(8192)
                            // 每次读取前检查协程是否已取消
                            while (isActive) {
                                val bytesRead = input.read(buffer)
                                if (bytesRead == -1) {
                                    break
                                }
                                output.write(buffer, 0, bytesRead)
                                downloadedBytes += bytesRead

                                if (totalBytes > 0) {
                                    val progress = (downloadedBytes * 100 / totalBytes).toInt()
                                    if (progress != lastProgress) {
                                        lastProgress = progress
                                        withContext(Dispatchers.Main) {
                                            reportProgress(onProgress, progress)
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // 已取消：删除未下载完整的文件
                    if (!isActive) {
                        destFile.delete()
                        return@launch
                    }

                    withContext(Dispatchers.Main) {
                        reportComplete(onComplete, destFile)
                    }
                } finally {
                    urlConnection.disconnect()
                }
            } catch (e: CancellationException) {
                TicLogger.d("TicOtaApi firmware download cancelled")
            } catch (e: Exception) {
                TicLogger.e("TicOtaApi downloadFirmware error: ${e.message}")
                withContext(Dispatchers.Main) {
                    reportError(onError, e)
                }
            }
        }
    }

    private fun reportError(onError: (String) -> Unit, e: Exception) {
        if (e is IOException) {
            onError("Network error: ${e.message}")
        } else {
            onError("Download failed: ${e.message}")
        }
    }

    private fun reportHttpError(onError: (String) -> Unit, code: Int) {
        onError("HTTP error: $code")
    }

    /**
     * 固件下载进度上报（`progress` 为 0..100 的百分比）。
     */
    private fun reportProgress(callback: (Int) -> Unit, progress: Int) {
        callback(progress)
    }

    private fun reportComplete(callback: (String) -> Unit, file: File) {
        callback(file.absolutePath)
    }
}
