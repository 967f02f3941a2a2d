package com.torsazo.ticdevice.adapter

import com.torsazo.ticdevice.callback.BoolResultCallback
import com.torsazo.ticdevice.callback.ResultCallback
import com.torsazo.ticdevice.callback.WatchNotification
import com.torsazo.ticdevice.model.ErrorCode
import com.torsazo.ticdevice.model.TicDeviceError
import com.torsazo.ticdevice.util.TicLogger
import com.yc.nadalsdk.bean.ActivityRemind
import com.yc.nadalsdk.bean.ContactsInfo
import com.yc.nadalsdk.bean.DeviceOperatorConfig
import com.yc.nadalsdk.bean.MessageInfo
import com.yc.nadalsdk.bean.NotificationConfig
import com.yc.nadalsdk.bean.PaceZoneConfig
import com.yc.nadalsdk.bean.Response
import com.yc.nadalsdk.bean.UserPhysicalInfo
import com.yc.nadalsdk.ble.open.DeviceModeJX
import com.yc.nadalsdk.ble.open.UteBleClient

import org.json.JSONArray

/**
 * Wraps UteBleClient commands for the watch. Each command method builds the SDK request, waits for
 * the returned Response and turns it into onSuccess or onError on the given callback.
 */
class TicWatchAdapter {

    /**
     * Must be assigned before any command runs. Reading it unassigned throws, and inside the try
     * blocks that exception goes to errorOf like any other failure.
     */
    private lateinit var uteBleClient: UteBleClient

    fun setDeviceOperator(operatorType: Int, callback: ResultCallback) {
        // When checkReady returns false, the method stops here and the SDK is never called.
        if (!checkReady(callback)) return
        try {
            val config = DeviceOperatorConfig()
            config.operatorType = operatorType
            // 如果SDK版本要求version字段，设为1
            try { config.javaClass.getField("version").set(config, 1) } catch (_: Exception) {}
            // Unix time in seconds, truncated to Int. For example, 1,700,000,000,123 ms becomes
            // 1,700,000,000.
            config.startTime = (System.currentTimeMillis() / 1000).toInt()
            val response: Response? = uteBleClient.uteBleConnection.setDeviceOperator(config)
            // A null Response counts as failure just like isSuccess false. The error text then
            // reads "code=null".
            if (response?.isSuccess == true) {
                callback.onSuccess()
            } else {
                callback.onError(TicDeviceError(ErrorCode.COMMAND_FAILED, "setDeviceOperator failed: code=${response?.errorCode}"))
            }
        } catch (e: Exception) {
            TicLogger.e("setDeviceOperator error: ${e.message}", throwable = e)
            callback.onError(errorOf(e))
        }
    }

    /**
     * Each pace value is passed to the SDK exactly as given. The names map in order: lactatePace
     * to LacticAcid, anaerobicPace to AnaerobicEndurance, vo2MaxPace to HighIntensity and maxPace
     * to UpperHighIntensity.
     */
    fun setPaceZoneConfig(easyRunPace: Int, marathonPace: Int, lactatePace: Int, anaerobicPace: Int, vo2MaxPace: Int, maxPace: Int, callback: ResultCallback) {
        if (!checkReady(callback)) return
        try {
            val config = PaceZoneConfig()
            config.setEasyRunPace(easyRunPace)
            config.setMarathonPace(marathonPace)
            config.setLacticAcidPace(lactatePace)
            config.setAnaerobicEndurancePace(anaerobicPace)
            config.setHighIntensityPace(vo2MaxPace)
            config.setUpperHighIntensityPace(maxPace)
            val response: Response? = uteBleClient.uteBleConnection.setPaceZoneConfig(config)
            if (response?.isSuccess == true) callback.onSuccess()
            else callback.onError(TicDeviceError(ErrorCode.COMMAND_FAILED, "setPaceZoneConfig failed: code=${response?.errorCode}"))
        } catch (e: Exception) {
            TicLogger.e("setPaceZoneConfig error: ${e.message}", throwable = e)
            callback.onError(errorOf(e))
        }
    }

    // ==================== 用户信息设置 ====================

    fun setUserPhysicalInfo(gender: Int, age: Int, height: Int, weight: Int, stepLength: Int, callback: ResultCallback) {
        if (!checkReady(callback)) return
        try {
            val info = UserPhysicalInfo()
            info.setGender(gender)
            info.setAge(age)
            info.setHeight(height)
            info.setWeight(weight)
            // The single stepLength argument is used for both walking and running step length.
            info.setWalkStepLength(stepLength)
            info.setRunStepLength(stepLength)
            // Stamped with the current Unix time in seconds on every call, not with a value from
            // the caller.
            info.setMaximalOxygenUptakeTime((System.currentTimeMillis() / 1000).toInt())
            val response: Response? = uteBleClient.uteBleConnection.setUserPhysicalInfo(info)
            if (response?.isSuccess == true) callback.onSuccess()
            else callback.onError(TicDeviceError(ErrorCode.COMMAND_FAILED, "setUserPhysicalInfo failed: code=${response?.errorCode}"))
        } catch (e: Exception) {
            TicLogger.e("setUserPhysicalInfo error: ${e.message}", throwable = e)
            callback.onError(errorOf(e))
        }
    }

    fun setWeightUnit(unit: Int, callback: ResultCallback) {
        if (!checkReady(callback)) return
        try {
            val response: Response? = uteBleClient.uteBleConnection.setWeightUnit(unit)
            if (response?.isSuccess == true) callback.onSuccess()
            else callback.onError(TicDeviceError(ErrorCode.COMMAND_FAILED, "setWeightUnit failed: code=${response?.errorCode}"))
        } catch (e: Exception) {
            TicLogger.e("setWeightUnit error: ${e.message}", throwable = e)
            callback.onError(errorOf(e))
        }
    }

    // ==================== 提醒设置 ====================

    /**
     * 静坐提醒
     */
    fun setActivityRemind(enable: Boolean, startHour: Int, startMinute: Int, endHour: Int, endMinute: Int, callback: ResultCallback) {
        if (!checkReady(callback)) return
        try {
            val remind = ActivityRemind()
            remind.setEnable(enable)
            remind.setFromTimeHour(startHour)
            remind.setFromTimeMinute(startMinute)
            remind.setToTimeHour(endHour)
            remind.setToTimeMinute(endMinute)
            // Interval and cycle period are fixed here. Callers control only the enable flag and
            // the start/end time window.
            remind.setRemindInterval(60)
            remind.setCyclePeriod(0x7F)
            val response: Response? = uteBleClient.uteBleConnection.setActivityRemind(remind)
            if (response?.isSuccess == true) callback.onSuccess()
            else callback.onError(TicDeviceError(ErrorCode.COMMAND_FAILED, "setActivityRemind failed: code=${response?.errorCode}"))
        } catch (e: Exception) {
            TicLogger.e("setActivityRemind error: ${e.message}", throwable = e)
            callback.onError(errorOf(e))
        }
    }

    // ==================== 消息通知 ====================

    fun sendMessage(notification: WatchNotification, callback: ResultCallback) {
        if (!checkReady(callback)) return
        try {
            val info = MessageInfo()
            // 适配手表SDK：设置消息内容
            try {
                // Setters are looked up by name through reflection, and null fields are sent as
                // empty strings. If one lookup fails, the setters after it in this block are
                // skipped, and the message is still sent with whatever was set.
                info.javaClass.getMethod("setTitle", String::class.java).invoke(info, notification.title ?: "")
                info.javaClass.getMethod("setContent", String::class.java).invoke(info, notification.content ?: "")
                info.javaClass.getMethod("setAppName", String::class.java).invoke(info, notification.appName ?: "")
                info.javaClass.getMethod("setPackageName", String::class.java).invoke(info, notification.packageName ?: "")
            } catch (_: Exception) {
                // 如果字段映射失败，静默忽略，不影响主流程
            }
            val response: Response? = uteBleClient.uteBleConnection.sendMessage(info)
            if (response?.isSuccess == true) callback.onSuccess()
            else callback.onError(TicDeviceError(ErrorCode.COMMAND_FAILED, "sendMessage failed: ${response?.errorCode}"))
        } catch (e: Exception) {
            // This catch reports the error without logging it.
            callback.onError(errorOf(e))
        }
    }

    // ==================== 事件提醒 ====================

    /**
     * 设置通知配置
     */
    fun setNotificationConfig(notificationEnable: Boolean, callRemindEnable: Boolean, callback: ResultCallback) {
        if (!checkReady(callback)) return
        try {
            val config = NotificationConfig()
            config.setNotificationEnable(notificationEnable)
            // 适配手表SDK：设置来电提醒
            try { config.javaClass.getMethod("setIncomingEnable", Boolean::class.java).invoke(config, callRemindEnable) } catch (_: Exception) {}
            val response: Response? = uteBleClient.uteBleConnection.setNotificationConfig(config)
            if (response?.isSuccess == true) callback.onSuccess()
            else callback.onError(TicDeviceError(ErrorCode.COMMAND_FAILED, "setNotificationConfig failed: code=${response?.errorCode}"))
        } catch (e: Exception) {
            TicLogger.e("setNotificationConfig error: ${e.message}", throwable = e)
            callback.onError(errorOf(e))
        }
    }

    fun setNotifyAppList(list: List<Map<String, Any>>, callback: ResultCallback) {
        callback.onError(notImpl("setNotifyAppList"))
    }

    fun setNotifyAppListModel(list: List<Map<String, Any>>, callback: ResultCallback) {
        callback.onError(notImpl("setNotifyAppListModel"))
    }

    fun setNotifyAppListAndNotifOpen(list: List<Map<String, Any>>, callback: ResultCallback) {
        callback.onError(notImpl("setNotifyAppListAndNotifOpen"))
    }

    fun setNotifyAppEnumOpen(listOpen: List<Int>, listClose: List<Int>, callback: ResultCallback) {
        callback.onError(notImpl("setNotifyAppEnumOpen"))
    }

    fun setSupportAppNotice(list: List<Map<String, Any>>, callback: ResultCallback) {
        callback.onError(notImpl("setSupportAppNotice"))
    }

    /**
     * 发送来电通知
     */
    fun notifyIncomingCall(name: String, phone: String, callback: ResultCallback) {
        if (!checkReady(callback)) return
        try {
            val response: Response? = uteBleClient.uteBleConnection.notifyIncomingCall(name, phone)
            if (response?.isSuccess == true) callback.onSuccess()
            else callback.onError(TicDeviceError(ErrorCode.COMMAND_FAILED, "notifyIncomingCall failed: code=${response?.errorCode}"))
        } catch (e: Exception) {
            TicLogger.e("notifyIncomingCall error: ${e.message}", throwable = e)
            callback.onError(errorOf(e))
        }
    }

    fun notifyOutgoingCall(name: String, phone: String, callback: ResultCallback) {
        if (!checkReady(callback)) return
        try {
            val response: Response? = uteBleClient.uteBleConnection.notifyIncomingCall(name, phone)
            if (response?.isSuccess == true) callback.onSuccess()
            else callback.onError(TicDeviceError(ErrorCode.COMMAND_FAILED, "notifyOutgoingCall failed: code=${response?.errorCode}"))
        } catch (e: Exception) {
            TicLogger.e("notifyOutgoingCall error: ${e.message}", throwable = e)
            callback.onError(errorOf(e))
        }
    }

    /**
     * 发送来电挂断通知
     * 参考: UteBleConnection.notifyHangup()
     */
    fun notifyHangup(callback: ResultCallback) {
        if (!checkReady(callback)) return
        try {
            val response: Response? = uteBleClient.uteBleConnection.notifyHangup()
            if (response?.isSuccess == true) callback.onSuccess()
            else callback.onError(TicDeviceError(ErrorCode.COMMAND_FAILED, "notifyHangup failed: code=${response?.errorCode}"))
        } catch (e: Exception) {
            TicLogger.e("notifyHangup error: ${e.message}", throwable = e)
            callback.onError(errorOf(e))
        }
    }

    /**
     * 发送来电接听通知
     * 参考: UteBleConnection.notifyAnswerCall()
     */
    fun notifyAnswerCall(callback: ResultCallback) {
        if (!checkReady(callback)) return
        try {
            val response: Response? = uteBleClient.uteBleConnection.notifyAnswerCall()
            if (response?.isSuccess == true) callback.onSuccess()
            else callback.onError(TicDeviceError(ErrorCode.COMMAND_FAILED, "notifyAnswerCall failed: code=${response?.errorCode}"))
        } catch (e: Exception) {
            TicLogger.e("notifyAnswerCall error: ${e.message}", throwable = e)
            callback.onError(errorOf(e))
        }
    }

    /**
     * 发送来电未接通知
     */
    fun notifyMissedCall(name: String, phone: String, callback: ResultCallback) {
        if (!checkReady(callback)) return
        try {
            val response: Response? = uteBleClient.uteBleConnection.notifyMissedCall(name, phone)
            if (response?.isSuccess == true) callback.onSuccess()
            else callback.onError(TicDeviceError(ErrorCode.COMMAND_FAILED, "notifyMissedCall failed: code=${response?.errorCode}"))
        } catch (e: Exception) {
            TicLogger.e("notifyMissedCall error: ${e.message}", throwable = e)
            callback.onError(errorOf(e))
        }
    }

    /**
     * 是否允许来电通知
     * 参考: UteBleConnection.setCallRemindEnable(boolean)
     */
    fun setCallRemindEnable(enable: Boolean, callback: ResultCallback) {
        if (!checkReady(callback)) return
        try {
            val response: Response? = uteBleClient.uteBleConnection.setCallRemindEnable(enable)
            if (response?.isSuccess == true) callback.onSuccess()
            else callback.onError(TicDeviceError(ErrorCode.COMMAND_FAILED, "setCallRemindEnable failed: code=${response?.errorCode}"))
        } catch (e: Exception) {
            TicLogger.e("setCallRemindEnable error: ${e.message}", throwable = e)
            callback.onError(errorOf(e))
        }
    }

    /**
     * 同步联系人
     * 参考: UteBleConnection.syncContactsInfoToDevice(List<ContactsInfo>, ContactsSyncListener)
     */
    fun syncContactsInfoToDevice(contactsJson: String, callback: ResultCallback) {
        if (!checkReady(callback)) return
        try {
            // 解析 JSON 为 ContactsInfo 列表
            val jsonArray = JSONArray(contactsJson)
            val list = mutableListOf<ContactsInfo>()
            for (i in 0 until jsonArray.length()) {
                // Array entries that are not JSON objects are skipped silently.
                val obj = jsonArray.optJSONObject(i)
                if (obj != null) {
                    val info = ContactsInfo()
                    // A missing "name" or "phone" key becomes an empty string rather than an
                    // error.
                    info.setName(obj.optString("name", ""))
                    info.setPhone(obj.optString("phone", ""))
                    // Every contact gets the same pinyin value "~". Nothing is derived from the
                    // name.
                    info.setPinYin("~")
                    list.add(info)
                }
            }
            // The caller's callback is driven only by the returned Response, not by this listener.
            val syncListener = TicWatchAdapterSyncContactsInfoListener()
            val response: Response? = uteBleClient.uteBleConnection.syncContactsInfoToDevice(list, syncListener)
            if (response?.isSuccess == true) callback.onSuccess()
            else callback.onError(TicDeviceError(ErrorCode.COMMAND_FAILED, "syncContacts failed: ${response?.errorCode}"))
        } catch (e: Exception) {
            callback.onError(errorOf(e))
        }
    }

    /**
     * Unlike the other methods, this one does no readiness check and does not use uteBleClient.
     */
    fun isSupportContacts(callback: BoolResultCallback) {
        try {
            val support = DeviceModeJX.isHasFunction_3(16)
            // The boolean is passed through as returned. Any exception goes to onError instead.
            callback.onResult(support)
        } catch (e: Exception) {
            callback.onError(errorOf(e))
        }
    }

}
