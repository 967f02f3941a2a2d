package com.torsazo.ticdevice.adapter

import com.torsazo.ticdevice.callback.Alarm
import com.torsazo.ticdevice.callback.BoolResultCallback
import com.torsazo.ticdevice.callback.DNDConfig
import com.torsazo.ticdevice.callback.ResultCallback
import com.torsazo.ticdevice.callback.SedentaryConfig
import com.torsazo.ticdevice.model.ErrorCode
import com.torsazo.ticdevice.model.TicDeviceError
import com.torsazo.ticdevice.util.TicLogger
import com.yc.nadalsdk.bean.DoNotDisturbInfo
import com.yc.nadalsdk.bean.HonorAccountConfig
import com.yc.nadalsdk.bean.ScreenInfoConfig
import com.yc.nadalsdk.bean.SmsReplyInfo
import com.yc.nadalsdk.bean.SosCallInfo
import com.yc.nadalsdk.bean.SoundVibrationConfig
import com.yc.nadalsdk.bean.TimeClock
import com.yc.nadalsdk.bean.TimeDisplay
import com.yc.nadalsdk.bean.WorldClockInfo
import com.yc.nadalsdk.ble.open.DeviceModeJX
import com.yc.nadalsdk.ble.open.UteBleClient
import com.yc.nadalsdk.listener.SmsReplySyncListener
import org.json.JSONArray

/**
 * Each setter turns its arguments into an SDK bean, makes one call on the UteBleClient connection
 * and reports the returned response to the callback. A null response counts as failure, and the
 * error message then shows code=null.
 */
class TicWatchAdapter {

    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException. In the
     * methods below that read happens inside try, so it reaches onError instead of escaping.
     */
    private lateinit var uteBleClient: UteBleClient

    // ---- SOS 急救 ----
    fun syncSosCallInfo(
        name: String, phone: String, enable: Boolean, callback: ResultCallback
    ) {
        if (checkReady(callback)) {
            try {
                val sosInfos = java.util.ArrayList<SosCallInfo>()
                // A contact is added only when both name and phone are non-empty. Otherwise an
                // empty list is synced.
                if (!name.isNullOrEmpty() && !phone.isNullOrEmpty()) {
                    val sosInfo = SosCallInfo()
                    sosInfo.setName(name)
                    sosInfo.setPhone(phone)
                    sosInfos.add(sosInfo)
                }
                val response = uteBleClient.getUteBleConnection().syncSosCallInfo(sosInfos)
                if (response != null && response.isSuccess) {
                    callback.onSuccess()
                } else {
                    callback.onError(TicDeviceError(ErrorCode.COMMAND_FAILED,
                        "syncSosCallInfo failed: code=${response?.getErrorCode()}"))
                }
            } catch (e: Exception) {
                TicLogger.e("syncSosCallInfo error: ${e.message}", throwable = e)
                callback.onError(errorOf(e))
            }
        }
    }

    // ---- 短信回复 ----
    fun setSmsReplyEnable(enable: Boolean, callback: ResultCallback) {
        if (checkReady(callback)) {
            try {
                val response = uteBleClient.getUteBleConnection().setSmsReplyEnable(enable)
                if (response != null && response.isSuccess) {
                    callback.onSuccess()
                } else {
                    callback.onError(TicDeviceError(ErrorCode.COMMAND_FAILED,
                        "setSmsReplyEnable failed: code=${response?.getErrorCode()}"))
                }
            } catch (e: Exception) {
                TicLogger.e("setSmsReplyEnable error: ${e.message}", throwable = e)
                callback.onError(errorOf(e))
            }
        }
    }

    fun syncSmsReplyContent(replyList: List<String>, callback: ResultCallback) {
        if (!checkReady(callback)) return
        try {
            // At most five replies are sent and the rest are dropped silently. For example, seven
            // entries send the first five, and an empty list sends an empty list.
            val infos = replyList.take(5).map { content ->
                SmsReplyInfo().apply { setContent(content) }
            }
            // 同步结果以返回的 response 为准
            val listener = object : SmsReplySyncListener {
                // Status values from the listener are ignored, so a later status cannot change
                // what the callback has already been told.
                override fun onSmsReplySync(status: Int) {
                }
            }
            val response = uteBleClient.getUteBleConnection().syncSmsReplyContent(
                ArrayList(infos), listener
            )
            if (response != null && response.isSuccess) {
                callback.onSuccess()
            } else {
                callback.onError(TicDeviceError(ErrorCode.COMMAND_FAILED,
                    "syncSmsReplyContent failed: ${response?.getErrorCode()}"))
            }
        } catch (e: Exception) {
            callback.onError(errorOf(e))
        }
    }

    // ---- 表盘 ----
    fun uploadWatchFace(filePath: String, progressCallback: (Float) -> Unit, callback: ResultCallback) {
        callback.onError(notImpl("uploadWatchFace"))
    }

    fun uploadImageWatchFace(filePath: String, imageName: String?, progressCallback: (Float) -> Unit, callback: ResultCallback) {
        callback.onError(notImpl("uploadImageWatchFace"))
    }

    fun downloadImageWatchFace(filePath: String, callback: ResultCallback) {
        callback.onError(notImpl("downloadImageWatchFace"))
    }

    // ---- 星历 ----
    fun isSupportEphemeris(callback: BoolResultCallback) {
        try {
            // No checkReady gate here. The answer comes from DeviceModeJX alone, and any exception
            // is reported through onError.
            callback.onResult(DeviceModeJX.isHasFunction_1(256))
        } catch (e: Exception) {
            callback.onError(errorOf(e))
        }
    }

    fun handleEphemerisExpired(callback: ResultCallback) {
        callback.onError(notImpl("handleEphemerisExpired"))
    }

    fun handleEphemerisUploadRequest(callback: ResultCallback) {
        callback.onError(notImpl("handleEphemerisUploadRequest"))
    }

    // ---- 闹钟 ----
    fun setAlarms(alarms: List<Alarm>, callback: ResultCallback) {
        if (!checkReady(callback)) return
        try {
            // Fields are copied one for one, with Alarm.id becoming the SDK index and repeatDays
            // passed unchanged as the cycle. An empty list sends an empty list.
            val sdkAlarms = alarms.map { td ->
                com.yc.nadalsdk.bean.Alarm().apply {
                    setIndex(td.id)
                    setEnable(td.enabled)
                    setHour(td.hour)
                    setMinute(td.minute)
                    setCycle(td.repeatDays)
                }
            }
            val response = uteBleClient.getUteBleConnection().setAlarmList(ArrayList(sdkAlarms))
            if (response != null && response.isSuccess) {
                callback.onSuccess()
            } else {
                callback.onError(TicDeviceError(ErrorCode.COMMAND_FAILED,
                    "setAlarms failed: code=${response?.getErrorCode()}"))
            }
        } catch (e: Exception) {
            TicLogger.e("setAlarms error: ${e.message}", throwable = e)
            callback.onError(errorOf(e))
        }
    }

    // ---- 久坐提醒 ----
    fun setSedentaryReminder(config: SedentaryConfig, callback: ResultCallback) {
        // Both minute arguments are 0, so only whole hours are sent. For example, startHour 9 and
        // endHour 18 give 09:00 to 18:00.
        setActivityRemind(config.enabled, config.startHour, 0, config.endHour, 0, callback)
    }

    // ---- 勿扰模式 ----
    fun setDoNotDisturb(config: DNDConfig, callback: ResultCallback) {
        if (!checkReady(callback)) return
        try {
            val dnd = DoNotDisturbInfo().apply {
                // All-day mode is always off, so config.enabled only switches the timed window.
                setAllDayEnable(false)
                setTimingEnable(config.enabled)
                setFromTimeHour(config.startHour)
                setFromTimeMinute(config.startMinute)
                setToTimeHour(config.endHour)
                setToTimeMinute(config.endMinute)
                // Vibration and message reminders are always set to closed, whatever the DNDConfig
                // holds.
                setCloseVibration(true)
                setCloseMessageRemind(true)
            }
            val response = uteBleClient.getUteBleConnection().setDoNotDisturb(dnd)
            if (response != null && response.isSuccess) {
                callback.onSuccess()
            } else {
                callback.onError(TicDeviceError(ErrorCode.COMMAND_FAILED,
                    "setDoNotDisturb failed: code=${response?.getErrorCode()}"))
            }
        } catch (e: Exception) {
            TicLogger.e("setDoNotDisturb error: ${e.message}", throwable = e)
            callback.onError(errorOf(e))
        }
    }

    // ---- 时间显示样式 ----
    fun setTimeDisplay(dateFormat: Int, timeFormat: Int, callback: ResultCallback) {
        if (!checkReady(callback)) return
        try {
            val timeDisplay = TimeDisplay().apply {
                setDateFormat(dateFormat)
                setTimeFormat(timeFormat)
            }
            val response = uteBleClient.getUteBleConnection().setTimeDisplay(timeDisplay)
            if (response != null && response.isSuccess) callback.onSuccess()
            else callback.onError(TicDeviceError(ErrorCode.COMMAND_FAILED,
                "setTimeDisplay failed: code=${response?.getErrorCode()}"))
        } catch (e: Exception) {
            TicLogger.e("setTimeDisplay error: ${e.message}", throwable = e)
            callback.onError(errorOf(e))
        }
    }

    // ---- 时钟同步 ----
    fun setTimeClock(timeMillis: Long, timeZone: Int, minuteOffset: Int, callback: ResultCallback) {
        if (!checkReady(callback)) return
        try {
            val tc = TimeClock().apply {
                // Whole seconds, truncated. For example, 1700000000999 ms becomes 1700000000.
                setTimeSeconds((timeMillis / 1000).toInt())
                setTimeZone(timeZone)
                setMinuteOffset(minuteOffset)
            }
            val response = uteBleClient.getUteBleConnection().setTimeClock(tc)
            if (response != null && response.isSuccess) callback.onSuccess()
            else callback.onError(TicDeviceError(ErrorCode.COMMAND_FAILED,
                "setTimeClock failed: code=${response?.getErrorCode()}"))
        } catch (e: Exception) {
            TicLogger.e("setTimeClock error: ${e.message}", throwable = e)
            callback.onError(errorOf(e))
        }
    }

    fun setWorldClock(jsonString: String, callback: ResultCallback) {
        if (!checkReady(callback)) return
        try {
            // Malformed JSON throws here and is reported through onError. Entries that are not
            // objects are skipped. A missing cityName or timeZone takes the default given, and a
            // fractional zone such as 5.5 is kept as a Float.
            val arr = JSONArray(jsonString)
            val clocks = ArrayList<WorldClockInfo>()
            for (i in 0 until arr.length()) {
                val obj = arr.optJSONObject(i)
                if (obj != null) {
                    val clock = WorldClockInfo()
                    clock.setCityName(obj.optString("cityName", ""))
                    clock.setTimeZone(obj.optDouble("timeZone", 0.0).toFloat())
                    clocks.add(clock)
                }
            }
            // Every parsed entry is sent in array order. An empty array sends an empty list.
            val response = uteBleClient.getUteBleConnection().setWorldClock(clocks)
            if (response != null && response.isSuccess) callback.onSuccess()
            else callback.onError(TicDeviceError(ErrorCode.COMMAND_FAILED,
                "setWorldClock failed: ${response?.getErrorCode()}"))
        } catch (e: Exception) {
            callback.onError(errorOf(e))
        }
    }

    // ======== 荣耀账号 ========

    fun setHonorAccount(account: String, callback: ResultCallback) {
        if (!checkReady(callback)) return
        try {
            val config = HonorAccountConfig()
            // If setAccount is missing or its call fails, the exception is swallowed and the
            // config is sent without the account.
            try { config.javaClass.getMethod("setAccount", String::class.java).invoke(config, account) } catch (_: Exception) {}
            val response = uteBleClient.getUteBleConnection().setHonorAccount(config)
            if (response != null && response.isSuccess) callback.onSuccess()
            else callback.onError(TicDeviceError(ErrorCode.COMMAND_FAILED,
                "setHonorAccount failed: code=${response?.getErrorCode()}"))
        } catch (e: Exception) {
            TicLogger.e("setHonorAccount error: ${e.message}", throwable = e)
            callback.onError(errorOf(e))
        }
    }

    // ======== 屏幕亮屏/自动背光 ========

    fun setScreenAutoLight(enable: Boolean, callback: ResultCallback) {
        if (!checkReady(callback)) return
        try {
            val response = uteBleClient.getUteBleConnection().setScreenAutoLight(enable)
            if (response != null && response.isSuccess) callback.onSuccess()
            else callback.onError(TicDeviceError(ErrorCode.COMMAND_FAILED,
                "setScreenAutoLight failed: code=${response?.getErrorCode()}"))
        } catch (e: Exception) {
            TicLogger.e("setScreenAutoLight error: ${e.message}", throwable = e)
            callback.onError(errorOf(e))
        }
    }

    /**
     * The value is passed through with no range check.
     */
    fun setScreenOnDuration(durationSeconds: Int, callback: ResultCallback) {
        if (!checkReady(callback)) return
        try {
            val response = uteBleClient.getUteBleConnection().setScreenOnDuration(durationSeconds)
            if (response != null && response.isSuccess) callback.onSuccess()
            else callback.onError(TicDeviceError(ErrorCode.COMMAND_FAILED,
                "setScreenOnDuration failed: code=${response?.getErrorCode()}"))
        } catch (e: Exception) {
            TicLogger.e("setScreenOnDuration error: ${e.message}", throwable = e)
            callback.onError(errorOf(e))
        }
    }

    fun setScreenInfoConfig(brightness: Int, callback: ResultCallback) {
        if (!checkReady(callback)) return
        try {
            val config = ScreenInfoConfig()
            config.setBrightness(brightness)
            // Only brightness comes from the caller. The other three fields are always given -1.
            config.setAutoBrightnessEnable(-1)
            config.setTouchScreenEnable(-1)
            config.setCoverOffScreenEnable(-1)
            val response = uteBleClient.getUteBleConnection().setScreenInfoConfig(config)
            if (response != null && response.isSuccess) callback.onSuccess()
            else callback.onError(TicDeviceError(ErrorCode.COMMAND_FAILED,
                "setScreenInfoConfig failed: code=${response?.getErrorCode()}"))
        } catch (e: Exception) {
            TicLogger.e("setScreenInfoConfig error: ${e.message}", throwable = e)
            callback.onError(errorOf(e))
        }
    }

    // ======== 声音震动集成配置 ========

    fun setSoundVibrationConfig(mediaAudioEnable: Int, callAudioEnable: Int, mediaVibrationEnable: Int, callVibrationEnable: Int, callback: ResultCallback) {
        if (!checkReady(callback)) return
        try {
            val cfg = SoundVibrationConfig()
            // The media audio setter is called directly, so if it fails the whole call reports
            // onError. The three reflective setters below fail silently instead.
            cfg.setMediaAudioEnable(mediaAudioEnable)
            // 其他字段通过反射设置，方法不存在时忽略
            try { cfg.javaClass.getMethod("setCallAudioEnable", Int::class.javaPrimitiveType).invoke(cfg, callAudioEnable) } catch (_: Exception) {}
            try { cfg.javaClass.getMethod("setMediaVibrationEnable", Int::class.javaPrimitiveType).invoke(cfg, mediaVibrationEnable) } catch (_: Exception) {}
            try { cfg.javaClass.getMethod("setCallVibrationEnable", Int::class.javaPrimitiveType).invoke(cfg, callVibrationEnable) } catch (_: Exception) {}
            val response = uteBleClient.getUteBleConnection().setSoundVibrationConfig(cfg)
            if (response != null && response.isSuccess) callback.onSuccess()
            else callback.onError(TicDeviceError(ErrorCode.COMMAND_FAILED,
                "setSoundVibrationConfig failed: code=${response?.getErrorCode()}"))
        } catch (e: Exception) {
            TicLogger.e("setSoundVibrationConfig error: ${e.message}", throwable = e)
            callback.onError(errorOf(e))
        }
    }

}
