package com.torsazo.ticdevice

import android.app.Application
import com.torsazo.ticdevice.model.ServerEnvironment
import com.torsazo.ticdevice.model.ServerRegion
import com.torsazo.ticdevice.network.TicDeviceApi
import com.torsazo.ticdevice.util.TicLogger

/**
 * 听Tic设备SDK入口类
 *
 * 使用步骤：
 * 1. 在Application.onCreate()中调用 initialize()
 * 2. 通过 getDeviceManager() 获取设备管理接口
 *
 * 使用示例：
 * ```kotlin
 * // 在Application中初始化
 * class MyApp : Application() {
 *     override fun onCreate() {
 *         super.onCreate()
 *         TicDeviceSDK.initialize(this)
 *     }
 * }
 *
 * // 使用手表SDK
 * val watchDevice = TicDeviceSDK.getDeviceManager().connectedWatch
 * ```
 */
object TicDeviceSDK {

    /** SDK版本号 */
    const val VERSION = "1.0.8"

    /** 是否已初始化 */
    private var isInitialized = false

    /** 设备管理实例 */
    private var deviceManager: TicDeviceManager? = null

    /** Application 上下文 */
    private var application: Application? = null

    /** 认证 Token */
    internal var authToken: String? = null

    /** 服务器环境 */
    internal var serverEnvironment: ServerEnvironment = ServerEnvironment.PRD

    /** 服务器区域 */
    internal var serverRegion: ServerRegion = ServerRegion.CN

    /**
     * A server that stands in for the cloud API (e.g. "http://127.0.0.1:8080/api"); when set, the
     * API and COS uploads go there instead of the hosts of the environment and region.
     */
    @Volatile
    internal var serverBaseUrl: String? = null

    /** 录音数据支持自动删除 **/
    @JvmStatic
    var autoDeleteDeviceFile: Boolean = false

    /**
     * 初始化SDK
     * @param application Application实例
     */
    @JvmStatic
    fun initialize(application: Application) {
        // Only the first call has any effect. Later calls keep the first Application and the
        // existing device manager.
        if (isInitialized) return
        this.application = application
        isInitialized = true
        try {
            // The error is caught and logged, and setup continues, so a missing native library
            // shows up only when it is used. Throwable is caught because a failed load raises an
            // Error rather than an Exception.
            System.loadLibrary("opus")
            TicLogger.d("libopus.so 加载成功")
        } catch (e: Throwable) {
            TicLogger.e("libopus.so 加载失败: ${e.message}")
        }
        try {
            // This library is loaded after "opus". Its failure is also logged without stopping
            // setup.
            System.loadLibrary("newOpusJni")
            TicLogger.d("libnewOpusJni.so 加载成功")
        } catch (e: Throwable) {
            TicLogger.e("libnewOpusJni.so 加载失败: ${e.message}")
        }

        // 初始化设备管理器
        deviceManager = TicDeviceManagerImpl(application)
    }

    /**
     * 获取设备管理接口
     *
     * 用于设备扫描、连接管理，并为每台设备返回独立的操作接口。
     *
     * @return TicDeviceManager 设备管理器
     * @throws IllegalStateException 如果SDK未初始化
     */
    @JvmStatic
    fun getDeviceManager(): TicDeviceManager {
        // Calling this before initialize() throws IllegalStateException.
        check(isInitialized) { "TicDeviceSDK not initialized. Call initialize(application) first." }
        // initialize() assigns the manager, so it is present once the check passes.
        return deviceManager!!
    }

    /**
     * 检查SDK是否已初始化
     */
    @JvmStatic
    fun isInitialized(): Boolean = isInitialized

    /**
     * 获取SDK版本号
     */
    @JvmStatic
    fun getVersion(): String = VERSION

    // ==================== 服务器配置 ====================

    /**
     * 设置认证 Token
     *
     * @param token 认证 Token（如 accessToken）
     */
    @JvmStatic
    fun setAuthToken(token: String?) {
        // Null is accepted and stored as is. Only API calls made after this see the new token.
        authToken = token
    }

    @JvmStatic
    fun getAuthToken(): String? = authToken

    /** Points the API at [url] (see [serverBaseUrl]); null or blank restores the built-in hosts. */
    @JvmStatic
    fun setServerBaseUrl(url: String?) {
        serverBaseUrl = url?.trim()?.trimEnd('/')?.takeIf { it.isNotEmpty() }
    }

    /**
     * 设置服务器环境
     */
    @JvmStatic
    fun setEnvironment(environment: ServerEnvironment) {
        serverEnvironment = environment
    }

    /**
     * 获取当前服务器环境
     */
    @JvmStatic
    fun getEnvironment(): ServerEnvironment = serverEnvironment

    /**
     * 设置服务器区域
     */
    @JvmStatic
    fun setRegion(region: ServerRegion) {
        serverRegion = region
    }

    /**
     * 获取当前服务器区域
     */
    @JvmStatic
    fun getRegion(): ServerRegion = serverRegion

    // ==================== 服务器 API ====================

    /**
     * 从服务器获取设备列表
     *
     * @param callback 回调，参数: (设备列表, 错误信息)
     */
    @JvmStatic
    fun getCloudDevices(callback: (List<Map<String, Any?>>?, String?) -> Unit) {
        // The token is read on each call, so it may be null here.
        TicDeviceApi.getCloudDevices(authToken, callback)
    }

    /**
     * 获取服务器已上传的 sessionId 列表
     *
     * @param sn 设备序列号
     * @param sessionIds 需要检查的 sessionId 列表
     * @param callback 回调，参数: (已上传的 sessionId 集合, 错误信息)
     */
    @JvmStatic
    fun getUploadedSessionIds(
        sn: String,
        sessionIds: List<String>,
        callback: (Set<String>?, String?) -> Unit
    ) {
        TicDeviceApi.getUploadedSessionIds(authToken, sn, sessionIds, callback)
    }
}
