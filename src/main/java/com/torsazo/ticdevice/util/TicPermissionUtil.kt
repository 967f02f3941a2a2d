/*
 * Works out which runtime permissions BLE scanning needs on the running Android version, checks
 * and requests them, and reports the outcome through one pending PermissionCallback.
 * checkAndRequestBluetoothPermission stores the callback, a start time and an in-progress flag.
 * The host must then forward onRequestPermissionsResult to handleRequestPermissionsResult, which
 * clears that state and classifies a denial as permanent or not. The other helpers read the
 * Bluetooth and location switches, bundle them into ReadyState, or open system screens, and they
 * log failures instead of throwing.
 */
package com.torsazo.ticdevice.util

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * BLE 扫描所需权限：
 * - Android 12 (API 31)+：BLUETOOTH_SCAN + BLUETOOTH_CONNECT
 * - Android 12 以下：ACCESS_FINE_LOCATION
 */
object TicPermissionUtil {

    /**
     * Prefixed onto messages, which are logged under TicLogger's default tag.
     */
    private const val TAG = "TicPermissionUtil"

    /** Android 12 (API 31) */
    private const val ANDROID_API_S = 31

    /** 默认权限请求码 */
    const val DEFAULT_REQUEST_CODE = 28928

    /** 权限请求耗时阈值：在该时间内返回且被拒绝视为永久拒绝 */
    private const val PERMANENT_DENIED_THRESHOLD_MS = 300L

    /** 是否正在请求权限，防止并发请求 */
    @Volatile
    private var isRequestingPermission = false

    /** 权限请求完成回调 */
    private var pendingCallback: PermissionCallback? = null

    /** 本次请求的开始时间 */
    private var requestStartTime = 0L

    /** 权限请求回调接口 */
    interface PermissionCallback {
        /**
         * permanentlyDenied is only ever true together with granted == false. The pair (false,
         * false) also signals that the call was ignored because another request was in progress.
         */
        fun onResult(granted: Boolean, permanentlyDenied: Boolean)
    }

    /**
     * 获取当前设备所需权限列表，按 Android 版本区分
     */
    @JvmStatic
    fun getRequiredPermissions(): Array<String> {
        // On API 31+ the scan and connect permissions are needed, and earlier versions need fine
        // location instead, so the array is never empty.
        return if (Build.VERSION.SDK_INT >= ANDROID_API_S) {
            arrayOf(
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT
            )
        } else {
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION
            )
        }
    }

    /**
     * 检查所有所需权限是否均已授予
     */
    @JvmStatic
    fun checkBluetoothPermissions(context: Context): Boolean {
        return getRequiredPermissions().all { permission ->
            ContextCompat.checkSelfPermission(context, permission) ==
                PackageManager.PERMISSION_GRANTED
        }
    }

    /**
     * 请求尚未授予的权限，返回是否发起了请求（false 表示已全部授权）
     *
     * @param requestCode 请求码，默认 [DEFAULT_REQUEST_CODE]
     */
    @JvmStatic
    @JvmOverloads
    fun requestBluetoothPermissions(activity: Activity, requestCode: Int = DEFAULT_REQUEST_CODE): Boolean {
        // Only the missing permissions are requested, so the user is never prompted again for ones
        // already granted.
        val missing = getRequiredPermissions().filter { permission ->
            ContextCompat.checkSelfPermission(activity, permission) !=
                PackageManager.PERMISSION_GRANTED
        }
        // False means nothing was requested and no onRequestPermissionsResult will follow;
        // checkAndRequestBluetoothPermission relies on this to roll back its pending state.
        return if (missing.isEmpty()) {
            TicLogger.d("$TAG: all required permissions already granted")
            false
        } else {
            TicLogger.d("$TAG: requesting permissions: ${missing.joinToString()}")
            // The result arrives asynchronously in the host Activity's onRequestPermissionsResult
            // with this requestCode.
            ActivityCompat.requestPermissions(activity, missing.toTypedArray(), requestCode)
            true
        }
    }

    /**
     * 转发宿主 [Activity.onRequestPermissionsResult]，在请求完成后回调 [PermissionCallback]。
     * 宿主在 [android.app.Activity.onRequestPermissionsResult] 里调用此方法。
     */
    @JvmStatic
    fun handleRequestPermissionsResult(
        activity: Activity,
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ): Boolean {
        // Returns false when no request started by checkAndRequestBluetoothPermission is pending,
        // so the host can handle the result itself.
        val callback = pendingCallback ?: return false
        // State is cleared before the callback runs, so the callback may start a new request
        // immediately.
        pendingCallback = null
        isRequestingPermission = false

        val elapsedMs = System.currentTimeMillis() - requestStartTime
        // An empty grantResults counts as denied, not granted.
        val allGranted = grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }

        if (allGranted) {
            TicLogger.d("$TAG: permissions granted (${elapsedMs}ms)")
            callback.onResult(true, false)
            return true
        }

        // 判断是否为"永久拒绝"
        var permanentlyDenied = false
        // After a denial, a false rationale flag for any denied permission is taken as a permanent
        // denial; the first such permission decides.
        for (i in permissions.indices) {
            // Guards against a permissions array that is longer than grantResults.
            if (i >= grantResults.size) break
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                val shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(
                    activity, permissions[i]
                )
                if (!shouldShowRationale) {
                    permanentlyDenied = true
                    break
                }
            }
        }

        // 快速返回视为永久拒绝（部分系统不弹窗直接返回）
        if (!permanentlyDenied && elapsedMs < PERMANENT_DENIED_THRESHOLD_MS) {
            TicLogger.w("$TAG: request returned in ${elapsedMs}ms, treat as permanently denied")
            permanentlyDenied = true
        }

        TicLogger.d("$TAG: denied, permanentlyDenied=$permanentlyDenied (${elapsedMs}ms)")
        callback.onResult(false, permanentlyDenied)
        return true
    }

    /**
     * 检查权限，未授权则请求；是否正在请求会通过 [isRequestingPermission] 标记防止并发
     *
     * @param requestCode 请求码，默认 [DEFAULT_REQUEST_CODE]
     */
    @JvmStatic
    fun checkAndRequestBluetoothPermission(
        activity: Activity,
        requestCode: Int = DEFAULT_REQUEST_CODE,
        callback: PermissionCallback
    ) {
        // When everything is already granted, the callback fires synchronously and no request
        // state is touched.
        if (checkBluetoothPermissions(activity)) {
            TicLogger.d("$TAG: already granted")
            callback.onResult(true, false)
            return
        }

        // A second call made while one is pending gets (false, false) at once, and the first
        // caller's callback stays pending.
        if (isRequestingPermission) {
            TicLogger.w("$TAG: request already in progress, ignored")
            callback.onResult(false, false)
            return
        }

        // These must be set before requesting, because handleRequestPermissionsResult reads them,
        // and requestStartTime drives the fast-return threshold.
        isRequestingPermission = true
        pendingCallback = callback
        requestStartTime = System.currentTimeMillis()

        // False means no permission was missing at request time, so the state is rolled back and
        // the caller is told the permissions are granted.
        if (!requestBluetoothPermissions(activity, requestCode)) {
            // 防御：若上面因某些原因未触发请求，回滚状态
            val cb = pendingCallback
            pendingCallback = null
            isRequestingPermission = false
            cb?.onResult(true, false)
        }
    }

    /**
     * 检查设备蓝牙开关是否开启。
     */
    @JvmStatic
    fun isBluetoothEnabled(context: Context): Boolean {
        return try {
            // Prefers the BluetoothManager adapter and falls back to the default adapter; null
            // from both means the device has no Bluetooth.
            val btManager = context.applicationContext.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
            val adapter = btManager?.adapter ?: BluetoothAdapter.getDefaultAdapter()
            if (adapter == null) {
                TicLogger.w("$TAG: device does not support bluetooth")
                // This return exits the whole function from inside the try.
                return false
            }
            adapter.isEnabled
        } catch (e: SecurityException) {
            // 无权限时
            TicLogger.e("$TAG: isBluetoothEnabled SecurityException: ${e.message}")
            false
        } catch (e: Throwable) {
            TicLogger.e("$TAG: isBluetoothEnabled error: ${e.message}")
            false
        }
    }

    /**
     * 检查位置服务是否已开启。
     * <p>API 28+ 使用 isLocationEnabled；更低版本检测 GPS/NETWORK provider。</p>
     */
    @JvmStatic
    fun isLocationServiceEnabled(context: Context): Boolean {
        return try {
            // A missing LocationManager service counts as location disabled.
            val lm = context.applicationContext.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
                ?: return false
            // API 28+ asks isLocationEnabled directly; on earlier versions either the GPS or the
            // network provider being on counts as enabled.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                lm.isLocationEnabled
            } else {
                @Suppress("DEPRECATION")
                lm.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                    lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
            }
        } catch (e: Throwable) {
            TicLogger.e("$TAG: isLocationServiceEnabled error: ${e.message}")
            false
        }
    }

    /**
     * 检查扫描所需条件状态（权限 + 蓝牙 + 位置服务）。
     * 宿主可一次性获取所有状态，按需决定交互顺序。
     */
    @JvmStatic
    fun isReadyForScan(context: Context): ReadyState {
        val hasPermission = checkBluetoothPermissions(context)
        val bluetoothEnabled = isBluetoothEnabled(context)
        // Android 12+ 无需检查位置服务
        val locationEnabled = if (Build.VERSION.SDK_INT >= ANDROID_API_S) true else isLocationServiceEnabled(context)
        return ReadyState(
            hasPermission = hasPermission,
            bluetoothEnabled = bluetoothEnabled,
            locationServiceEnabled = locationEnabled
        )
    }

    /**
     * 引导用户打开蓝牙（弹出系统对话框）。
     */
    @JvmStatic
    fun requestEnableBluetooth(activity: Activity) {
        try {
            @Suppress("DEPRECATION")
            val intent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            // Started with startActivity rather than for a result, so the caller learns nothing
            // about the user's choice and must re-check isBluetoothEnabled.
            activity.startActivity(intent)
        } catch (e: Throwable) {
            TicLogger.e("$TAG: requestEnableBluetooth error: ${e.message}")
        }
    }

    /**
     * 打开系统位置设置页（引导用户开启定位服务）。
     */
    @JvmStatic
    fun openLocationSettings(context: Context) {
        try {
            val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
            // NEW_TASK lets this start from a non-Activity context such as the application
            // context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } catch (e: Throwable) {
            TicLogger.e("$TAG: openLocationSettings error: ${e.message}")
        }
    }

    /**
     * 打开系统蓝牙设置页
     */
    @JvmStatic
    fun openBluetoothSettings(context: Context) {
        try {
            val intent = Intent(Settings.ACTION_BLUETOOTH_SETTINGS)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } catch (e: Throwable) {
            TicLogger.e("$TAG: openBluetoothSettings error: ${e.message}")
        }
    }

    /**
     * 打开应用详情页（引导用户手动授予权限）
     */
    @JvmStatic
    fun openAppSettings(context: Context) {
        try {
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            // The package URI points the details screen at this app rather than at a generic list.
            intent.data = Uri.fromParts("package", context.packageName, null)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } catch (e: Throwable) {
            TicLogger.e("$TAG: openAppSettings error: ${e.message}")
        }
    }

    /**
     * 重置权限请求状态，丢弃未完成的请求及其回调。
     */
    @JvmStatic
    fun resetRequestState() {
        // Acts only while a request is pending. The dropped callback is never invoked, and a later
        // check-and-request is no longer rejected as in progress.
        if (isRequestingPermission) {
            TicLogger.w("$TAG: force reset request state")
            isRequestingPermission = false
            pendingCallback = null
        }
    }

    /**
     * 扫描前置条件状态
     */
    data class ReadyState(
        /** 所需权限均已授予 */
        val hasPermission: Boolean,
        /** 蓝牙开关开启 */
        val bluetoothEnabled: Boolean,
        /** 位置服务开启（Android 12+ 恒为 true） */
        val locationServiceEnabled: Boolean
    ) {
        /** 扫描所需全部条件已满足 */
        fun isReady(): Boolean = hasPermission && bluetoothEnabled && locationServiceEnabled
    }
}
