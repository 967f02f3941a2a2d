package com.torsazo.ticdevice.adapter

import com.torsazo.ticdevice.callback.BoolResultCallback
import com.torsazo.ticdevice.callback.HealthDataCallback
import com.torsazo.ticdevice.callback.HeartRateData
import com.torsazo.ticdevice.callback.ResultCallback
import com.torsazo.ticdevice.callback.SleepData
import com.torsazo.ticdevice.model.ErrorCode
import com.torsazo.ticdevice.model.TicDeviceError
import com.torsazo.ticdevice.util.TicLogger
import com.yc.nadalsdk.bean.AutoStressConfig
import com.yc.nadalsdk.bean.BloodOxygenRemind
import com.yc.nadalsdk.bean.FitnessData
import com.yc.nadalsdk.bean.HeartRateIntervalConfig
import com.yc.nadalsdk.bean.MotionGoalConfig
import com.yc.nadalsdk.bean.RemindConfig
import com.yc.nadalsdk.ble.open.DeviceModeJX
import com.yc.nadalsdk.ble.open.UteBleClient
import java.text.SimpleDateFormat

/**
 * Adapter that sends history-sync and device-setting commands to the watch
 * through the BLE connection and reports results to the caller's callbacks.
 */
class TicWatchAdapter {

    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException. Inside the
     * try blocks that exception is reported through onError.
     */
    private lateinit var uteBleClient: UteBleClient

    fun syncFitnessHistoryData(
        startTime: Int,
        endTime: Int,
        callback: HealthDataCallback<List<HeartRateData>>,
    ) {
        // When checkReady fails the method returns before anything is sent to the watch.
        if (!checkReady(callback)) return
        try {
            val response = uteBleClient.uteBleConnection.syncFitnessHistoryData(startTime, endTime)
            // A null response and a non-success response both land in the error branch. With a
            // null response the message shows "null" as the code.
            if (response != null && response.isSuccess) {
                    val fitnessData = response.data as? FitnessData
                    val heartRateData = fitnessData?.heartRateData
                    // A missing FitnessData or a null heart-rate list still counts as success and
                    // delivers an empty list, not an error.
                    val list = if (heartRateData != null) {
                        // Picks the first positive reading, in this order: dynamic, then average,
                        // then resting. If none is positive it falls back to rate clamped to zero,
                        // so a record never yields a negative bpm. For example, dynamic 0, average
                        // 72 and resting 60 gives 72.
                        heartRateData.map { record ->
                            val hrValue = when {
                                record.dynamicHeartRate > 0 -> record.dynamicHeartRate
                                record.heartRateAvg > 0 -> record.heartRateAvg
                                record.restingHeartRate > 0 -> record.restingHeartRate
                                else -> record.rate.coerceAtLeast(0)
                            }
                            // startTime is taken as seconds and widened to Long before scaling to
                            // milliseconds, so large values do not overflow Int. For example, 60
                            // becomes 60000.
                            HeartRateData(
                                timestamp = record.startTime * 1000L,
                                heartRate = hrValue,
                            )
                        }
                    } else emptyList()
                callback.onData(list)
            } else {
                callback.onError(TicDeviceError(
                    ErrorCode.UNKNOWN,
                    "Failed to sync fitness data: ${response?.errorCode}",
                ))
            }
        } catch (e: Exception) {
            // Exceptions with no message are reported as "Unknown error". Sync failures use
            // ErrorCode.UNKNOWN and are not logged, unlike the setting commands.
            callback.onError(TicDeviceError(ErrorCode.UNKNOWN, e.message ?: "Unknown error"))
        }
    }

    fun syncSleepHistoryData(
        startTime: Int,
        endTime: Int,
        callback: HealthDataCallback<List<SleepData>>,
    ) {
        if (!checkReady(callback)) return
        try {
            val response = uteBleClient.uteBleConnection.syncSleepHistoryData(startTime, endTime)
            if (response != null && response.isSuccess) {
                // Data that is not a List is treated as no records, so the caller gets an empty
                // list rather than an error.
                val sleepDataList = response.data as? List<*> ?: emptyList<Any>()
                // Group by date string, aggregate per day
                val grouped = sleepDataList
                    .filterIsInstance<com.yc.nadalsdk.bean.SleepData>()
                    .filter { it.calendar != null }
                    .groupBy { it.calendar }
                // Produces one SleepData per calendar string, in the order each day first appears.
                // Records with a null calendar were dropped above, so they count toward no day.
                val list = grouped.map { (dateStr, dayList) ->
                    var deepMs = 0; var lightMs = 0; var remMs = 0; var awakeMs = 0
                    // Any sleepType outside 1 to 4 is counted as light sleep, so every record adds
                    // to the day's total.
                    dayList.forEach { item ->
                        when (item.sleepType) {
                            1 -> deepMs += item.sleepTime
                            2 -> lightMs += item.sleepTime
                            3 -> remMs += item.sleepTime
                            4 -> awakeMs += item.sleepTime
                            else -> lightMs += item.sleepTime
                        }
                    }
                    // Parse the calendar date (dashes removed) to a timestamp
                    val ts = try {
                        // Removing dashes first lets both "yyyy-MM-dd" and "yyyyMMdd" strings
                        // parse. The result is midnight in the device's default time zone. A
                        // string that fails to parse gives timestamp 0 and does not drop the day.
                        val sdf = SimpleDateFormat("yyyyMMdd")
                        sdf.parse(dateStr.replace("-", ""))?.time ?: 0L
                    } catch (e: Exception) {
                        0L
                    }
                    // The total is the sum of the four buckets, so it always equals their sum. For
                    // example, 3 + 5 + 1 + 1 gives 10.
                    // The watch counts milliseconds; SleepData holds whole minutes.
                    SleepData(
                        date = ts,
                        totalMinutes = deepMs / 60000 + lightMs / 60000 + remMs / 60000 + awakeMs / 60000,
                        deepMinutes = deepMs / 60000,
                        lightMinutes = lightMs / 60000,
                        remMinutes = remMs / 60000,
                        awakeMinutes = awakeMs / 60000,
                    )
                }
                callback.onData(list)
            } else {
                callback.onError(TicDeviceError(
                    ErrorCode.UNKNOWN,
                    "Failed to sync sleep data: ${response?.errorCode}",
                ))
            }
        } catch (e: Exception) {
            callback.onError(TicDeviceError(ErrorCode.UNKNOWN, e.message ?: "Unknown error"))
        }
    }

    /**
     * No checkReady call is made here. The answer comes from DeviceModeJX flags rather than a
     * command sent over the connection.
     */
    fun isSupportOneClickMeasurement(callback: BoolResultCallback) {
        try {
            // functionCode_4 的 bit10 表示一键测量能力
            val hasFunction = DeviceModeJX.isHasFunction_4(1024)
            callback.onResult(hasFunction)
        } catch (e: Exception) {
            callback.onError(errorOf(e))
        }
    }

    fun oneClickMeasurement(callback: ResultCallback) {
        if (!checkReady(callback)) return
        try {
            val response = uteBleClient.uteBleConnection.oneClickMeasurement()
            if (response != null && response.isSuccess) {
                callback.onSuccess()
            } else {
                callback.onError(TicDeviceError(
                    ErrorCode.COMMAND_FAILED,
                    "oneClickMeasurement failed: code=${response?.errorCode}",
                ))
            }
        } catch (e: Exception) {
            // Each setting command logs the exception before reporting it, so failures show up in
            // TicLogger even if the callback ignores them.
            TicLogger.e("oneClickMeasurement error: ${e.message}", throwable = e)
            callback.onError(errorOf(e))
        }
    }

    // ---- Continuous heart rate ----

    fun setContinuousHeartRate(enable: Boolean, callback: ResultCallback) {
        if (!checkReady(callback)) return
        try {
            val response = uteBleClient.uteBleConnection.setContinuousHeartRate(enable)
            if (response != null && response.isSuccess) {
                callback.onSuccess()
            } else {
                callback.onError(TicDeviceError(
                    ErrorCode.COMMAND_FAILED,
                    "setContinuousHeartRate failed: code=${response?.errorCode}",
                ))
            }
        } catch (e: Exception) {
            TicLogger.e("setContinuousHeartRate error: ${e.message}", throwable = e)
            callback.onError(errorOf(e))
        }
    }

    // ---- Heart rate interval ----

    fun setHeartRateInterval(
        enable: Boolean,
        startHour: Int, startMinute: Int, endHour: Int, endMinute: Int,
        intervalMinutes: Int,
        callback: ResultCallback,
    ) {
        if (!checkReady(callback)) return
        try {
            // Only enable and interval go into the config. The start and end hour and minute
            // arguments are not applied to it.
            val config = HeartRateIntervalConfig().apply {
                setEnable(enable)
                setInterval(intervalMinutes)
            }
            val response = uteBleClient.uteBleConnection.setHeartRateInterval(config)
            if (response != null && response.isSuccess) {
                callback.onSuccess()
            } else {
                callback.onError(TicDeviceError(
                    ErrorCode.COMMAND_FAILED,
                    "setHeartRateInterval failed: code=${response?.errorCode}",
                ))
            }
        } catch (e: Exception) {
            TicLogger.e("setHeartRateInterval error: ${e.message}", throwable = e)
            callback.onError(errorOf(e))
        }
    }

    // ---- Highest remind ----

    fun setHighestRemind(enable: Boolean, threshold: Int, callback: ResultCallback) {
        if (!checkReady(callback)) return
        try {
            // Highest and lowest reminders build the same RemindConfig type. Only the command that
            // is called tells the two apart.
            val config = RemindConfig().apply {
                setEnable(enable)
                setWarningLimit(threshold)
            }
            val response = uteBleClient.uteBleConnection.setHighestRemind(config)
            if (response != null && response.isSuccess) {
                callback.onSuccess()
            } else {
                callback.onError(TicDeviceError(
                    ErrorCode.COMMAND_FAILED,
                    "setHighestRemind failed: code=${response?.errorCode}",
                ))
            }
        } catch (e: Exception) {
            TicLogger.e("setHighestRemind error: ${e.message}", throwable = e)
            callback.onError(errorOf(e))
        }
    }

    // ---- Lowest remind ----

    fun setLowestRemind(enable: Boolean, threshold: Int, callback: ResultCallback) {
        if (!checkReady(callback)) return
        try {
            val config = RemindConfig().apply {
                setEnable(enable)
                setWarningLimit(threshold)
            }
            val response = uteBleClient.uteBleConnection.setLowestRemind(config)
            if (response != null && response.isSuccess) {
                callback.onSuccess()
            } else {
                callback.onError(TicDeviceError(
                    ErrorCode.COMMAND_FAILED,
                    "setLowestRemind failed: code=${response?.errorCode}",
                ))
            }
        } catch (e: Exception) {
            TicLogger.e("setLowestRemind error: ${e.message}", throwable = e)
            callback.onError(errorOf(e))
        }
    }

    // ---- Continuous blood oxygen ----

    fun setContinuousBloodOxygen(enable: Boolean, callback: ResultCallback) {
        if (!checkReady(callback)) return
        try {
            val response = uteBleClient.uteBleConnection.setContinuousBloodOxygen(enable)
            if (response != null && response.isSuccess) {
                callback.onSuccess()
            } else {
                callback.onError(TicDeviceError(
                    ErrorCode.COMMAND_FAILED,
                    "setContinuousBloodOxygen failed: code=${response?.errorCode}",
                ))
            }
        } catch (e: Exception) {
            TicLogger.e("setContinuousBloodOxygen error: ${e.message}", throwable = e)
            callback.onError(errorOf(e))
        }
    }

    // ---- Auto oxygen interval ----

    fun setAutoOxygenInterval(intervalMinutes: Int, callback: ResultCallback) {
        if (!checkReady(callback)) return
        try {
            val response = uteBleClient.uteBleConnection.setAutoOxygenInterval(intervalMinutes)
            if (response != null && response.isSuccess) {
                callback.onSuccess()
            } else {
                callback.onError(TicDeviceError(
                    ErrorCode.COMMAND_FAILED,
                    "setAutoOxygenInterval failed: code=${response?.errorCode}",
                ))
            }
        } catch (e: Exception) {
            TicLogger.e("setAutoOxygenInterval error: ${e.message}", throwable = e)
            callback.onError(errorOf(e))
        }
    }

    // ---- Blood oxygen lowest remind ----

    fun setBloodOxygenLowestRemind(enable: Boolean, threshold: Int, callback: ResultCallback) {
        if (!checkReady(callback)) return
        try {
            val remindData = BloodOxygenRemind().apply {
                setEnable(enable)
                setLimit(threshold)
            }
            val response = uteBleClient.uteBleConnection.setBloodOxygenLowestRemind(remindData)
            if (response != null && response.isSuccess) {
                callback.onSuccess()
            } else {
                callback.onError(TicDeviceError(
                    ErrorCode.COMMAND_FAILED,
                    "setBloodOxygenLowestRemind failed: code=${response?.errorCode}",
                ))
            }
        } catch (e: Exception) {
            TicLogger.e("setBloodOxygenLowestRemind error: ${e.message}", throwable = e)
            callback.onError(errorOf(e))
        }
    }

    // ---- Auto stress ----

    fun setAutoStress(enable: Boolean, intervalMinutes: Int?, callback: ResultCallback) {
        if (!checkReady(callback)) return
        try {
            // A null interval uses the plain boolean overload. Any non-null interval goes through
            // an AutoStressConfig.
            val response = if (intervalMinutes != null) {
                val config = AutoStressConfig().apply {
                    setEnable(enable)
                    // setInterval is looked up reflectively; a missing method is ignored
                    try {
                        // Int::class.java is the primitive int class, so only setInterval(int)
                        // matches here; setInterval(Integer) would not. When the lookup fails the
                        // config is sent with enable only.
                        this::class.java.getMethod("setInterval", Int::class.java)
                            .invoke(this, intervalMinutes)
                    } catch (e: Exception) {
                    }
                }
                uteBleClient.uteBleConnection.setAutoStress(config)
            } else {
                uteBleClient.uteBleConnection.setAutoStress(enable)
            }
            // The result is checked the same way as the other commands: null or non-success
            // becomes COMMAND_FAILED with the response code.
            if (response != null && response.isSuccess) callback.onSuccess()
            else callback.onError(TicDeviceError(
                ErrorCode.COMMAND_FAILED,
                "setAutoStress failed: code=${response?.errorCode}",
            ))
        } catch (e: Exception) {
            TicLogger.e("setAutoStress error: ${e.message}", throwable = e)
            callback.onError(errorOf(e))
        }
    }

    // ---- Sci sleep ----

    fun setSciSleep(enable: Boolean, callback: ResultCallback) {
        if (!checkReady(callback)) return
        try {
            val response = uteBleClient.uteBleConnection.setSciSleep(enable)
            if (response != null && response.isSuccess) callback.onSuccess()
            else callback.onError(TicDeviceError(
                ErrorCode.COMMAND_FAILED,
                "setSciSleep failed: code=${response?.errorCode}",
            ))
        } catch (e: Exception) {
            TicLogger.e("setSciSleep error: ${e.message}", throwable = e)
            callback.onError(errorOf(e))
        }
    }

    // ---- Motion goal ----

    fun setMotionGoal(motionType: Int, goal: Int, callback: ResultCallback) {
        if (!checkReady(callback)) return
        try {
            val config = MotionGoalConfig().apply {
                setMotionType(motionType)
                // Every goal is sent with goal type 1 and the value in goalStep, whatever
                // motionType is.
                setGoalType(1)
                setGoalStep(goal)
            }
            val response = uteBleClient.uteBleConnection.setMotionGoal(config)
            if (response != null && response.isSuccess) callback.onSuccess()
            else callback.onError(TicDeviceError(
                ErrorCode.COMMAND_FAILED,
                "setMotionGoal failed: code=${response?.errorCode}",
            ))
        } catch (e: Exception) {
            TicLogger.e("setMotionGoal error: ${e.message}", throwable = e)
            callback.onError(errorOf(e))
        }
    }

}
