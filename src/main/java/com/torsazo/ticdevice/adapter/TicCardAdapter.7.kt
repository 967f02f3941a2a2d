package com.torsazo.ticdevice.adapter

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.torsazo.ticdevice.TicCardEventListener
import com.torsazo.ticdevice.cardBle.CardBleManager
import com.torsazo.ticdevice.cardBle.CardBleParser
import com.torsazo.ticdevice.cardBle.CardBleProtocol
import com.torsazo.ticdevice.device.TicCardDeviceImpl
import com.torsazo.ticdevice.model.ErrorCode
import com.torsazo.ticdevice.model.OtaUpdateInfo
import com.torsazo.ticdevice.model.TicDeviceError
import com.torsazo.ticdevice.model.TicFile
import com.torsazo.ticdevice.util.TicLogger
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

class TicCardAdapter(private val context: Context) {

    companion object {
        // 每个 OTA 数据包携带的固件字节数
        private const val MAX_MTU_PAYLOAD = 84
    }

    // --- 事件回调 ---

    var eventListener: TicCardEventListener? = null

    // --- 内部状态 ---

    private val handler = Handler(Looper.getMainLooper())

    private val connectedDevices = ConcurrentHashMap<String, TicCardDeviceImpl>()

    private val bleManager: CardBleManager = CardBleManager(context)

    private var lastGeneralSetting: CardBleParser.GeneralSettingResponse? = null

    /** 标记 setMicGain 是否等待查询当前设置 */
    private var pendingMicGainSet: Int? = null

    /** 标记 queryMicGain 是否进行中 */
    private var pendingMicGainQuery = false

    // --- cmd=104 格式化：接收文件列表的回调 ---
    private var fileListForFormatCallback: ((List<TicFile>) -> Unit)? = null

    /** OTA 已取消标志 */
    @Volatile
    private var otaAborted = false

    /** OTA start 每次等待回复的时长 */
    private val OTA_START_RETRY_INTERVAL_MS = 3000L

    /** OTA start 最多重试次数 */
    private val OTA_START_MAX_RETRIES = 3

    /**
     * Four-part input with a one-character first part gives [that char's code, part 3, part 2,
     * part 1]; "1.2.3" gives [0x56, 3, 2, 1]. Non-numeric parts become 0 and values above 127
     * wrap. Any other shape gives four zero bytes.
     */
    private fun parseVersionStringToBytes(versionStr: String): ByteArray {
        val v = versionStr.split(".")
        if (v.size >= 4 && v[0].length == 1) {
            val model = v[0][0].code.toByte()
            val minor = v[3].toIntOrNull()?.toByte() ?: 0
            val build = v[2].toIntOrNull()?.toByte() ?: 0
            val patch = v[1].toIntOrNull()?.toByte() ?: 0
            return byteArrayOf(model, minor, build, patch)
        }
        if (v.size == 3) {
            val minor = v[2].toIntOrNull()?.toByte() ?: 0
            val build = v[1].toIntOrNull()?.toByte() ?: 0
            val patch = v[0].toIntOrNull()?.toByte() ?: 0
            return byteArrayOf(0x56, minor, build, patch)
        }
        return ByteArray(4)
    }

    /**
     * 格式化存储：
     * 1. 先查 fileList 获取文件列表
     * 2. 发 clearData(cmd=104) 清空
     * 3. 再逐个 deleteRecord 删除
     * 4. 完成后触发 queryStorage
     */
    fun formatStorage() {
        // Read before the connection check, so onError may receive a null device. Only the first
        // connected device is ever used.
        val device = connectedDevices.values.firstOrNull()

        if (!isConnected()) {
            handler.post {
                eventListener?.onError(device, TicDeviceError(
                    ErrorCode.DEVICE_NOT_CONNECTED,
                    "Device not connected"
                ))
            }
            return
        }

        TicLogger.d("📤 formatStorage: 先查文件列表，再 clearData + 逐个删除")

        // 收到文件列表后执行清空与删除
        fileListForFormatCallback = { fileList ->
            fileListForFormatCallback = null

            TicLogger.d("📤 formatStorage: 查到 ${fileList.size} 个文件，发送 clearData(cmd=104)")

            // Step 1: 发送 cmd=104 清空（一个命令删除所有文件）
            bleManager.sendCommand(CardBleProtocol.buildClearData())

            // Step 2: 逐个删除
            if (fileList.isNotEmpty()) {
                // Deletes run off the main thread because of the 100 ms pause between them. File
                // ids that are not numbers are skipped, but the log count still includes them.
                Thread {
                    for (file in fileList) {
                        val id = file.fileId.toIntOrNull()
                        if (id != null) {
                            bleManager.sendDeleteRecord(id)
                            Thread.sleep(100)
                        }
                    }
                    handler.post {
                        TicLogger.d("✅ formatStorage 完成，共删除 ${fileList.size} 个文件")
                        queryStorage()
                    }
                }.start()
            } else {
                // With an empty list, only the clear command is sent before storage is queried
                // again.
                handler.post { queryStorage() }
            }
        }

        // 先查文件列表
        getFileList(true)
    }

    /**
     * 查询 MIC 灵敏度：发送 generalSetting(cmd=8) 查询。
     */
    fun queryMicGain() {
        val device = connectedDevices.values.firstOrNull()
        if (!isConnected()) {
            handler.post {
                eventListener?.onError(device, TicDeviceError(
                    ErrorCode.DEVICE_NOT_CONNECTED, "Device not connected"
                ))
            }
            return
        }
        pendingMicGainQuery = true
        TicLogger.d("📤 queryMicGain: 发送 generalSetting(cmd=8) 查询")
        bleManager.sendGeneralSetting(byteArrayOf(0x01))
    }

    /**
     * 设置 MIC 灵敏度：有缓存的 general 设置时直接组合发送，否则先查询当前设备参数，再用新 dmicMode 组合发送。
     * @param dmicMode MIC 灵敏度值（范围 0~255）
     */
    fun setMicGain(dmicMode: Int) {
        val device = connectedDevices.values.firstOrNull()
        if (!isConnected()) {
            handler.post {
                eventListener?.onError(device, TicDeviceError(
                    ErrorCode.DEVICE_NOT_CONNECTED, "Device not connected"
                ))
            }
            return
        }
        // Checked here because toByte would silently wrap values outside one byte.
        if (dmicMode !in 0..255) {
            handler.post {
                eventListener?.onError(device, TicDeviceError(
                    ErrorCode.INVALID_PARAMETER, "dmicMode out of range [0, 255]: $dmicMode"
                ))
            }
            return
        }

        // 如果已有缓存的 general 设置，直接发送
        val cached = lastGeneralSetting
        if (cached != null) {
            TicLogger.d("📤 setMicGain: 直接发送 dmicMode=0x${dmicMode.toString(16)}")
            // Sub-command 0x02 is followed by the cached fields in a fixed order, so only dmicMode
            // changes and the other settings are kept.
            val param = byteArrayOf(
                0x02,
                cached.recLedStatus.toByte(),
                cached.recScene.toByte(),
                cached.recMode.toByte(),
                cached.rawData.toByte(),
                dmicMode.toByte()
            )
            bleManager.sendGeneralSetting(param)
            return
        }

        // 否则先查询当前参数，收到回复后再组合发送
        TicLogger.d("📤 setMicGain: 先查询当前设置，再设置 dmicMode=0x${dmicMode.toString(16)}")
        // Kept until the reply to the query below arrives, so the new value can be combined with
        // the current settings.
        pendingMicGainSet = dmicMode
        bleManager.sendGeneralSetting(byteArrayOf(0x01))
    }

    /**
     * OTA 固件升级（start → data → finish）
     * @param firmwarePath 固件文件路径
     * @param updateInfo 升级信息（uid, newVersion=目标版本号）
     */
    fun startOta(firmwarePath: String, updateInfo: OtaUpdateInfo) {
        val device = connectedDevices.values.firstOrNull()
        // Cleared before the worker starts so an earlier cancelOta does not stop this run.
        otaAborted = false
        Thread {
            try {
                val file = File(firmwarePath)
                if (!file.exists()) {
                    handler.post {
                        eventListener?.onOtaCompleted(device, false, "固件文件不存在")
                    }
                    return@Thread
                }
                val data = file.readBytes()
                val totalLength = data.size
                // The checksum starts from 0xFFFF and covers every byte of the file. It is sent
                // with the start command.
                var crc = 0xFFFF
                for (b in data) {
                    crc = tntCrcCalc(crc, b.toInt() and 0xFF)
                }
                val fromVersion = device?.rawFirmwareVersion ?: ByteArray(4)
                val toVersion = parseVersionStringToBytes(updateInfo.newVersion)
                val uid = updateInfo.uid
                TicLogger.d(
                    "📤 startOta: file=${file.name} size=$totalLength crc=${Integer.toHexString(crc)} uid=$uid" +
                        " fromVersion=${fromVersion.joinToString(",") { String.format("%02X", it.toInt() and 0xFF) }}" +
                        " toVersion=${toVersion.joinToString(",") { String.format("%02X", it.toInt() and 0xFF) }}" +
                        " newVersion=${updateInfo.newVersion} isConnected=${bleManager.isConnected()}"
                )
                if (fromVersion.all { it == 0.toByte() }) {
                    TicLogger.w("📤 startOta: fromVersion is all zeros, device version may not have been read")
                }

                val startCmd = CardBleProtocol.buildOtaStart(uid, fromVersion, toVersion, totalLength, crc)
                TicLogger.d(
                    "📤 OTA buildOtaStart: ${startCmd.size} bytes, hex=" +
                        startCmd.joinToString("") { String.format("%02X", it.toInt() and 0xFF) }
                )

                // 发送 start 命令，超时则重试
                var otaStartError: String? = null
                var startResult: Map<String, Any?>? = null
                // The range 0..3 gives four attempts in all, each waiting 3 s. A timeout retries,
                // but any other failure stops at once.
                for (retry in 0..OTA_START_MAX_RETRIES) {
                    if (otaAborted) {
                        TicLogger.d("📤 OTA aborted by user during start phase")
                        return@Thread
                    }
                    if (!bleManager.isConnected()) {
                        TicLogger.e("📤 OTA: BLE disconnected (retry=$retry)")
                        handler.post {
                            eventListener?.onOtaCompleted(device, false, "BLE 已断开")
                        }
                        return@Thread
                    }
                    // Each attempt gets a fresh future. A reply to command 50 or 52 completes it,
                    // and whichever comes second is ignored.
                    val future = CompletableFuture<Map<String, Any?>>()
                    bleManager.registerCommandListener(50) { future.complete(it) }
                    bleManager.registerCommandListener(52) { future.complete(it) }
                    if (retry > 0) {
                        TicLogger.w("📤 OTA start retry $retry/$OTA_START_MAX_RETRIES ...")
                    }
                    bleManager.sendCommand(startCmd)
                    try {
                        startResult = future.get(OTA_START_RETRY_INTERVAL_MS, TimeUnit.MILLISECONDS)
                        otaStartError = null
                        break
                    } catch (e: TimeoutException) {
                        TicLogger.w(
                            "📤 OTA start no response (${OTA_START_RETRY_INTERVAL_MS}ms), isConnected=${bleManager.isConnected()}"
                        )
                        otaStartError = "OTA 启动超时: 设备无响应，请确认无其他App连接此设备"
                    } catch (e: Exception) {
                        TicLogger.e("📤 OTA start error: ${e.cause?.message ?: e.message}")
                        otaStartError = "OTA 启动失败: ${e.cause?.message ?: e.message}"
                        break
                    }
                }

                val result = startResult
                if (result == null) {
                    TicLogger.e("📤 OTA start failed after all retries: $otaStartError")
                    handler.post {
                        eventListener?.onOtaCompleted(device, false, otaStartError ?: "OTA 启动失败")
                    }
                    return@Thread
                }
                TicLogger.d("📤 OTA start accepted: start=${result["start"]}, end=${result["end"]}")

                // The device's reply may name a nonzero start offset, so the transfer begins
                // there. A missing value means 0. A non-Int value throws and lands in the outer
                // catch.
                var offset = (result["start"] as Int?) ?: 0
                TicLogger.d("📤 OTA sending data: startOffset=$offset totalLength=$totalLength step=$MAX_MTU_PAYLOAD")
                while (offset < totalLength) {
                    // A cancel here sends a finish command and returns without calling
                    // onOtaCompleted. A cancel during the start phase also returns with no
                    // callback.
                    if (otaAborted) {
                        TicLogger.d("📤 OTA aborted by user")
                        bleManager.sendCommand(CardBleProtocol.buildOtaFinish(uid, 0))
                        return@Thread
                    }
                    val chunkSize = minOf(MAX_MTU_PAYLOAD, totalLength - offset)
                    val chunk = data.copyOfRange(offset, offset + chunkSize)
                    val sendStart = System.currentTimeMillis()
                    bleManager.sendCommand(CardBleProtocol.buildOtaData(offset, chunk))
                    val elapsed = (System.currentTimeMillis() - sendStart).toInt()
                    // 按约 10240 字节/秒限速发送
                    val delay = chunkSize * 1000 / 10240 - elapsed
                    if (delay > 0) {
                        Thread.sleep(delay.toLong())
                    }
                    // Widened to Long so offset * 100 cannot overflow on large files. Capped at 99
                    // so 100% is reported only after the finish step.
                    val percent = (offset.toLong() * 100 / totalLength).toInt().coerceAtMost(99)
                    handler.post {
                        eventListener?.onOtaProgress(device, percent / 100.0f)
                    }
                    // Always advances by the full payload size; the last, shorter chunk pushes
                    // offset past totalLength and ends the loop.
                    offset += MAX_MTU_PAYLOAD
                }

                val finishFuture = CompletableFuture<Boolean>()
                bleManager.registerCommandListener(51) { finishFuture.complete(true) }
                bleManager.sendCommand(CardBleProtocol.buildOtaFinish(uid, 0))
                val success = try {
                    finishFuture.get(30, TimeUnit.SECONDS)
                } catch (e: Exception) {
                    true
                }
                TicLogger.d("📤 OTA finish: success=$success")
                handler.post {
                    eventListener?.onOtaProgress(device, 1.0f)
                    eventListener?.onOtaCompleted(device, true, null)
                }
            } catch (e: Exception) {
                TicLogger.e("📤 startOta error: ${e.message}")
                handler.post {
                    eventListener?.onOtaCompleted(device, false, e.message ?: "OTA failed")
                }
            }
        }.start()
    }

    fun cancelOta() {
        otaAborted = true
    }

}
