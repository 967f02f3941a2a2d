package com.torsazo.ticdevice.adapter

import android.os.Handler
import android.os.Looper
import com.torsazo.ticdevice.TicWatchEventListener
import com.torsazo.ticdevice.callback.BoolResultCallback
import com.torsazo.ticdevice.callback.Bt3StateCallback
import com.torsazo.ticdevice.callback.HealthDataCallback
import com.torsazo.ticdevice.callback.OtaCallback
import com.torsazo.ticdevice.callback.ResultCallback
import com.torsazo.ticdevice.device.TicWatchDeviceImpl
import com.torsazo.ticdevice.model.ErrorCode
import com.torsazo.ticdevice.model.TicDeviceError
import com.torsazo.ticdevice.util.TicLogger
import com.yc.nadalsdk.bean.DeviceBt3StateInfo
import com.yc.nadalsdk.ble.open.DeviceModeJX
import com.yc.nadalsdk.ble.open.UteBleClient
import java.util.ArrayList
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray

/**
 * Wraps UteBleClient connection commands. Every command that calls the watch first passes a
 * checkReady gate. It then reports exactly one outcome through its callback: onSuccess only for a
 * non-null response whose isSuccess is true, and onError otherwise. Exceptions are mapped through
 * errorOf.
 */
internal class TicWatchAdapter {

    /**
     * Readiness needs at least one value with isConnected set, so an empty map fails every
     * connected-only check. ConcurrentHashMap lets those checks iterate while entries change.
     */
    private val connectedDevices = ConcurrentHashMap<String, TicWatchDeviceImpl>()
    private var eventListener: TicWatchEventListener? = null
    private var isInitialized: Boolean = false
    /**
     * Commands reach this only after checkReady has seen isInitialized true. Reading it before
     * assignment throws UninitializedPropertyAccessException.
     */
    private lateinit var uteBleClient: UteBleClient
    private var otaCallback: OtaCallback? = null
    /**
     * Volatile so that a change made by cancelOta on one thread is seen by readers on other
     * threads.
     */
    @Volatile private var isOtaRunning: Boolean = false

    fun setLanguage(language: Int, unit: Int, callback: ResultCallback) {
        if (!checkReady(callback)) return
        try {
            val response = uteBleClient.uteBleConnection.setLanguage(language, unit)
            // A null response fails this test too, and the error text then shows code=null.
            if (response?.isSuccess == true) {
                callback.onSuccess()
            } else {
                callback.onError(TicDeviceError(ErrorCode.COMMAND_FAILED, "setLanguage failed: code=${response?.errorCode}"))
            }
        } catch (t: Exception) {
            TicLogger.e("setLanguage error: ${t.message}", throwable = t)
            callback.onError(errorOf(t))
        }
    }

    fun isSupportAlarmClock(callback: BoolResultCallback) {
        // No readiness check and no uteBleClient call here; the answer comes from DeviceModeJX
        // alone.
        try {
            // Function support flag 0x00800000
            val supported = DeviceModeJX.isHasFunction_2(0x00800000)
            callback.onResult(supported)
        } catch (t: Exception) {
            // Assume supported when the flag can't be read
            callback.onResult(true)
        }
    }

    fun setAlarmListJson(alarmsJson: String, callback: ResultCallback) {
        if (!checkReady(callback)) return
        try {
            val arr = JSONArray(alarmsJson)
            val list = ArrayList<com.yc.nadalsdk.bean.Alarm>()
            for (i in 0 until arr.length()) {
                // Entries that are not objects are skipped, but the fallback index is still the
                // array position. For example, [5, {"hour":7}] sends one alarm with index 1,
                // enabled, 07:00, cycle 0. Malformed JSON throws JSONException, which reaches
                // onError. The input "[]" sends an empty list.
                val obj = arr.optJSONObject(i) ?: continue
                val a = com.yc.nadalsdk.bean.Alarm()
                a.index = obj.optInt("id", i)
                a.isEnable = obj.optBoolean("enabled", true)
                a.hour = obj.optInt("hour", 0)
                a.minute = obj.optInt("minute", 0)
                // repeatDays is passed to cycle unchanged, with 0 when absent.
                a.cycle = obj.optInt("repeatDays", 0)
                list.add(a)
            }
            val response = uteBleClient.uteBleConnection.setAlarmList(list)
            if (response?.isSuccess == true) {
                callback.onSuccess()
            } else {
                callback.onError(TicDeviceError(ErrorCode.COMMAND_FAILED, "setAlarmList failed: ${response?.errorCode}"))
            }
        } catch (t: Exception) {
            callback.onError(errorOf(t))
        }
    }

    fun setDevicePassword(enable: Boolean, password: String, callback: ResultCallback) {
        if (!checkReady(callback)) return
        try {
            val config = com.yc.nadalsdk.bean.DevicePasswordConfig().apply {
                setEnable(enable)
                setPassword(password)
            }
            val response = uteBleClient.uteBleConnection.setDevicePassword(config)
            if (response?.isSuccess == true) {
                callback.onSuccess()
            } else {
                callback.onError(TicDeviceError(ErrorCode.COMMAND_FAILED, "setDevicePassword failed: code=${response?.errorCode}"))
            }
        } catch (t: Exception) {
            TicLogger.e("setDevicePassword error: ${t.message}", throwable = t)
            callback.onError(errorOf(t))
        }
    }

    fun setDisconnectRemind(enable: Boolean, callback: ResultCallback) {
        if (!checkReady(callback)) return
        try {
            val response = uteBleClient.uteBleConnection.setDisconnectRemind(enable)
            if (response?.isSuccess == true) {
                callback.onSuccess()
            } else {
                callback.onError(TicDeviceError(ErrorCode.COMMAND_FAILED, "setDisconnectRemind failed: code=${response?.errorCode}"))
            }
        } catch (t: Exception) {
            TicLogger.e("setDisconnectRemind error: ${t.message}", throwable = t)
            callback.onError(errorOf(t))
        }
    }

    fun resetFactory(type: Int, callback: ResultCallback) {
        if (!checkReady(callback)) return
        try {
            // type is passed to the watch unchanged.
            val response = uteBleClient.uteBleConnection.resetFactory(type)
            if (response?.isSuccess == true) {
                callback.onSuccess()
            } else {
                callback.onError(TicDeviceError(ErrorCode.COMMAND_FAILED, "resetFactory failed: code=${response?.errorCode}"))
            }
        } catch (t: Exception) {
            TicLogger.e("resetFactory error: ${t.message}", throwable = t)
            callback.onError(errorOf(t))
        }
    }

    fun setFindWearCmd(cmd: Int, callback: ResultCallback) {
        if (!checkReady(callback)) return
        try {
            val response = uteBleClient.uteBleConnection.setFindWearCmd(cmd)
            if (response?.isSuccess == true) {
                callback.onSuccess()
            } else {
                callback.onError(TicDeviceError(ErrorCode.COMMAND_FAILED, "setFindWearCmd failed: code=${response?.errorCode}"))
            }
        } catch (t: Exception) {
            TicLogger.e("setFindWearCmd error: ${t.message}", throwable = t)
            callback.onError(errorOf(t))
        }
    }

    fun setDeviceActivationStateDisplay(activeState: Int, callback: ResultCallback) {
        if (!checkReady(callback)) return
        try {
            val info = com.yc.nadalsdk.bean.DeviceActiveInfo().apply {
                setActiveState(activeState)
            }
            val response = uteBleClient.uteBleConnection.setDeviceActivationStateDisplay(info)
            if (response?.isSuccess == true) {
                callback.onSuccess()
            } else {
                callback.onError(TicDeviceError(ErrorCode.COMMAND_FAILED, "setDeviceActivationStateDisplay failed: code=${response?.errorCode}"))
            }
        } catch (t: Exception) {
            TicLogger.e("setDeviceActivationStateDisplay error: ${t.message}", throwable = t)
            callback.onError(errorOf(t))
        }
    }

    fun queryDeviceBt3State(callback: Bt3StateCallback) {
        if (!checkReady(callback)) return
        try {
            val response = uteBleClient.uteBleConnection.queryDeviceBt3State()
            // A successful response with null data is also reported as a failure, so onState never
            // receives missing fields.
            if (response == null || !response.isSuccess || response.data == null) {
                callback.onError(TicDeviceError(ErrorCode.COMMAND_FAILED, "queryBt3State failed: ${response?.errorCode}"))
            } else {
                // A payload of another type throws ClassCastException, which the catch below turns
                // into onError.
                val o = response.data as DeviceBt3StateInfo
                callback.onState(
                    o.deviceBtPairedState,
                    o.deviceAddressBt3 ?: "",
                    o.deviceNameBt3 ?: "",
                    o.deviceBtSwitch,
                    o.deviceBtConnectState
                )
            }
        } catch (t: Exception) {
            callback.onError(errorOf(t))
        }
    }

    fun openDeviceBt3(enable: Boolean, callback: ResultCallback) {
        if (!checkReady(callback)) return
        try {
            val response = uteBleClient.uteBleConnection.openDeviceBt3(enable)
            if (response?.isSuccess == true) callback.onSuccess() else callback.onError(TicDeviceError(ErrorCode.COMMAND_FAILED, "openDeviceBt3 failed: code=${response?.errorCode}"))
        } catch (t: Exception) {
            TicLogger.e("openDeviceBt3 error: ${t.message}", throwable = t)
            callback.onError(errorOf(t))
        }
    }

    fun requestDevicePairBt3(callback: ResultCallback) {
        if (!checkReady(callback)) return
        try {
            val response = uteBleClient.uteBleConnection.requestDevicePairBt3()
            if (response?.isSuccess == true) callback.onSuccess() else callback.onError(TicDeviceError(ErrorCode.COMMAND_FAILED, "requestDevicePairBt3 failed: code=${response?.errorCode}"))
        } catch (t: Exception) {
            TicLogger.e("requestDevicePairBt3 error: ${t.message}", throwable = t)
            callback.onError(errorOf(t))
        }
    }

    fun connectBt3OneClick(deviceAddress: String, deviceName: String, callback: ResultCallback) {
        if (!checkReady(callback)) return
        try {
            val resp = uteBleClient.uteBleConnection.openDeviceBt3(true)
            if (resp?.isSuccess == true) {
                // Pairing is requested only after BT3 was switched on successfully. If pairing
                // then fails, BT3 stays switched on.
                val pairResp = uteBleClient.uteBleConnection.requestDevicePairBt3()
                if (pairResp?.isSuccess == true) callback.onSuccess() else callback.onError(TicDeviceError(ErrorCode.COMMAND_FAILED, "requestDevicePairBt3 failed: ${pairResp?.errorCode}"))
            } else {
                callback.onError(TicDeviceError(ErrorCode.COMMAND_FAILED, "openDeviceBt3 failed: ${resp?.errorCode}"))
            }
        } catch (t: Exception) {
            callback.onError(errorOf(t))
        }
    }

    fun disconnectBt3OneClick(deviceAddress: String, callback: ResultCallback) {
        if (!checkReady(callback)) return
        try {
            // Disconnecting here means switching BT3 off on the watch.
            val resp = uteBleClient.uteBleConnection.openDeviceBt3(false)
            if (resp?.isSuccess == true) callback.onSuccess() else callback.onError(TicDeviceError(ErrorCode.COMMAND_FAILED, "disconnectBt3OneClick failed: code=${resp?.errorCode}"))
        } catch (t: Exception) {
            TicLogger.e("disconnectBt3OneClick error: ${t.message}", throwable = t)
            callback.onError(errorOf(t))
        }
    }

    /**
     * Always reports NOT_IMPLEMENTED: sending firmware to the watch needs ActsOtaUtil from the host app.
     */
    fun startOta(firmwarePath: String, callback: OtaCallback) {
        callback.onError(TicDeviceError(ErrorCode.NOT_IMPLEMENTED, "Watch OTA requires ActsOtaUtil from host app; use startOtaWithListener instead"))
    }

    /**
     * Clears the OTA running flag and drops the OTA callback.
     */
    fun cancelOta() {
        // Only local state is reset; nothing is sent to the watch.
        isOtaRunning = false
        otaCallback = null
    }

    private val handler = Handler(Looper.getMainLooper())

    private fun checkReady(): Boolean {
        if (!isInitialized) {
            handler.post {
                eventListener?.onError(null, TicDeviceError(ErrorCode.SDK_NOT_INITIALIZED, "SDK not initialized"))
            }
            return false
        }
        // The no-callback variant posts its error to eventListener on the main looper, so the
        // error arrives after false has already been returned. With no listener set, the error is
        // dropped.
        if (connectedDevices.values.none { it.isConnected }) {
            handler.post {
                eventListener?.onError(null, TicDeviceError(ErrorCode.DEVICE_NOT_CONNECTED, "No connected watch"))
            }
            return false
        }
        return true
    }

    private fun checkReady(callback: ResultCallback): Boolean {
        if (!isInitialized) {
            callback.onError(TicDeviceError(ErrorCode.SDK_NOT_INITIALIZED, "SDK not initialized"))
            return false
        }
        if (connectedDevices.values.none { it.isConnected }) {
            callback.onError(TicDeviceError(ErrorCode.DEVICE_NOT_CONNECTED, "No connected watch"))
            return false
        }
        return true
    }

    /**
     * BoolResultCallback and HealthDataCallback callers are gated on initialization only, not on
     * having a connected watch.
     */
    private fun checkReady(callback: BoolResultCallback): Boolean {
        if (!isInitialized) {
            callback.onError(TicDeviceError(ErrorCode.SDK_NOT_INITIALIZED, "SDK not initialized"))
            return false
        }
        return true
    }

    private fun checkReady(callback: Bt3StateCallback): Boolean {
        if (!isInitialized) { callback.onError(TicDeviceError(ErrorCode.SDK_NOT_INITIALIZED, "SDK not initialized")); return false }
        if (connectedDevices.values.none { it.isConnected }) { callback.onError(TicDeviceError(ErrorCode.DEVICE_NOT_CONNECTED, "No connected watch")); return false }
        return true
    }

    private fun <T> checkReady(callback: HealthDataCallback<T>): Boolean {
        if (!isInitialized) { callback.onError(TicDeviceError(ErrorCode.SDK_NOT_INITIALIZED, "SDK not initialized")); return false }
        return true
    }
}
