package com.torsazo.ticdevice.adapter

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Handler
import com.google.gson.Gson
import com.torsazo.ticdevice.TicDeviceSDK
import com.torsazo.ticdevice.TicWatchEventListener
import com.torsazo.ticdevice.callback.Bt3StateCallback
import com.torsazo.ticdevice.callback.ResultCallback
import com.torsazo.ticdevice.callback.WatchFaceParams
import com.torsazo.ticdevice.callback.WatchFaceParamsCallback
import com.torsazo.ticdevice.device.TicWatchDeviceImpl
import com.torsazo.ticdevice.model.ErrorCode
import com.torsazo.ticdevice.model.TicDeviceError
import com.torsazo.ticdevice.network.TicDeviceApi
import com.torsazo.ticdevice.util.TicLogger
import com.yc.nadalsdk.ble.open.UteBleClient
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

class TicWatchAdapter {

    companion object

    private lateinit var context: Context
    private lateinit var handler: Handler
    private val gson = Gson()
    private lateinit var uteBleClient: UteBleClient

    private var eventListener: TicWatchEventListener? = null

    /** SDK 是否已初始化 */
    private var isInitialized = false

    // ========== 服务器绑定 ==========

    fun bindDeviceWithServer(device: TicWatchDeviceImpl, sn: String, name: String, deviceMac: String) {
        TicLogger.d("⌚ bindDeviceWithServer: sn=$sn, name=$name, mac=$deviceMac")

        val timezone = TimeZone.getDefault()
        val offsetMillis = timezone.getOffset(System.currentTimeMillis())
        // Integer division truncates toward zero, so half-hour zones lose the fraction. For
        // example, +5:30 (19,800,000 ms) gives 5 and -3:30 gives -3. The offset is taken at the
        // current instant, so daylight saving time is included.
        val timeIndex = offsetMillis / 3600000

        val params = mapOf(
            "sn" to sn,
            "name" to name,
            "timeIndex" to timeIndex,
            "type" to "watch",
            "deviceMac" to deviceMac
        )

        TicDeviceApi.bindDevice(TicDeviceSDK.getAuthToken(), params) { success, data, error ->
            if (success) {
                TicLogger.d("⌚ bindDeviceWithServer: 服务器绑定成功, data=$data")
                // The API callback's thread is not assumed, so the listener is always notified
                // through the handler.
                handler.post {
                    eventListener?.onBindWithServerCompleted(device, true, null, data)
                }
            } else {
                TicLogger.e("⌚ bindDeviceWithServer: 服务器绑定失败 $error")
                handler.post {
                    eventListener?.onBindWithServerCompleted(device, false, error, null)
                }
            }
        }
    }

    // ========== 服务器解绑 ==========

    fun unbindDeviceWithServer(device: TicWatchDeviceImpl, sn: String, clearHistory: Boolean) {
        TicLogger.d("⌚ unbindDeviceWithServer: sn=$sn, clearHistory=$clearHistory")
        TicLogger.d("⌚ unbindDeviceWithServer: 先查询 BT3 状态")

        // These are the defaults when the query fails. bt3Paired is false and bt3Addr is empty, so
        // doDisconnectAndServerUnbind skips BT3 and only disconnects BLE.
        var bt3Paired = false
        var bt3Addr = ""
        queryDeviceBt3State(object : Bt3StateCallback {
            override fun onState(isBondEnabled: Int, isOns: Int, address: String?) {
                bt3Paired = isBondEnabled > 0
                bt3Addr = address ?: ""
                TicLogger.d("⌚ unbindDeviceWithServer: BT3 状态 bindEnable=$isBondEnabled, ons=$isOns, addr=$bt3Addr")

                // The chain is BT3 query, then resetFactory, then BT3 teardown, then BLE
                // disconnect, then server unbind. Every step continues on failure, so the server
                // unbind is always attempted.
                doResetAndDisconnect(device, sn, clearHistory, bt3Paired, bt3Addr)
            }

            override fun onError(error: TicDeviceError) {
                TicLogger.e("⌚ unbindDeviceWithServer: 查询 BT3 状态失败 ${error.message}")
                // 查询失败也继续解绑
                doResetAndDisconnect(device, sn, clearHistory, bt3Paired, bt3Addr)
            }
        })
    }

    /** 执行 resetFactory 后再完整断开（BT3 + BLE） */
    private fun doResetAndDisconnect(
        device: TicWatchDeviceImpl, sn: String, clearHistory: Boolean,
        bt3Paired: Boolean, bt3Addr: String
    ) {
        TicLogger.d("⌚ unbindDeviceWithServer: 执行 resetFactory")
        resetFactory(0, object : ResultCallback {
            override fun onSuccess() {
                TicLogger.d("⌚ unbindDeviceWithServer: resetFactory 成功")
                doDisconnectAndServerUnbind(device, sn, clearHistory, bt3Paired, bt3Addr)
            }
            override fun onError(error: TicDeviceError) {
                TicLogger.e("⌚ unbindDeviceWithServer: resetFactory 失败 ${error.message}, 仍继续")
                doDisconnectAndServerUnbind(device, sn, clearHistory, bt3Paired, bt3Addr)
            }
        })
    }

    /** 完整断开 BT3（如果已配对）+ BLE，然后调用服务器解绑 */
    private fun doDisconnectAndServerUnbind(
        device: TicWatchDeviceImpl, sn: String, clearHistory: Boolean,
        bt3Paired: Boolean, bt3Addr: String
    ) {
        // Both conditions are needed: a null address from the query becomes "", and removeBond is
        // looked up by address.
        if (bt3Paired && bt3Addr.isNotEmpty()) {
            TicLogger.d("⌚ unbindDeviceWithServer: BT3 已配对, 执行完整 BT3 解绑")
            fullDisconnectBt3ForUnbind(bt3Addr) {
                // BT3 断开完成 → 最后断开 BLE → 调用服务器解绑
                disconnect(device)
                callServerUnbind(device, sn, clearHistory)
            }
        } else {
            TicLogger.d("⌚ unbindDeviceWithServer: 无 BT3, 直接断开 BLE")
            disconnect(device)
            callServerUnbind(device, sn, clearHistory)
        }
    }

    /**
     * (unbindDeviceWithServer 专用) 完整断开 BT3：SDK 关闭 + removeBond + 5 秒超时兜底
     * 断开完成后回调 onDone（只回调一次）。
     */
    @SuppressLint("MissingPermission")
    private fun fullDisconnectBt3ForUnbind(bt3Address: String, onDone: () -> Unit) {
        // Guards onDone so it runs only once. removeBondAndFinish can be reached from both the
        // proxy callback and the 5-second fallback, and each path calls finish. The first call
        // wins, and onDone is posted to the handler thread.
        val completed = AtomicBoolean(false)
        val finish = Runnable {
            if (completed.compareAndSet(false, true)) {
                handler.post { onDone() }
            }
        }

        // 1. 关闭 SDK BT3
        try {
            // A failure here is logged and ignored, so the bond removal below still runs.
            uteBleClient.uteBleConnection.openDeviceBt3(false)
            TicLogger.d("⌚ fullDisconnectBt3: openDeviceBt3(false) done")
        } catch (e: Exception) {
            TicLogger.e("⌚ fullDisconnectBt3: openDeviceBt3 failed: ${e.message}")
        }

        // 2. removeBond via HEADSET profile
        val adapter = BluetoothAdapter.getDefaultAdapter()
        if (adapter == null) {
            TicLogger.e("⌚ fullDisconnectBt3: BluetoothAdapter unavailable")
            finish.run()
            return
        }

        // bondedDevices may be null. If the device is not bonded, finish runs at once and no
        // timeout is scheduled.
        val targetDevice = adapter.bondedDevices?.find { it.address == bt3Address }
        if (targetDevice == null) {
            TicLogger.d("⌚ fullDisconnectBt3: device not bonded, skip removeBond")
            finish.run()
            return
        }

        // HEADSET profile proxy 连接后再移除配对
        adapter.getProfileProxy(context, object : BluetoothProfile.ServiceListener {
            override fun onServiceConnected(profile: Int, proxy: BluetoothProfile) {
                removeBondAndFinish(targetDevice, finish)
            }

            override fun onServiceDisconnected(profile: Int) {}
        }, BluetoothProfile.HEADSET)

        // 5 秒后兜底：无论 proxy 是否回调都再执行一次 removeBond 并完成
        handler.postDelayed({
            removeBondAndFinish(targetDevice, finish)
        }, 5000)
    }

    /** 通过反射调用 removeBond，500ms 后回调 onDone */
    @SuppressLint("MissingPermission")
    private fun removeBondAndFinish(device: BluetoothDevice, onDone: Runnable) {
        try {
            // This skips the call when there is no bond left, which is the usual case on the
            // second invocation.
            if (device.bondState != BluetoothDevice.BOND_NONE) {
                // removeBond is not public API, so it is called by reflection. Any failure is
                // caught and onDone is still scheduled.
                val removeBondMethod = device.javaClass.getMethod("removeBond")
                removeBondMethod.isAccessible = true
                val result = removeBondMethod.invoke(device) as? Boolean
                TicLogger.d("⌚ fullDisconnectBt3: removeBond result=$result")
            } else {
                TicLogger.d("⌚ fullDisconnectBt3: already unbonded")
            }
        } catch (e: Exception) {
            TicLogger.e("⌚ fullDisconnectBt3: removeBond failed: ${e.message}")
        }
        // The 500 ms delay runs whether removeBond succeeded or not, so the caller is never left
        // waiting.
        handler.postDelayed({ onDone.run() }, 500)
    }

    /** 调用服务器解绑接口 */
    private fun callServerUnbind(device: TicWatchDeviceImpl, sn: String, clearHistory: Boolean) {
        TicLogger.d("⌚ unbindDeviceWithServer: 调用服务器解绑接口")
        TicDeviceApi.unbindDevice(TicDeviceSDK.getAuthToken(), sn, clearHistory) { success, msg ->
            if (success) {
                TicLogger.d("⌚ unbindDeviceWithServer: 服务器解绑成功")
                handler.post { eventListener?.onUnbindWithServerCompleted(device, true, null) }
            } else {
                TicLogger.e("⌚ unbindDeviceWithServer: 服务器解绑失败 $msg")
                handler.post { eventListener?.onUnbindWithServerCompleted(device, false, "服务器解绑失败: $msg") }
            }
        }
    }

    // ========== 设备使用信息上报 ==========

    fun submitDeviceUseInfo(sn: String, appVersion: String, deviceType: String?, callback: ResultCallback) {
        TicLogger.d("⌚ submitDeviceUseInfo: sn=$sn, appVersion=$appVersion, deviceType=$deviceType")
        TicDeviceApi.submitDeviceUseInfo(TicDeviceSDK.getAuthToken(), sn, appVersion, deviceType) { success, msg ->
            if (success) {
                handler.post { callback.onSuccess() }
            } else {
                // A null message falls back to a fixed text, so onError always gets a non-null
                // message.
                handler.post { callback.onError(TicDeviceError(ErrorCode.COMMAND_FAILED, msg ?: "上报失败")) }
            }
        }
    }

    // ========== 表盘参数 ==========

    fun getWatchFaceParams(callback: WatchFaceParamsCallback) {
        // This error is delivered synchronously on the caller's thread. All other outcomes are
        // posted to the handler.
        if (!isInitialized) {
            callback.onError(TicDeviceError(ErrorCode.SDK_NOT_INITIALIZED, "SDK not initialized"))
            return
        }

        try {
            // This is a blocking read on the calling thread. Exceptions from it are caught below
            // and reported through onError.
            val response = uteBleClient.uteBleConnection.watchFaceParams
            if (response.isSuccess && response.getData() != null) {
                // SDK 的表盘参数对象先转成 JSON 再逐项读取
                val json = JSONObject(gson.toJson(response.getData()))
                val watchFaceParams = WatchFaceParams(
                    json.optInt("width", 0),
                    json.optInt("height", 0),
                    json.optInt("screenType", 0),
                    json.optInt("maxFileSize", 0),
                    json.optInt("watchFaceCount", 0),
                    json.optInt("maxCountOnline", 0),
                    json.optInt("maxCountOffline", 0),
                    json.optInt("screenCorner", 0),
                    json.optString("maxWatchFaceVersion", ""),
                    json.optString("earlyWatchFaceVersion", ""),
                    json.optBoolean("isSupportSort", false),
                    json.optInt("supportFileType", 0),
                    json.optInt("watchFaceExtinguishCount", 0)
                )
                handler.post { callback.onParams(watchFaceParams) }
            } else {
                handler.post {
                    callback.onError(
                        TicDeviceError(
                            ErrorCode.COMMAND_FAILED,
                            "getWatchFaceParams failed: code=${response.errorCode}"
                        )
                    )
                }
            }
        } catch (e: Exception) {
            TicLogger.e("⌚ getWatchFaceParams exception: ${e.message}")
            handler.post {
                callback.onError(
                    TicDeviceError(ErrorCode.COMMAND_FAILED, e.message ?: "Unknown error")
                )
            }
        }
    }

    // ========== Phone 状态监听 ==========

    fun ensurePhoneStateListener(callback: ResultCallback) {
        TicLogger.d("⌚ ensurePhoneStateListener: requesting phone permissions")
        handler.post { callback.onSuccess() }
    }

}
