package com.torsazo.ticdevice.adapter

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import com.torsazo.ticdevice.TicWatchEventListener
import com.torsazo.ticdevice.device.TicWatchDeviceImpl
import com.torsazo.ticdevice.util.TicLogger
import com.yc.nadalsdk.bean.DeviceBt3StateInfo
import com.yc.nadalsdk.bean.DeviceInfo
import com.yc.nadalsdk.ble.open.UteBleClient
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap

class TicWatchAdapter private constructor(private val context: Context) {

    private val connectedDevices = ConcurrentHashMap<String, TicWatchDeviceImpl>()

    private var isInitialized = false

    /**
     * Bound to the main looper, so every delayed Bluetooth step and listener callback runs on the
     * main thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    private lateinit var uteBleClient: UteBleClient
    private var eventListener: TicWatchEventListener? = null

    // ==================== 连接后：自动读取设备信息 → 自动同步时间 ====================

    /**
     * 连接后自动读取设备信息
     *
     * 通过 UteBleClient.getDeviceInfo() 一次性获取 SN、固件版本、型号等信息，
     * 读取成功后更新 TicWatchDeviceImpl 并回调 onDeviceInfoReady。
     */
    private fun autoReadDeviceInfoAfterConnect() {
        if (!isInitialized) return
        // Uses whichever entry the map yields first. With several devices stored, that choice is
        // arbitrary.
        val device = connectedDevices.values.firstOrNull() ?: return

        try {
            val infoRequest = com.yc.nadalsdk.bean.DeviceInfoRequest().apply {
                address = true
                deviceBtModel = true
                deviceVersionType = true
            }
            val result = uteBleClient.getUteBleConnection().getDeviceInfo(infoRequest)
            // Counts as success only when the result, its success flag and its data are all
            // present.
            if (result != null && result.isSuccess && result.data != null) {
                val info = result.data as DeviceInfo
                val sn = info.serialNumber ?: ""
                val fw = info.deviceVersion ?: ""
                val mac = info.address ?: ""

                // 更新设备对象
                if (sn.isNotEmpty()) device.serialNumber = sn
                // An empty value leaves the previously stored firmware version unchanged.
                if (fw.isNotEmpty()) device.firmwareVersion = fw
                TicLogger.d("⌚ autoReadDeviceInfo: sn=$sn, fw=$fw, mac=$mac")

                // 回调通知应用层
                handler.post {
                    eventListener?.onDeviceInfoReady(device)
                }
            } else {
                TicLogger.e("⌚ autoReadDeviceInfo: failed code=${result?.errorCode}")
            }
        } catch (e: Exception) {
            TicLogger.e("⌚ autoReadDeviceInfo error: ${e.message}")
        }
    }

    /**
     * 连接后自动同步时间（以手机当前时间为准）
     */
    private fun autoSyncTimeAfterConnect() {
        if (!isInitialized) return
        val device = connectedDevices.values.firstOrNull() ?: return

        try {
            val timeZone = TimeZone.getDefault()
            val now = System.currentTimeMillis()
            // getOffset includes daylight saving at this instant and Kotlin division truncates
            // toward zero, so hour and minute share a sign: +5:30 gives 330 → 5 and 30, and -3:30
            // gives -210 → -3 and -30.
            val offsetMinutes = timeZone.getOffset(now) / 60000
            val utcHour = offsetMinutes / 60
            val utcMinute = offsetMinutes % 60

            val timeClock = com.yc.nadalsdk.bean.TimeClock().apply {
                // Sends whole seconds since the epoch; the millisecond part is dropped.
                timeSeconds = (now / 1000).toInt()
                this.timeZone = utcHour
                minuteOffset = utcMinute
            }
            val result = uteBleClient.getUteBleConnection().setTimeClock(timeClock)
            val success = result?.isSuccess == true
            TicLogger.d("⌚ autoSyncTime result: success=$success, tz=GMT${if (utcHour >= 0) "+" else ""}$utcHour${if (utcMinute != 0) ":$utcMinute" else ""}")

            // Posted even when the result failed, with success false. If an exception is thrown,
            // no callback is made.
            handler.post {
                eventListener?.onSyncTimeCompleted(device, success)
            }
        } catch (e: Exception) {
            TicLogger.e("⌚ autoSyncTime failed: ${e.message}")
        }
    }

    /**
     * 连接后自动同步系统语言到手表
     *
     * Android Locale -> 手表内部语言码映射
     */
    private fun autoSyncLanguageAfterConnect() {
        if (!isInitialized) return
        try {
            val locale = Locale.getDefault()
            val langCode = resolveWatchLanguage(locale)
            // 英制国家使用英制单位(1), 其余公制(0)
            val unitSystem = if (locale.country in listOf("US", "GB", "MM", "LR")) 1 else 0
            val result = uteBleClient.getUteBleConnection()
                .setLanguage(langCode, unitSystem)
            val success = result != null && result.isSuccess
            TicLogger.d("⌚ autoSyncLanguage: locale=$locale, lang=$langCode, unit=$unitSystem, success=$success")
        } catch (e: Exception) {
            TicLogger.e("⌚ autoSyncLanguage failed: ${e.message}")
        }
    }

    /**
     * 将 Android Locale 转换为手表内部语言码
     */
    private fun resolveWatchLanguage(locale: Locale): Int {
        val mapping = mapOf(
            "zh_CN" to 1, "zh_TW" to 23, "zh_HK" to 23, "zh" to 1,
            "en" to 2, "ko" to 3, "ja" to 4, "de" to 5,
            "es" to 6, "fr" to 7, "it" to 8, "pt" to 9,
            "ar" to 10, "hi" to 12, "pl" to 13, "ru" to 14,
            "nl" to 15, "tr" to 16, "bn" to 17, "ur" to 18,
            "id" to 19, "pa" to 20, "th" to 21, "cs" to 22,
            "he" to 24, "sk" to 25, "hu" to 26, "ro" to 27,
            "fi" to 98, "vi" to 99, "ms" to 64
        )
        val country = locale.language + "_" + locale.country
        // Tries language_country first, then language alone, then 2. For example zh_TW → 23, zh_SG
        // → "zh" → 1, and an unlisted "sv" → 2.
        return mapping[country] ?: mapping[locale.language] ?: 2 // default English
    }

    /**
     * 连接后自动连接 BT3 蓝牙音频通道
     *
     * 流程：
     * 1. 通过 queryDeviceBt3State() 查询 BT3 状态（MAC、名称、连接状态）
     * 2. 如果未连接，调用 openDeviceBt3(true) 开启手表侧 BT3
     * 3. 通过 requestDevicePairBt3() 告知手表 App 侧就绪
     * 4. 延迟 3 秒后，用 BluetoothAdapter 查询已配对设备中是否有匹配 BT3 MAC
     *    - 如果已配对：直接通过 Profile Proxy 连接 HEADSET + A2DP
     *    - 如果未配对：启动设备发现
     */
    private fun autoConnectBt3() {
        if (!isInitialized) return
        val device = connectedDevices.values.firstOrNull() ?: return
        // BT3 setup only starts while the first stored device reports itself connected.
        if (!device.isConnected) return

        try {
            // Step 1: 查询 BT3 状态
            val bt3Result = uteBleClient.getUteBleConnection().queryDeviceBt3State()
            if (bt3Result == null || !bt3Result.isSuccess || bt3Result.data == null) {
                TicLogger.d("⌚ autoConnectBt3: queryBt3State failed, skip")
                return
            }
            val bt3State = bt3Result.data as DeviceBt3StateInfo
            // A state of 1 is taken as already connected, so the whole flow is skipped.
            if (bt3State.deviceBtConnectState == 1) {
                TicLogger.d("⌚ autoConnectBt3: already connected, skip")
                return
            }

            val bt3Mac = bt3State.deviceAddressBt3 ?: ""
            val bt3Name = bt3State.deviceNameBt3 ?: ""
            // Both the MAC and the name are required; the MAC is matched later and the name is
            // only logged.
            if (bt3Mac.isEmpty() || bt3Name.isEmpty()) {
                TicLogger.d("⌚ autoConnectBt3: bt3 info incomplete, skip")
                return
            }
            TicLogger.d("⌚ autoConnectBt3: connecting $bt3Name ($bt3Mac)")

            // Step 2: 开启手表侧 BT3
            val openResult = uteBleClient.getUteBleConnection().openDeviceBt3(true)
            // Stops here if opening BT3 fails. The pair request below is only logged and never
            // stops the flow.
            if (openResult == null || !openResult.isSuccess) {
                TicLogger.e("⌚ autoConnectBt3: openDeviceBt3 failed: ${openResult?.errorCode}")
                return
            }

            // Step 3: 发送配对就绪
            val pairResult = uteBleClient.getUteBleConnection().requestDevicePairBt3()
            TicLogger.d("⌚ autoConnectBt3: requestPairBt3 result: ${pairResult?.isSuccess}")

            // Step 4: 延迟 3 秒后连接 BT3 蓝牙通道
            val delayedTask = Runnable {
                connectBt3SystemProfiles(bt3Mac, bt3Name)
            }
            // Runs on the main looper after 3000 ms. Nothing cancels it, so it still runs if the
            // watch disconnects in the meantime.
            handler.postDelayed(delayedTask, 3000)

        } catch (e: Exception) {
            TicLogger.e("⌚ autoConnectBt3 failed: ${e.message}")
        }
    }

    /**
     * 通过系统 BluetoothAdapter 的 Profile Proxy 连接 HEADSET + A2DP
     *
     * 仅当设备已配对时才直连，未配对时启动 discovery。
     */
    private fun connectBt3SystemProfiles(bt3Address: String, bt3Name: String) {
        val btAdapter = BluetoothAdapter.getDefaultAdapter()
        if (btAdapter == null || !btAdapter.isEnabled) {
            TicLogger.e("⌚ connectBt3SystemProfiles: BluetoothAdapter unavailable or disabled")
            return
        }

        // 仅在已配对时才直接连接
        val boundDevices = btAdapter.bondedDevices
        // Matches by exact address string; bondedDevices may be null, which counts as not bonded.
        val bt3Device: BluetoothDevice? = boundDevices?.firstOrNull { it.address == bt3Address }

        if (bt3Device != null) {
            TicLogger.d("⌚ connectBt3SystemProfiles: found bonded device ${bt3Device.name} (${bt3Device.address})")
            connectHeadsetAndA2dp(btAdapter, bt3Device)
            return
        }

        // 未配对：启动 discovery，30 秒内未发现设备会超时
        TicLogger.d("⌚ connectBt3SystemProfiles: device not bonded, starting discovery for $bt3Name ($bt3Address)")
        startBt3Discovery(btAdapter, bt3Address, bt3Name)
    }

    /**
     * 开启设备发现，发现目标 BT3 后配对并连接。
     */
    private fun startBt3Discovery(
        btAdapter: BluetoothAdapter,
        bt3Address: String,
        bt3Name: String
    ) {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) {
                @Suppress("DEPRECATION")
                val found = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE) ?: return
                // Broadcasts for other devices are ignored, and the receiver stays registered for
                // them.
                if (found.address != bt3Address) return
                TicLogger.d("⌚ bt3Discovery: found $bt3Name (${found.address})")
                if (btAdapter.isDiscovering) btAdapter.cancelDiscovery()
                // Unregistering can race with the timeout task, and unregistering a receiver twice
                // throws, so failures are ignored here.
                try { context.unregisterReceiver(this) } catch (_: Exception) {}
                createBondAndConnect(btAdapter, found)
            }
        }
        // Registered before discovery starts so no ACTION_FOUND broadcast is missed.
        context.registerReceiver(receiver, IntentFilter(BluetoothDevice.ACTION_FOUND))
        // A discovery that is already running is cancelled first, so this scan restarts.
        if (btAdapter.isDiscovering) btAdapter.cancelDiscovery()
        btAdapter.startDiscovery()
        // 30 秒超时，取消 discovery 并注销 receiver
        handler.postDelayed({
            if (btAdapter.isDiscovering) btAdapter.cancelDiscovery()
            try { context.unregisterReceiver(receiver) } catch (_: Exception) {}
            TicLogger.e("⌚ bt3Discovery: timeout 30s, device not found")
        }, 30000)
    }

    /**
     * 仅对新发现的目标设备创建配对，配对成功后连接 HEADSET + A2DP
     */
    private fun createBondAndConnect(btAdapter: BluetoothAdapter, device: BluetoothDevice) {
        TicLogger.d("⌚ createBondAndConnect: bonding ${device.address}")
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) {
                @Suppress("DEPRECATION")
                val changed = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE) ?: return
                if (changed.address != device.address) return
                // BOND_BONDING is ignored and keeps the receiver registered; only BONDED or NONE
                // remove it, and only BONDED goes on to connect.
                when (intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR)) {
                    BluetoothDevice.BOND_BONDED -> {
                        try { context.unregisterReceiver(this) } catch (_: Exception) {}
                        TicLogger.d("⌚ createBondAndConnect: bonded ${device.address}")
                        connectHeadsetAndA2dp(btAdapter, device)
                    }
                    BluetoothDevice.BOND_NONE -> {
                        try { context.unregisterReceiver(this) } catch (_: Exception) {}
                        TicLogger.e("⌚ createBondAndConnect: bond failed ${device.address}")
                    }
                }
            }
        }
        // Registered before bonding starts so the BONDED or NONE transition is not missed.
        context.registerReceiver(
            receiver,
            IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
        )
        try {
            // 通过反射指定经典蓝牙传输方式配对
            val method = device.javaClass.getMethod("createBond", Int::class.javaPrimitiveType)
            method.invoke(device, BluetoothDevice.TRANSPORT_BREDR)
        } catch (e: Exception) {
            device.createBond()
        }
    }

    /**
     * 通过系统 Profile Proxy 连接 HEADSET + A2DP
     */
    private fun connectHeadsetAndA2dp(btAdapter: BluetoothAdapter, device: BluetoothDevice) {
        @Suppress("DEPRECATION")
        btAdapter.getProfileProxy(context, object : BluetoothProfile.ServiceListener {
            override fun onServiceConnected(profile: Int, proxy: BluetoothProfile) {
                try {
                    // connect() 为隐藏 API，需反射调用
                    proxy.javaClass.getMethod("connect", BluetoothDevice::class.java).invoke(proxy, device)
                    TicLogger.d("⌚ connectHeadsetAndA2dp: headset connect requested for ${device.address}")
                } catch (e: Exception) {
                    TicLogger.e("⌚ connectHeadsetAndA2dp: headset connect failed: ${e.message}")
                }
                // The headset proxy is closed right after the request. A2DP is requested only
                // after that, and even when the headset request failed.
                btAdapter.closeProfileProxy(profile, proxy)
                connectA2dp(btAdapter, device)
            }

            override fun onServiceDisconnected(profile: Int) {}
        }, BluetoothProfile.HEADSET)
    }

    /**
     * 通过系统 A2DP Profile Proxy 单独连接 A2DP
     */
    private fun connectA2dp(btAdapter: BluetoothAdapter, device: BluetoothDevice) {
        val serviceListener = object : BluetoothProfile.ServiceListener {
            override fun onServiceConnected(profile: Int, proxy: BluetoothProfile) {
                try {
                    // connect() 为隐藏 API，需反射调用
                    proxy.javaClass.getMethod("connect", BluetoothDevice::class.java).invoke(proxy, device)
                    TicLogger.d("⌚ connectA2dp: connect requested for ${device.address}")
                } catch (e: Exception) {
                    TicLogger.e("⌚ connectA2dp failed: ${e.message}")
                }
            }

            override fun onServiceDisconnected(profile: Int) {}
        }
        @Suppress("DEPRECATION")
        btAdapter.getProfileProxy(context, serviceListener, BluetoothProfile.A2DP)
    }
}
