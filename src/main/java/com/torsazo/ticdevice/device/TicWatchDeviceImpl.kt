/*
 * Implements the TicWatchDevice interface for a watch, mostly by forwarding each call to the
 * TicWatchAdapter given to the constructor. Calls follow three patterns. Pass-through methods hand
 * the caller's callback straight to the adapter. Fire-and-forget methods (recording, OTA) create
 * their own callback and send any error to adapter.reportError with this device. Local methods
 * answer NOT_IMPLEMENTED or FEATURE_NOT_SUPPORTED without reaching the device. Health queries
 * convert millisecond bounds to whole seconds before delegating, and syncAllHealthData runs the
 * heart-rate and sleep queries and merges their two answers into one result.
 */
package com.torsazo.ticdevice.device

import android.content.Context
import com.torsazo.ticdevice.TicWatchDevice
import com.torsazo.ticdevice.adapter.TicWatchAdapter
import com.torsazo.ticdevice.callback.Alarm
import com.torsazo.ticdevice.callback.BoolResultCallback
import com.torsazo.ticdevice.callback.Bt3StateCallback
import com.torsazo.ticdevice.callback.DNDConfig
import com.torsazo.ticdevice.callback.DialListCallback
import com.torsazo.ticdevice.callback.DialParamsCallback
import com.torsazo.ticdevice.callback.FindPhoneListener
import com.torsazo.ticdevice.callback.HealthDataCallback
import com.torsazo.ticdevice.callback.HealthSyncResult
import com.torsazo.ticdevice.callback.HeartRateData
import com.torsazo.ticdevice.callback.OtaCallback
import com.torsazo.ticdevice.callback.RecordCallback
import com.torsazo.ticdevice.callback.ResultCallback
import com.torsazo.ticdevice.callback.SedentaryConfig
import com.torsazo.ticdevice.callback.SleepData
import com.torsazo.ticdevice.callback.SportData
import com.torsazo.ticdevice.callback.StepsData
import com.torsazo.ticdevice.callback.WatchFaceParamsCallback
import com.torsazo.ticdevice.callback.WatchNotification
import com.torsazo.ticdevice.model.DeviceType
import com.torsazo.ticdevice.model.ErrorCode
import com.torsazo.ticdevice.model.RecordState
import com.torsazo.ticdevice.model.TicDeviceError
import java.io.IOException

/**
 * TicWatchDevice implementation for TicWatch
 * Implements TicWatchDevice methods by delegating to TicWatchAdapter
 */
class TicWatchDeviceImpl(
    private val context: Context,
    private val adapter: TicWatchAdapter,
    deviceId: String,
    deviceName: String,
    macAddress: String
) : TicWatchDevice {
    /**
     * Holds the last listener given to setFindPhoneListener and is null until that method is first
     * called.
     */
    private var findPhoneListener: FindPhoneListener? = null

    /**
     * The three identity values below are copied from the constructor and never change, so one
     * instance always describes one physical watch.
     */
    override val deviceId: String = deviceId
    override val deviceName: String = deviceName
    /**
     * Fixed to WATCH for every instance, whatever the constructor arguments are.
     */
    override val deviceType: DeviceType = DeviceType.WATCH
    override val macAddress: String = macAddress
    /**
     * The version strings, serial number, rssi and connection flag start empty, zero or false, and
     * no code in this class assigns them later.
     */
    override var firmwareVersion: String = ""
    override var hardwareVersion: String = ""
    /**
     * Internal, so other code in the same module can write the level; getBatteryLevel only returns
     * it. It stays 0 until something sets it, and queryBattery does not change it here.
     */
    internal var batteryLevel: Int = 0

    override fun getBatteryLevel(): Int = batteryLevel
    /**
     * Starts false and is never changed by this class, so it does not reflect link state unless
     * other code sets it.
     */
    override var isConnected: Boolean = false
    override var serialNumber: String = ""
    override var rssi: Int = 0

    // ======================== Audio Recording ========================

    override fun startRecord() {
        // The success callback does nothing, so the caller learns nothing from a successful start.
        // Failures go to adapter.reportError along with this device so they reach the adapter's
        // error reporting. stopRecord, pauseRecord and resumeRecord follow the same pattern.
        adapter.startRecord(callback = object : RecordCallback {
            override fun onSuccess(recordId: String?) {}
            override fun onError(error: TicDeviceError) {
                adapter.reportError(this@TicWatchDeviceImpl, error)
            }
        })
    }

    override fun stopRecord() {
        adapter.stopRecord(object : RecordCallback {
            override fun onSuccess(recordId: String?) {}
            override fun onError(error: TicDeviceError) {
                adapter.reportError(this@TicWatchDeviceImpl, error)
            }
        })
    }

    override fun pauseRecord() {
        adapter.pauseRecord(object : RecordCallback {
            override fun onSuccess(recordId: String?) {}
            override fun onError(error: TicDeviceError) {
                adapter.reportError(this@TicWatchDeviceImpl, error)
            }
        })
    }

    override fun resumeRecord() {
        adapter.resumeRecord(callback = object : RecordCallback {
            override fun onSuccess(recordId: String?) {}
            override fun onError(error: TicDeviceError) {
                adapter.reportError(this@TicWatchDeviceImpl, error)
            }
        })
    }

    /**
     * Unlike the record commands, this returns the adapter's state synchronously and builds no
     * callback.
     */
    override fun getRecordState(): RecordState {
        return adapter.getRecordState()
    }

    // ======================== Storage ========================

    override fun getFileList() {
        // Returns nothing to its caller; this method only triggers the adapter request.
        adapter.getFileList()
    }

    override fun downloadFile(fileId: String) {
        // The adapter takes a numeric id, so the string is parsed first. Strings that Kotlin
        // cannot parse, such as "", "abc", " 12" or values beyond the Int range, take the error
        // branch instead of reaching the adapter.
        val id = fileId.toIntOrNull()
        if (id != null) {
            // The file name uses the original string, not the parsed number. For example, "007" is
            // sent to the adapter as id 7 but saved as "<cacheDir>/ticdevice_downloads/007.ogg",
            // and "+5" is sent as 5 and saved as "+5.ogg".
            val outputPath = context.cacheDir.toString() + "/ticdevice_downloads/$fileId.ogg"
            adapter.downloadFile(id, outputPath)
        } else {
            // A bad id is reported as INVALID_PARAMETER through the adapter, not thrown, so the
            // call always returns normally.
            adapter.reportError(
                this,
                TicDeviceError(ErrorCode.INVALID_PARAMETER, "Invalid fileId: $fileId")
            )
        }
    }

    /**
     * The fileId argument is ignored, and the error is reported without contacting the device.
     */
    override fun downloadFileViaWiFi(fileId: String) {
        // Not supported on Watch
        adapter.reportError(
            this,
            TicDeviceError(ErrorCode.FEATURE_NOT_SUPPORTED, "WiFi transfer not supported on Watch")
        )
    }

    override fun cancelDownload() {
        adapter.cancelDownload()
    }

    override fun deleteFile(fileId: String) {
        // Parses the id with the same rule as downloadFile: a non-numeric id is reported as
        // INVALID_PARAMETER, and adapter.deleteFile is never called.
        val id = fileId.toIntOrNull()
        if (id != null) {
            adapter.deleteFile(id)
        } else {
            adapter.reportError(
                this,
                TicDeviceError(ErrorCode.INVALID_PARAMETER, "Invalid fileId: $fileId")
            )
        }
    }

    // ======================== Auto Sync ========================

    @Throws(IOException::class)
    override fun autoSyncFile(
        sessionId: Int,
        scene: Int,
        finishAfterStop: Boolean,
        streamOnly: Boolean
    ) {
        // The arguments pass through unchanged. Because this method does nothing else, any
        // IOException declared for it can only come from the adapter call.
        adapter.autoSyncFile(sessionId, scene, finishAfterStop, streamOnly)
    }

    override fun stopAutoSync() {
        adapter.stopAutoSync()
    }

    // ======================== Device Info ========================

    override fun queryBattery() {
        adapter.queryBattery()
    }

    override fun queryStorage() {
        adapter.queryStorage()
    }

    override fun syncTime() {
        adapter.syncTime()
    }

    // ======================== OTA ========================

    override fun startOta(firmwarePath: String) {
        // Progress and completion events are dropped here, so a caller of startOta only hears
        // about errors, and those come through adapter.reportError.
        adapter.startOta(firmwarePath, object : OtaCallback {
            override fun onProgress(progress: Float) {}
            override fun onCompleted() {}
            override fun onError(error: TicDeviceError) {
                adapter.reportError(this@TicWatchDeviceImpl, error)
            }
        })
    }

    override fun cancelOta() {
        adapter.cancelOta()
    }

    // ======================== WiFi ========================

    override fun configWifi(ssid: String, password: String) {
        // Not supported on Watch
        adapter.reportError(
            this,
            TicDeviceError(ErrorCode.FEATURE_NOT_SUPPORTED, "WiFi config not supported on Watch")
        )
    }

    // ======================== Health ========================

    override fun getHeartRateData(
        startTime: Long,
        endTime: Long,
        callback: HealthDataCallback<List<HeartRateData>>
    ) {
        // Converts epoch milliseconds to whole seconds, truncating toward zero, before narrowing
        // to Int. For example, 1,700,000,000,999 ms becomes 1,700,000,000 s. Heart-rate data is
        // fetched through the adapter's fitness-history sync.
        adapter.syncFitnessHistoryData((startTime / 1000).toInt(), (endTime / 1000).toInt(), callback)
    }

    override fun getStepsData(
        startTime: Long,
        endTime: Long,
        callback: HealthDataCallback<List<StepsData>>
    ) {
        // Calls onError synchronously before returning, without contacting the adapter.
        callback.onError(TicDeviceError(ErrorCode.NOT_IMPLEMENTED, "Watch getStepsData not implemented"))
    }

    override fun getSleepData(
        startTime: Long,
        endTime: Long,
        callback: HealthDataCallback<List<SleepData>>
    ) {
        // Uses the same millisecond-to-second conversion as getHeartRateData, but routes the
        // request to the adapter's sleep-history sync.
        adapter.syncSleepHistoryData((startTime / 1000).toInt(), (endTime / 1000).toInt(), callback)
    }

    override fun getSportData(
        startTime: Long,
        endTime: Long,
        callback: HealthDataCallback<List<SportData>>
    ) {
        // Like getStepsData, this fails at once with NOT_IMPLEMENTED, so syncAllHealthData does
        // not request sport data.
        callback.onError(TicDeviceError(ErrorCode.NOT_IMPLEMENTED, "Watch getSportData not implemented"))
    }

    override fun syncAllHealthData(days: Int, callback: HealthDataCallback<HealthSyncResult>) {
        // The window ends at the current wall-clock time and reaches back the given number of
        // whole days.
        val endTime = System.currentTimeMillis()
        // days is widened to Long before multiplying, because the product overflows Int from 25
        // days on: 30 days gives 2,592,000,000 ms, which is more than 2,147,483,647. For example,
        // 7 days gives 604,800,000 ms. A value of 0 gives an empty window, and a negative value
        // puts the start after the end.
        val startTime = endTime - days.toLong() * 24 * 60 * 60 * 1000

        var heartRateResult: List<HeartRateData>? = null
        var sleepResult: List<SleepData>? = null
        // Each failed request adds one message, prefixed with its data kind, so this list ends up
        // holding 0, 1 or 2 entries.
        val errors = mutableListOf<String>()
        // Counts finished requests, whether they succeeded or failed. Only the call that raises it
        // to total (2) goes on to report.
        var completed = 0
        val total = 2
        // A private monitor that guards only the counter. The two sub-requests may complete on
        // different threads.
        val lock = Object()

        // Reports once both requests have finished; fails only if every request failed
        fun tryFinish() {
            // The early return inside the synchronized block leaves tryFinish entirely, so the
            // first completion exits here. Only the second completion builds the result and
            // invokes the caller's callback, which happens exactly once.
            synchronized(lock) {
                completed++
                if (completed < total) return
            }
            // A request that failed leaves its slot null, and that slot becomes an empty list
            // here. A partial success therefore still delivers both lists.
            val result = HealthSyncResult(
                heartRateResult ?: emptyList(),
                sleepResult ?: emptyList(),
                errors
            )
            // Reports an error only when both requests failed. For example, if only sleep fails
            // with "timeout", onData receives the heart-rate list, an empty sleep list and errors
            // ["sleep: timeout"]. If both fail, onError carries "heartRate: …; sleep: …" with code
            // UNKNOWN.
            if (errors.size == total) {
                callback.onError(TicDeviceError(ErrorCode.UNKNOWN, errors.joinToString("; ")))
            } else {
                callback.onData(result)
            }
        }

        // Both requests are started one after the other without waiting. Each callback stores its
        // outcome before calling tryFinish, so the merge sees every result that was stored before
        // the count was raised.
        getHeartRateData(startTime, endTime, object : HealthDataCallback<List<HeartRateData>> {
            override fun onData(data: List<HeartRateData>) { heartRateResult = data; tryFinish() }
            override fun onError(error: TicDeviceError) { errors.add("heartRate: ${error.message}"); tryFinish() }
        })
        // The sleep request uses the same start and end bounds as the heart-rate request, so both
        // lists cover the same window.
        getSleepData(startTime, endTime, object : HealthDataCallback<List<SleepData>> {
            override fun onData(data: List<SleepData>) { sleepResult = data; tryFinish() }
            override fun onError(error: TicDeviceError) { errors.add("sleep: ${error.message}"); tryFinish() }
        })
    }

    // ======================== Fitness Config ========================

    override fun isSupportOneClickMeasurement(callback: BoolResultCallback) {
        // The fitness configuration methods from here on forward their arguments and the caller's
        // callback unchanged. This class checks no ranges or thresholds, so the adapter alone
        // decides whether the values are valid.
        adapter.isSupportOneClickMeasurement(callback)
    }

    override fun oneClickMeasurement(callback: ResultCallback) {
        adapter.oneClickMeasurement(callback)
    }

    override fun setContinuousHeartRate(enable: Boolean, callback: ResultCallback) {
        adapter.setContinuousHeartRate(enable, callback)
    }

    override fun setHeartRateInterval(
        enable: Boolean,
        startHour: Int,
        startMinute: Int,
        endHour: Int,
        endMinute: Int,
        intervalMinutes: Int,
        callback: ResultCallback
    ) {
        // Passes the start and end times as separate hour and minute values, in the same order
        // they arrive.
        adapter.setHeartRateInterval(
            enable,
            startHour,
            startMinute,
            endHour,
            endMinute,
            intervalMinutes,
            callback
        )
    }

    override fun setHighestRemind(enable: Boolean, threshold: Int, callback: ResultCallback) {
        adapter.setHighestRemind(enable, threshold, callback)
    }

    override fun setLowestRemind(enable: Boolean, threshold: Int, callback: ResultCallback) {
        adapter.setLowestRemind(enable, threshold, callback)
    }

    override fun setContinuousBloodOxygen(enable: Boolean, callback: ResultCallback) {
        adapter.setContinuousBloodOxygen(enable, callback)
    }

    override fun setAutoOxygenInterval(intervalMinutes: Int, callback: ResultCallback) {
        adapter.setAutoOxygenInterval(intervalMinutes, callback)
    }

    override fun setBloodOxygenLowestRemind(
        enable: Boolean,
        threshold: Int,
        callback: ResultCallback
    ) {
        adapter.setBloodOxygenLowestRemind(enable, threshold, callback)
    }

    /**
     * intervalMinutes may be null and is passed through as null, so how a missing interval is
     * handled is left to the adapter.
     */
    override fun setAutoStress(enable: Boolean, intervalMinutes: Int?, callback: ResultCallback) {
        adapter.setAutoStress(enable, intervalMinutes, callback)
    }

    override fun setSciSleep(enable: Boolean, callback: ResultCallback) {
        adapter.setSciSleep(enable, callback)
    }

    override fun setMotionGoal(motionType: Int, goal: Int, callback: ResultCallback) {
        adapter.setMotionGoal(motionType, goal, callback)
    }

    override fun setDeviceOperator(operatorType: Int, callback: ResultCallback) {
        adapter.setDeviceOperator(operatorType, callback)
    }

    override fun setPaceZoneConfig(
        easyRunPace: Int,
        marathonPace: Int,
        lactatePace: Int,
        anaerobicPace: Int,
        vo2MaxPace: Int,
        maxPace: Int,
        callback: ResultCallback
    ) {
        // The six pace values keep their positional order, so swapping two arguments here would
        // silently change which zone each value configures.
        adapter.setPaceZoneConfig(easyRunPace, marathonPace, lactatePace, anaerobicPace, vo2MaxPace, maxPace, callback)
    }

    override fun setUserPhysicalInfo(
        gender: Int,
        age: Int,
        height: Int,
        weight: Int,
        stepLength: Int,
        callback: ResultCallback
    ) {
        adapter.setUserPhysicalInfo(gender, age, height, weight, stepLength, callback)
    }

    override fun setWeightUnit(unit: Int, callback: ResultCallback) {
        adapter.setWeightUnit(unit, callback)
    }

    override fun setActivityRemind(
        enable: Boolean,
        startHour: Int,
        startMinute: Int,
        endHour: Int,
        endMinute: Int,
        callback: ResultCallback
    ) {
        adapter.setActivityRemind(
            enable,
            startHour,
            startMinute,
            endHour,
            endMinute,
            callback
        )
    }

    // ======================== Notification ========================

    override fun pushNotification(notification: WatchNotification, callback: ResultCallback) {
        // Delegates to the adapter's sendMessage; the adapter has no method named
        // pushNotification.
        adapter.sendMessage(notification, callback)
    }

    override fun setNotificationConfig(
        notificationEnable: Boolean,
        callRemindEnable: Boolean,
        callback: ResultCallback
    ) {
        adapter.setNotificationConfig(notificationEnable, callRemindEnable, callback)
    }

    /**
     * The app-list maps are handed over as given, with no copying or validation of their keys, and
     * the same applies to the two variants that follow.
     */
    override fun setNotifyAppList(list: List<Map<String, Any>>, callback: ResultCallback) {
        adapter.setNotifyAppList(list, callback)
    }

    override fun setNotifyAppListModel(list: List<Map<String, Any>>, callback: ResultCallback) {
        adapter.setNotifyAppListModel(list, callback)
    }

    override fun setNotifyAppListAndNotifOpen(
        list: List<Map<String, Any>>,
        callback: ResultCallback
    ) {
        adapter.setNotifyAppListAndNotifOpen(list, callback)
    }

    override fun setNotifyAppEnumOpen(
        listOpen: List<Int>,
        listClose: List<Int>,
        callback: ResultCallback
    ) {
        adapter.setNotifyAppEnumOpen(listOpen, listClose, callback)
    }

    override fun setSupportAppNotice(list: List<Map<String, Any>>, callback: ResultCallback) {
        adapter.setSupportAppNotice(list, callback)
    }

    // ======================== Call Notification ========================

    override fun notifyIncomingCall(name: String, phone: String, callback: ResultCallback) {
        // The call-notification methods below are straight pass-throughs; name and phone go to the
        // adapter unchanged.
        adapter.notifyIncomingCall(name, phone, callback)
    }

    override fun notifyOutgoingCall(name: String, phone: String, callback: ResultCallback) {
        adapter.notifyOutgoingCall(name, phone, callback)
    }

    override fun notifyHangup(callback: ResultCallback) {
        adapter.notifyHangup(callback)
    }

    override fun notifyAnswerCall(callback: ResultCallback) {
        adapter.notifyAnswerCall(callback)
    }

    override fun notifyMissedCall(name: String, phone: String, callback: ResultCallback) {
        adapter.notifyMissedCall(name, phone, callback)
    }

    override fun setCallRemindEnable(enable: Boolean, callback: ResultCallback) {
        adapter.setCallRemindEnable(enable, callback)
    }

    /**
     * The contacts are passed as one JSON string that this class never parses, so the adapter
     * alone checks the format.
     */
    override fun syncContactsInfoToDevice(contactsJson: String, callback: ResultCallback) {
        adapter.syncContactsInfoToDevice(contactsJson, callback)
    }

    override fun isSupportContacts(callback: BoolResultCallback) {
        adapter.isSupportContacts(callback)
    }

    override fun syncSosCallInfo(name: String, phone: String, enable: Boolean, callback: ResultCallback) {
        adapter.syncSosCallInfo(name, phone, enable, callback)
    }

    override fun setSmsReplyEnable(enable: Boolean, callback: ResultCallback) {
        adapter.setSmsReplyEnable(enable, callback)
    }

    override fun syncSmsReplyContent(replyList: List<String>, callback: ResultCallback) {
        adapter.syncSmsReplyContent(replyList, callback)
    }

    // ======================== Dial ========================

    /**
     * Note: getDialParams, applyDial, deleteDial and uploadCustomDial are not implemented
     * and report NOT_IMPLEMENTED; getDialList returns an empty list.
     */
    override fun getDialParams(callback: DialParamsCallback) {
        callback.onError(TicDeviceError(ErrorCode.NOT_IMPLEMENTED, "Not implemented"))
    }

    override fun getDialList(callback: DialListCallback) {
        callback.onList(emptyList())
    }

    override fun applyDial(dialId: String, callback: ResultCallback) {
        callback.onError(TicDeviceError(ErrorCode.NOT_IMPLEMENTED, "Not implemented"))
    }

    override fun deleteDial(dialId: String, callback: ResultCallback) {
        callback.onError(TicDeviceError(ErrorCode.NOT_IMPLEMENTED, "Not implemented"))
    }

    override fun uploadCustomDial(
        dialData: ByteArray,
        progressCallback: (Float) -> Unit,
        callback: ResultCallback
    ) {
        callback.onError(TicDeviceError(ErrorCode.NOT_IMPLEMENTED, "Not implemented"))
    }

    override fun uploadWatchFace(
        filePath: String,
        progressCallback: (Float) -> Unit,
        callback: ResultCallback
    ) {
        // Unlike uploadCustomDial, which fails with NOT_IMPLEMENTED, watch-face upload from a file
        // path is delegated along with the caller's progress and result callbacks.
        adapter.uploadWatchFace(filePath, progressCallback, callback)
    }

    override fun uploadImageWatchFace(
        filePath: String,
        imageName: String,
        progressCallback: (Float) -> Unit,
        callback: ResultCallback
    ) {
        adapter.uploadImageWatchFace(filePath, imageName, progressCallback, callback)
    }

    override fun downloadImageWatchFace(filePath: String, callback: ResultCallback) {
        adapter.downloadImageWatchFace(filePath, callback)
    }

    // ======================== Find Phone ========================

    override fun setFindPhoneListener(listener: FindPhoneListener) {
        // Each call replaces the previous listener.
        findPhoneListener = listener
    }

    // ======================== Binding ========================

    override fun bindDeviceWithServer(sn: String, name: String, deviceMac: String) {
        // Passes this device along with the identifiers and has no result callback, so outcomes
        // can only surface through the adapter.
        adapter.bindDeviceWithServer(this, sn, name, deviceMac)
    }

    override fun unbindDeviceWithServer(sn: String, clearHistory: Boolean) {
        adapter.unbindDeviceWithServer(this, sn, clearHistory)
    }

    override fun submitDeviceUseInfo(sn: String, appVersion: String, deviceType: String, callback: ResultCallback) {
        // Unlike bind and unbind, this takes a caller callback and forwards it, and it does not
        // pass this device.
        adapter.submitDeviceUseInfo(sn, appVersion, deviceType, callback)
    }

    override fun getWatchFaceParams(callback: WatchFaceParamsCallback) {
        adapter.getWatchFaceParams(callback)
    }

    // ======================== Phone State / Ephemeris ========================

    override fun ensurePhoneStateListener(callback: ResultCallback) {
        // The phone-state and ephemeris methods below only forward the caller's callback; no state
        // is kept in this class.
        adapter.ensurePhoneStateListener(callback)
    }

    override fun isSupportEphemeris(callback: BoolResultCallback) {
        adapter.isSupportEphemeris(callback)
    }

    override fun handleEphemerisExpired(callback: ResultCallback) {
        adapter.handleEphemerisExpired(callback)
    }

    override fun handleEphemerisUploadRequest(callback: ResultCallback) {
        adapter.handleEphemerisUploadRequest(callback)
    }

    // ======================== System Configuration ========================

    override fun setAlarms(alarms: List<Alarm>, callback: ResultCallback) {
        // Takes typed Alarm objects, whereas setAlarmList below takes a JSON string; each goes to
        // a different adapter method.
        adapter.setAlarms(alarms, callback)
    }

    override fun setSedentaryReminder(config: SedentaryConfig, callback: ResultCallback) {
        adapter.setSedentaryReminder(config, callback)
    }

    override fun setDoNotDisturb(config: DNDConfig, callback: ResultCallback) {
        adapter.setDoNotDisturb(config, callback)
    }

    override fun setTimeDisplay(dateFormat: Int, timeFormat: Int, callback: ResultCallback) {
        adapter.setTimeDisplay(dateFormat, timeFormat, callback)
    }

    override fun setTimeClock(
        timeMillis: Long,
        timeZone: Int,
        minuteOffset: Int,
        callback: ResultCallback
    ) {
        // Time, zone and minute offset are forwarded as separate values with no conversion, unlike
        // the health methods, which convert milliseconds to seconds.
        adapter.setTimeClock(timeMillis, timeZone, minuteOffset, callback)
    }

    override fun setWorldClock(
        jsonString: String,
        callback: ResultCallback
    ) {
        adapter.setWorldClock(jsonString, callback)
    }

    override fun setHonorAccount(account: String, callback: ResultCallback) {
        adapter.setHonorAccount(account, callback)
    }

    override fun setScreenAutoLight(enable: Boolean, callback: ResultCallback) {
        adapter.setScreenAutoLight(enable, callback)
    }

    override fun setScreenOnDuration(durationSeconds: Int, callback: ResultCallback) {
        adapter.setScreenOnDuration(durationSeconds, callback)
    }

    override fun setScreenInfoConfig(brightness: Int, callback: ResultCallback) {
        adapter.setScreenInfoConfig(brightness, callback)
    }

    override fun setSoundVibrationConfig(
        mediaAudioEnable: Int,
        callAudioEnable: Int,
        mediaVibrationEnable: Int,
        callVibrationEnable: Int,
        callback: ResultCallback
    ) {
        adapter.setSoundVibrationConfig(mediaAudioEnable, callAudioEnable, mediaVibrationEnable, callVibrationEnable, callback)
    }

    override fun setLanguage(language: Int, unit: Int, callback: ResultCallback) {
        adapter.setLanguage(language, unit, callback)
    }

    override fun isSupportAlarmClock(callback: BoolResultCallback) {
        adapter.isSupportAlarmClock(callback)
    }

    override fun setAlarmList(
        alarmsJson: String,
        callback: ResultCallback
    ) {
        // Delegates to the adapter's setAlarmListJson, so the JSON string reaches the adapter
        // as-is.
        adapter.setAlarmListJson(alarmsJson, callback)
    }

    override fun setDevicePassword(enable: Boolean, password: String, callback: ResultCallback) {
        adapter.setDevicePassword(enable, password, callback)
    }

    override fun setDisconnectRemind(enable: Boolean, callback: ResultCallback) {
        adapter.setDisconnectRemind(enable, callback)
    }

    override fun resetFactory(type: Int, callback: ResultCallback) {
        // The type code is forwarded without any check, so its meaning is defined entirely by the
        // adapter.
        adapter.resetFactory(type, callback)
    }

    override fun setFindWearCmd(cmd: Int, callback: ResultCallback) {
        adapter.setFindWearCmd(cmd, callback)
    }

    override fun setDeviceActivationStateDisplay(activeState: Int, callback: ResultCallback) {
        adapter.setDeviceActivationStateDisplay(activeState, callback)
    }

    // ======================== BT3 One-Click Connect ========================

    override fun queryDeviceBt3State(callback: Bt3StateCallback) {
        // The BT3 methods forward their arguments and callbacks unchanged.
        adapter.queryDeviceBt3State(callback)
    }

    override fun openDeviceBt3(enable: Boolean, callback: ResultCallback) {
        adapter.openDeviceBt3(enable, callback)
    }

    override fun requestDevicePairBt3(callback: ResultCallback) {
        adapter.requestDevicePairBt3(callback)
    }

    override fun connectBt3OneClick(deviceAddress: String, deviceName: String, callback: ResultCallback) {
        adapter.connectBt3OneClick(deviceAddress, deviceName, callback)
    }

    override fun disconnectBt3OneClick(deviceAddress: String, callback: ResultCallback) {
        adapter.disconnectBt3OneClick(deviceAddress, callback)
    }

    override fun setPairingDeferred(deferred: Boolean) {
        // Takes no callback and returns as soon as the adapter call returns.
        adapter.setPairingDeferred(deferred)
    }
}
