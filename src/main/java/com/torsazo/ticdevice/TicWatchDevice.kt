/*
 * Declares the contract for one watch: read-only identity and link properties, then commands
 * grouped by how they report back. Most setters take a ResultCallback, the isSupport checks take a
 * BoolResultCallback, and the health queries take a typed HealthDataCallback for a start and end
 * time. A set of commands returns Unit and takes no callback, including battery, storage, file,
 * recording, OTA, time sync, Wi-Fi and server bind calls. The TicWatchEventListener declares hooks
 * with matching names for those outcomes. The interface holds no state, so any required order
 * between calls belongs to the implementations.
 */
package com.torsazo.ticdevice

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
import com.torsazo.ticdevice.callback.ResultCallback
import com.torsazo.ticdevice.callback.SedentaryConfig
import com.torsazo.ticdevice.callback.SleepData
import com.torsazo.ticdevice.callback.SportData
import com.torsazo.ticdevice.callback.StepsData
import com.torsazo.ticdevice.callback.WatchFaceParamsCallback
import com.torsazo.ticdevice.callback.WatchNotification
import com.torsazo.ticdevice.model.DeviceType
import com.torsazo.ticdevice.model.RecordState
import java.io.IOException

interface TicWatchDevice {
    val deviceId: String
    val macAddress: String
    val deviceType: DeviceType
    val deviceName: String
    val isConnected: Boolean
    val rssi: Int
    val serialNumber: String
    val firmwareVersion: String
    val hardwareVersion: String
    /**
     * This returns an Int directly, while queryBattery below returns nothing and the listener's
     * onBatteryUpdated carries a fuller BatteryInfo.
     */
    fun getBatteryLevel(): Int

    fun setPairingDeferred(deferred: Boolean)
    fun ensurePhoneStateListener(callback: ResultCallback)
    fun resetFactory(type: Int, callback: ResultCallback)
    fun setDeviceOperator(operatorType: Int, callback: ResultCallback)
    /**
     * These requests take no callback; the listener declares onBatteryUpdated,
     * onStorageInfoReceived and onFileListReceived with the matching payload types.
     */
    fun queryBattery()
    fun queryStorage()
    fun getFileList()
    /**
     * The String fileId here is the same kind of value the listener passes back in
     * onFileDownloadProgress, onFileDownloadCompleted and onFileDeleteCompleted.
     */
    fun downloadFile(fileId: String)
    fun downloadFileViaWiFi(fileId: String)
    fun deleteFile(fileId: String)
    fun setSciSleep(enable: Boolean, callback: ResultCallback)
    fun setDisconnectRemind(enable: Boolean, callback: ResultCallback)
    fun cancelDownload()
    /**
     * The window is given as four separate hour and minute Ints; setHeartRateInterval uses the
     * same shape plus an interval.
     */
    fun setActivityRemind(enable: Boolean, startHour: Int, startMinute: Int, endHour: Int, endMinute: Int, callback: ResultCallback)
    /**
     * These recording controls return nothing, getRecordState reads a RecordState synchronously,
     * and the listener's onRecordStateChanged carries a RecordInfo.
     */
    fun startRecord()
    fun pauseRecord()
    fun resumeRecord()
    fun stopRecord()
    fun getRecordState(): RecordState
    fun setAutoStress(enable: Boolean, intervalMinutes: Int?, callback: ResultCallback)
    /**
     * Alarms can be sent either as a JSON string here or as typed Alarm objects through setAlarms.
     */
    fun setAlarmList(alarmsJson: String, callback: ResultCallback)
    fun setWeightUnit(unit: Int, callback: ResultCallback)
    fun setFindWearCmd(cmd: Int, callback: ResultCallback)
    fun setTimeDisplay(dateFormat: Int, timeFormat: Int, callback: ResultCallback)
    fun setTimeClock(timeMillis: Long, timeZone: Int, minuteOffset: Int, callback: ResultCallback)
    fun setDevicePassword(enable: Boolean, password: String, callback: ResultCallback)
    fun setDeviceActivationStateDisplay(activeState: Int, callback: ResultCallback)
    /**
     * OTA takes a firmware file path and reports nothing directly; the listener's
     * onOtaStateChanged, onOtaProgress and onOtaCompleted carry its state, progress and result.
     */
    fun startOta(firmwarePath: String)
    fun cancelOta()
    fun syncTime()
    fun notifyIncomingCall(name: String, phone: String, callback: ResultCallback)
    fun notifyAnswerCall(callback: ResultCallback)
    fun notifyHangup(callback: ResultCallback)
    fun notifyMissedCall(name: String, phone: String, callback: ResultCallback)
    fun notifyOutgoingCall(name: String, phone: String, callback: ResultCallback)
    fun setSmsReplyEnable(enable: Boolean, callback: ResultCallback)
    fun syncSmsReplyContent(replyList: List<String>, callback: ResultCallback)
    fun setDoNotDisturb(config: DNDConfig, callback: ResultCallback)
    fun setSedentaryReminder(config: SedentaryConfig, callback: ResultCallback)
    fun setFindPhoneListener(listener: FindPhoneListener)
    /**
     * This is the only member declared to throw IOException, so Java callers must handle it as a
     * checked exception. Defaults are fixed here and overriding implementations cannot change
     * them. For example, autoSyncFile(5) runs with scene 0, finishAfterStop false and streamOnly
     * false. The sessionId reappears in the listener's onAutoSyncStreamData, onAutoSyncProgress
     * and onAutoSyncCompleted.
     */
    @Throws(IOException::class)
    fun autoSyncFile(sessionId: Int, scene: Int = 0, finishAfterStop: Boolean = false, streamOnly: Boolean = false)
    fun stopAutoSync()
    /**
     * Uploads report twice: repeatedly through the Float progress lambda and once through the
     * ResultCallback.
     */
    fun uploadCustomDial(dialData: ByteArray, progressCallback: (Float) -> Unit, callback: ResultCallback)
    fun uploadImageWatchFace(filePath: String, imageName: String, progressCallback: (Float) -> Unit, callback: ResultCallback)
    fun uploadWatchFace(filePath: String, progressCallback: (Float) -> Unit, callback: ResultCallback)
    fun downloadImageWatchFace(filePath: String, callback: ResultCallback)
    fun getDialList(callback: DialListCallback)
    fun applyDial(dialId: String, callback: ResultCallback)
    fun deleteDial(dialId: String, callback: ResultCallback)
    /**
     * Each health query takes a startTime/endTime pair of Longs and returns a typed list through
     * HealthDataCallback.
     */
    fun getStepsData(startTime: Long, endTime: Long, callback: HealthDataCallback<List<StepsData>>)
    fun getSleepData(startTime: Long, endTime: Long, callback: HealthDataCallback<List<SleepData>>)
    fun getHeartRateData(startTime: Long, endTime: Long, callback: HealthDataCallback<List<HeartRateData>>)
    fun getSportData(startTime: Long, endTime: Long, callback: HealthDataCallback<List<SportData>>)
    /**
     * Because callback comes after the defaulted days parameter, a Kotlin call that keeps the
     * 7-day default must pass callback by name, as in syncAllHealthData(callback = cb).
     */
    fun syncAllHealthData(days: Int = 7, callback: HealthDataCallback<HealthSyncResult>)
    /**
     * Bind and unbind take no callback; their results arrive through the listener's
     * onBindWithServerCompleted and onUnbindWithServerCompleted.
     */
    fun unbindDeviceWithServer(sn: String, clearHistory: Boolean)
    fun bindDeviceWithServer(sn: String, name: String, deviceMac: String)
    fun submitDeviceUseInfo(sn: String, appVersion: String, deviceType: String, callback: ResultCallback)
    fun syncSosCallInfo(name: String, phone: String, enable: Boolean, callback: ResultCallback)
    fun syncContactsInfoToDevice(contactsJson: String, callback: ResultCallback)
    /**
     * Capability probes answer through BoolResultCallback, not ResultCallback.
     */
    fun isSupportContacts(callback: BoolResultCallback)
    fun isSupportAlarmClock(callback: BoolResultCallback)
    fun isSupportOneClickMeasurement(callback: BoolResultCallback)
    fun oneClickMeasurement(callback: ResultCallback)
    fun setLanguage(language: Int, unit: Int, callback: ResultCallback)
    fun setHonorAccount(account: String, callback: ResultCallback)
    fun pushNotification(notification: WatchNotification, callback: ResultCallback)
    /**
     * The Wi-Fi password is passed as a plain String, and the outcome matches the listener's
     * onWifiConfigCompleted hook.
     */
    fun configWifi(ssid: String, password: String)
    fun handleEphemerisUploadRequest(callback: ResultCallback)
    fun handleEphemerisExpired(callback: ResultCallback)
    fun isSupportEphemeris(callback: BoolResultCallback)
    fun openDeviceBt3(enable: Boolean, callback: ResultCallback)
    fun requestDevicePairBt3(callback: ResultCallback)
    /**
     * State is read through Bt3StateCallback on request, while the listener's onBt3StateChanged
     * carries pairedState and connectState as Ints.
     */
    fun queryDeviceBt3State(callback: Bt3StateCallback)
    fun disconnectBt3OneClick(deviceAddress: String, callback: ResultCallback)
    fun connectBt3OneClick(deviceAddress: String, deviceName: String, callback: ResultCallback)
    fun setAlarms(alarms: List<Alarm>, callback: ResultCallback)
    fun setWorldClock(jsonString: String, callback: ResultCallback)
    fun setNotificationConfig(notificationEnable: Boolean, callRemindEnable: Boolean, callback: ResultCallback)
    fun setScreenAutoLight(enable: Boolean, callback: ResultCallback)
    fun setScreenOnDuration(durationSeconds: Int, callback: ResultCallback)
    fun setHeartRateInterval(enable: Boolean, startHour: Int, startMinute: Int, endHour: Int, endMinute: Int, intervalMinutes: Int, callback: ResultCallback)
    fun setBloodOxygenLowestRemind(enable: Boolean, threshold: Int, callback: ResultCallback)
    fun setLowestRemind(enable: Boolean, threshold: Int, callback: ResultCallback)
    fun setHighestRemind(enable: Boolean, threshold: Int, callback: ResultCallback)
    fun setUserPhysicalInfo(gender: Int, age: Int, height: Int, weight: Int, stepLength: Int, callback: ResultCallback)
    fun getWatchFaceParams(callback: WatchFaceParamsCallback)
    fun getDialParams(callback: DialParamsCallback)
    fun setCallRemindEnable(enable: Boolean, callback: ResultCallback)
    fun setScreenInfoConfig(brightness: Int, callback: ResultCallback)
    fun setMotionGoal(motionType: Int, goal: Int, callback: ResultCallback)
    fun setContinuousHeartRate(enable: Boolean, callback: ResultCallback)
    fun setContinuousBloodOxygen(enable: Boolean, callback: ResultCallback)
    fun setAutoOxygenInterval(intervalMinutes: Int, callback: ResultCallback)
    /**
     * These notification-list setters all take untyped List<Map<String, Any>>, so the compiler
     * does not check keys or value types.
     */
    fun setNotifyAppList(list: List<Map<String, Any>>, callback: ResultCallback)
    fun setNotifyAppListModel(list: List<Map<String, Any>>, callback: ResultCallback)
    fun setNotifyAppListAndNotifOpen(list: List<Map<String, Any>>, callback: ResultCallback)
    fun setPaceZoneConfig(easyRunPace: Int, marathonPace: Int, lactatePace: Int, anaerobicPace: Int, vo2MaxPace: Int, maxPace: Int, callback: ResultCallback)
    fun setSupportAppNotice(list: List<Map<String, Any>>, callback: ResultCallback)
    fun setNotifyAppEnumOpen(listOpen: List<Int>, listClose: List<Int>, callback: ResultCallback)
    /**
     * Each sound and vibration switch is an Int, not a Boolean.
     */
    fun setSoundVibrationConfig(mediaAudioEnable: Int, callAudioEnable: Int, mediaVibrationEnable: Int, callVibrationEnable: Int, callback: ResultCallback)
}
