/*
 * Links an Android app to a device over WiFi: it joins the device's network, runs a WebSocket
 * server on socketPort, and exchanges WifiDataVo packets for handshake, heartbeat, file listing,
 * resumable file download and OTA upload. Socket callbacks hand raw frames to a worker
 * HandlerThread, where onMessageReceived parses them by command number and does the file I/O.
 * Every result becomes a map with a "type" key and reaches listener on the main looper through
 * mMainHandler. Retry state (hardStopped, socketRetryCount, socketHasRetriedClose) is acted on on
 * the main looper, so each reopen is queued after the event that caused it. Downloads and OTA need
 * a client connection, since sendDataToWifi sends nothing without one, and release ends the
 * instance for good by quitting the worker thread.
 */
package com.torsazo.ticdevice.wifi_plugin

import android.content.Context
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import android.util.Log
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.torsazo.ticdevice.wifi_plugin.socket.ConnectWifiUtils
import com.torsazo.ticdevice.wifi_plugin.socket.SocketListener
import com.torsazo.ticdevice.wifi_plugin.socket.Utils
import com.torsazo.ticdevice.wifi_plugin.socket.WifiBean
import com.torsazo.ticdevice.wifi_plugin.socket.WifiDataVo
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.lang.ref.WeakReference
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer

class WifiPlugin(private val context: Context) {
    /**
     * Holds the token, the old flag and the last client connection that sent a frame;
     * sendDataToWifi and closeDevice reach the client only through it.
     */
    private val socketListener = SocketListener()
    /**
     * One parser reused for every incoming frame; it is cleared and refilled each time, which
     * works because onMessageReceived only runs on the single worker thread.
     */
    private val receiveData = WifiDataVo()
    var listener: WifiPluginListener? = null
    /**
     * Prebuilt command-3 packet echoed back to the device on every heartbeat; it is recreated if
     * it is ever null.
     */
    private var heartReceiveData: WifiDataVo? = WifiDataVo(3)
    /**
     * Download session state set by downFileList and read by saveFileData; a null receiveFilePath
     * makes saveFileData drop incoming file data.
     */
    private var receiveFilePath: String? = null
    private var fileSize: Long? = null
    private var sessionId: Long? = null
    private var scene: Int? = null  // 业务场景
    private var fileInfo: JSONObject? = null
    private var mDownloadFile: File? = null
    private var mFileOutStream: FileOutputStream? = null
    /**
     * Time and byte count of the last progress event; downFileList resets both to 0 so each
     * download measures speed on its own.
     */
    private var lastTimeMills: Long = 0
    private var lastSaveDataSize: Long = 0
    /**
     * Minimum milliseconds between download progress events; downFileList sets 1500 on API 29 and
     * up and 4000 below.
     */
    private var transmissionFrequency: Long = 1500
    /**
     * Size sent in the OTA header, then used as the loop bound and progress denominator in
     * sendOtaData; it comes from the caller, not from the file.
     */
    private var otaFileSize: Long? = null
    /**
     * Chunk buffer for OTA reads, so each data packet carries at most 1280 bytes.
     */
    private var readBuffer: ByteArray? = ByteArray(1280)
    private var randomAccessFile: RandomAccessFile? = null
    private var socketPort: Int = 8081
    /**
     * Passed to socketListener; a value of 1 makes onMessageReceived forward binary frames
     * unparsed.
     */
    private var socketOld: Int? = null
    private var socketToken: String? = null

    /**
     * Guards the WiFi callbacks so repeated onConnected or onDisconnected calls raise one event
     * per change of state.
     */
    private var isConnected: Boolean = false  // WiFi 是否已连接
    /**
     * Id of the OTA transfer that may keep sending; volatile because cannelOta writes it from the
     * caller's thread while sendOtaData reads it on the worker thread.
     */
    @Volatile
    private var tranformid: Long = 0
    private val mWifiManager: WifiManager =
        context.getSystemService(Context.WIFI_SERVICE) as WifiManager
    private val mConnectivityManager: ConnectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * Only stores the settings for later openSocket calls; arguments passed to openSocket still
     * override them.
     */
    fun configureSocket(port: Int = 8081, old: Int = 2, token: String) {
        socketPort = port
        socketOld = old
        socketToken = token
    }

    /**
     * Clears hardStopped and both retry counters, so a new connect re-arms socket recovery after
     * closeSocketServer or stopWifi. When getWifiStatus fails or WiFi is off, nothing happens and
     * no event is sent.
     */
    fun connectWifi(ssid: String, password: String) {
        hardStopped = false
        socketRetryCount = 0
        socketHasRetriedClose = false
        val status = getWifiStatus()
        if (status["code"] == 0 && status["isEnabled"] == true) {
            val wifiBean = WifiBean()
            wifiBean.setWifiName(ssid)
            wifiBean.setCapabilities("PSK")
            Log.d(TAG, ">>>>> connectWifi <<<<<")
            val connectWifiUtils = ConnectWifiUtils.initialize(
                context
            )
            connectWifiUtils.setWifiConnectCallback(object : ConnectWifiUtils.WifiConnectCallback {
                override fun onConnected() {
                    Log.d(TAG, "wifi connect callback success ..." + isConnected)
                    // Only the first onConnected after a disconnect reports type 0 code 0 and
                    // opens the socket; openSocket is posted so it runs on the main looper after
                    // the event message.
                    if (!isConnected) {
                        isConnected = true
                        val connectData = mutableMapOf<String, Any?>(
                            "code" to 0,
                            "type" to 0
                        )
                        mMainHandler.obtainMessage(
                            MSG_ON_MESSAGE,
                            0,
                            0,
                            connectData
                        ).sendToTarget()
                        mMainHandler.post {
                            openSocket()
                        }
                    }
                }

                override fun onDisconnected() {
                    Log.d(TAG, "wifi disconnected ..." + isConnected)
                    // Code -2 is reported only on a real change from connected to disconnected.
                    if (isConnected) {
                        isConnected = false
                        val connectData = mutableMapOf<String, Any?>(
                            "type" to 0,
                            "code" to -2
                        )
                        mMainHandler.obtainMessage(
                            MSG_ON_MESSAGE,
                            0,
                            0,
                            connectData
                        ).sendToTarget()
                    }
                }

                override fun onFailure() {
                    // Failure reports code -1 even when already disconnected, and clears the flag
                    // so a later onConnected reports again.
                    isConnected = false
                    Log.d(TAG, "wifi connect callback failed ... ")
                    val connectData = mutableMapOf<String, Any?>(
                        "type" to 0,
                        "code" to -1
                    )
                    mMainHandler.obtainMessage(
                        MSG_ON_MESSAGE,
                        0,
                        0,
                        connectData
                    ).sendToTarget()
                }

                override fun onBroadCastSuccess() {
                    Log.d(TAG, "onBroadCastSuccess success ..")
                }
            })
            connectWifiUtils.connectWifi(wifiBean, password)
        }
    }

    private var webSocketServer: WebSocketServer? = null
    private var socketHasRetriedClose = false
    private var socketRetryCount = 0
    private var hardStopped = false

    /**
     * Null arguments keep the stored values, so the WiFi callback and retry lambdas can call it
     * with no arguments. With no server it builds and starts one on socketPort. With a server
     * already present it only re-reports the stored client's state: code 0 for an open client, or
     * code -1 for a closed one, which may in turn drive a retry.
     */
    fun openSocket(port: Int? = null, old: Int? = null, token: String? = null) {
        if (port != null) socketPort = port
        if (old != null) socketOld = old
        if (token != null) socketToken = token
        socketListener.setToken(socketToken)
        socketListener.setOld(socketOld)
        Log.d(TAG, "openSocket start, port=$socketPort, retryCount=$socketRetryCount, hasRetriedClose=$socketHasRetriedClose, hardStopped=$hardStopped")

        if (webSocketServer == null) {
            try {
                val inetSocketAddress = InetSocketAddress(socketPort)
                // These overrides run on the socket library's threads, so they only log, hand data
                // to mHandler or go through dispatchSocketEvent.
                webSocketServer = object : WebSocketServer(inetSocketAddress, 1) {
                    override fun onStart() {
                        Log.d(TAG, "WebSocketServer onStart")
                    }

                    override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {
                        Log.d(TAG, "WebSocketServer onOpen")
                        dispatchSocketEvent(0)
                    }

                    override fun onClose(
                        conn: WebSocket, code: Int, reason: String, remote: Boolean
                    ) {
                        Log.d(TAG, "WebSocketServer onClose $code, $reason, $remote")
                        // A client close stops the whole server and closes the download stream
                        // before reporting -2; handleSocketEventInternal then decides whether to
                        // reopen.
                        closeServerOnlyInternal()
                        releaseFileStream("client socket close")
                        dispatchSocketEvent(-2)
                    }

                    override fun onMessage(conn: WebSocket, message: String) {
                        // Remembers the sender as the client that sendDataToWifi and closeDevice
                        // use.
                        socketListener.setClientConn(conn)
                        Log.d(TAG, "WebSocketServer onMessage > String")
                        // Text frames go to the worker handler as MSG_ON_MESSAGE_STRING, which
                        // there means an incoming text message; on mMainHandler the same number
                        // drives status polling.
                        mHandler.obtainMessage(MSG_ON_MESSAGE_STRING, 0, 0, message).sendToTarget()
                    }

                    override fun onMessage(conn: WebSocket, message: ByteBuffer) {
                        super.onMessage(conn, message)
                        socketListener.setClientConn(conn)
                        // Binary frames pass to the worker thread as the buffer's backing array
                        // and are parsed there.
                        val bytes: ByteArray = message.array()
                        mHandler.obtainMessage(MSG_ON_MESSAGE, 0, 0, bytes).sendToTarget()
                    }

                    override fun onError(conn: WebSocket?, ex: Exception) {
                        // conn is null for server-level errors such as a failed bind, so the
                        // address falls back to an empty string.
                        val address = conn?.remoteSocketAddress?.hostString ?: ""
                        Log.d(TAG, "WebSocketServer onError $address Exception:" + ex.localizedMessage)
                        // Code -1 reaches handleSocketEventInternal, which closes this server and
                        // schedules a new one.
                        dispatchSocketEvent(-1)
                    }
                }
                // Address reuse lets a new server bind socketPort right after a retry has stopped
                // the previous one.
                webSocketServer!!.isReuseAddr = true
                webSocketServer!!.start()
            } catch (e: Exception) {
                // Exceptions here are only printed; no event is dispatched for them.
                e.printStackTrace()
            }
        } else {
            Log.d(TAG, "openSocket skipped: server already exists, checking client state")
            // Check if socketListener has a client connection
            if (socketListener.getClientConn() != null) {
                if (socketListener.getClientConn().isOpen()) {
                    dispatchSocketEvent(0)
                } else if (socketListener.getClientConn().isClosed()) {
                    dispatchSocketEvent(-1)
                }
            }
        }
    }

    /**
     * Both messages go to the main looper in order, so the listener gets the socket event before
     * the retry logic for the same code runs.
     */
    private fun dispatchSocketEvent(code: Int) {
        val data = mutableMapOf<String, Any?>(
            "type" to EVENT_TYPE_SOCKET_CONNECT,
            "code" to code
        )
        mMainHandler.obtainMessage(MSG_ON_MESSAGE, 0, 0, data)
            .sendToTarget()
        mMainHandler.post {
            handleSocketEventInternal(code)
        }
    }

    /**
     * Runs on the main looper. Code -2 allows one reopen after 2 s until a successful open clears
     * socketHasRetriedClose. Code -1 allows up to MAX_SOCKET_RETRY reopens, 3 s apart, counted
     * since the last connectWifi because only connectWifi resets the counter. Code 0 re-arms the
     * close retry. Example: three errors use counts 1, 2 and 3, and a fourth schedules nothing.
     */
    private fun handleSocketEventInternal(code: Int) {
        when (code) {
            -2 -> {
                if (!hardStopped && !socketHasRetriedClose) {
                    socketHasRetriedClose = true
                    Log.d(TAG, "socket closed, retry openSocket in 2s")
                    mMainHandler.postDelayed({
                        // hardStopped is checked again when the delay ends, so a stop issued
                        // during the wait cancels the reopen.
                        if (!hardStopped) openSocket()
                    }, 2000)
                }
            }
            -1 -> {
                if (!hardStopped && socketRetryCount < MAX_SOCKET_RETRY) {
                    socketRetryCount++
                    Log.d(TAG, "socket error, retry $socketRetryCount/$MAX_SOCKET_RETRY in 3s")
                    // Setting the close flag keeps the onClose raised by this shutdown from
                    // scheduling a second reopen next to this one.
                    socketHasRetriedClose = true
                    // The server is dropped first, so the delayed openSocket finds null and builds
                    // a new server instead of only re-reporting state.
                    closeServerOnlyInternal()
                    mMainHandler.postDelayed({
                        if (!hardStopped) openSocket()
                    }, 3000)
                }
            }
            0 -> {
                socketHasRetriedClose = false
            }
        }
    }

    /**
     * Stops until the next connectWifi: hardStopped turns pending reopen lambdas and later retries
     * into no-ops. The stopWifi fallback is cancelled because the server is closed here anyway.
     */
    fun closeSocketServer() {
        Log.d(TAG, "closeSocketServer, setting hardStopped")
        hardStopped = true
        stopWifiFallbackRunnable?.let { mMainHandler.removeCallbacks(it) }
        stopWifiFallbackRunnable = null
        closeServerOnlyInternal()
    }

    /**
     * Clears the field before stopping, so a callback fired during the stop, such as onClose
     * calling back in here, finds null and does not stop the server twice. stop waits up to 1000
     * ms. Retry flags are left as they are.
     */
    private fun closeServerOnlyInternal() {
        val server = webSocketServer
        webSocketServer = null
        if (server != null) {
            try {
                server.stop(1000)
            } catch (e: InterruptedException) {
                Log.d(TAG, "stopServer Error:" + e.localizedMessage)
            }
        }
    }

    /**
     * Both must be set through configureDownloadDir before downFileList can choose a path on its
     * own.
     */
    private var downloadSn: String? = null
    private var downloadExt: String? = null

    /**
     * Configure download directory settings.
     * @param sn Device serial number used as directory name
     * @param ext Target file extension
     */
    fun configureDownloadDir(sn: String, ext: String) {
        downloadSn = sn
        downloadExt = ext
    }

    /**
     * Get the download file path for the given session.
     */
    fun getDownloadFilePath(sessionId: Long): String? {
        // Returns null when either setting is missing. Example: sn "A1", ext "bin" and session 42
        // give <filesDir>/ticdevice_downloads/card/A1/42.bin.
        val sn = downloadSn ?: return null
        val ext = downloadExt ?: return null
        val dir = File(context.filesDir, "ticdevice_downloads/card/$sn")
        return File(dir, "$sessionId.$ext").absolutePath
    }

    /**
     * Starts or resumes a download. The request's start is the current length of the target file,
     * so a partial file continues where it stopped. Example: 4096 bytes on disk and fileSize 10000
     * send command 12 with start 4096 and end 10000. A file already at or past fileSize reports
     * finish code 0 at once and sends nothing.
     */
    fun downFileList(sessionId: Long, scene: Int, fileSize: Long, filePath: String? = null) {
        // Resolve filePath: use provided value, or fall back to configured download dir
        var resolvedPath = filePath
        if (resolvedPath == null) {
            resolvedPath = getDownloadFilePath(sessionId)
        }
        if (resolvedPath == null) {
            Log.e(TAG, "downFileList error: filePath not provided and downloadDir not configured, call configureDownloadDir first")
            return
        }
        // Ensure parent directory exists
        val parentFile = File(resolvedPath).parentFile
        if (parentFile != null && !parentFile.exists()) {
            parentFile.mkdirs()
        }
        // Stored before the request so saveFileData can check incoming chunks against them.
        this.sessionId = sessionId
        this.scene = scene
        this.fileSize = fileSize
        this.receiveFilePath = resolvedPath
        Log.d(TAG, "downFileList sessionId: $sessionId, scene: $scene, fileSize: $fileSize")
        // 检查文件是否存在，如果存在查询文件大小
        val downFile = File(resolvedPath)
        var startPoint = if (downFile.exists()) {
            downFile.length()
        } else {
            0L
        }
        if (startPoint >= fileSize) {
            Log.e(TAG, "downFileList 文件已经下载成功")
            val downData = mutableMapOf<String, Any?>(
                "type" to EVENT_TYPE_DOWNLOADED_FINISH,
                "code" to 0,
                "message" to "success"
            )
            mMainHandler.obtainMessage(MSG_ON_MESSAGE, 0, 0, downData)
                .sendToTarget()
            return
        }
        lastTimeMills = 0
        lastSaveDataSize = 0
        transmissionFrequency = if (Build.VERSION.SDK_INT >= 29) {
            1500
        } else {
            4000
        }
        // Closes any stream left from an earlier download before opening the new one in append
        // mode.
        releaseFileStream("downFileList")
        try {
            // If opening fails the stream stays null, and saveFileData tries again on the first
            // chunk.
            mFileOutStream = FileOutputStream(resolvedPath, true)
        } catch (e: FileNotFoundException) {
            Log.e(TAG, "downFileList error: ", e)
        }
        mDownloadFile = File(resolvedPath)
        val downPro = JSONObject()
        downPro["session"] = sessionId
        downPro["scene"] = scene
        downPro["start"] = startPoint
        downPro["end"] = fileSize
        // With no client nothing was sent, so the session is cleared and any chunks that arrive
        // later are dropped by saveFileData.
        if (!sendDataToWifi(WifiDataVo(12, downPro.toJSONString()))) {
            releaseFileStream("downFileList")
            this.sessionId = null
            this.scene = null
            this.fileSize = null
            receiveFilePath = null
        }
    }

    /**
     * 获取文件列表
     */
    fun getFileList(uid: Int?, single: Int?, start: Int?) {
        // Sends command 11; the reply comes back through onMessageReceived as
        // EVENT_TYPE_FILE_LIST, with both its JSON and its binary part.
        Log.d(TAG, ">>>>> getFileList <<<<<  $uid, $single, $start")
        val deletePro = JSONObject()
        deletePro["uid"] = uid
        deletePro["start"] = start
        deletePro["single"] = single
        sendDataToWifi(WifiDataVo(11, deletePro.toJSONString()))
    }

    /**
     *  删除文件
     */
    fun cleanFile(sessionId: Long, scene: Long) {
        // Sends command 14; whatever the reply contains, it is reported as EVENT_TYPE_DELETE_FILE
        // with code -2.
        val cleanPro = JSONObject()
        cleanPro["session"] = sessionId
        cleanPro["scene"] = scene
        sendDataToWifi(WifiDataVo(14, cleanPro.toJSONString()))
    }

    // Force-closes the server if STOP_WIFI_REPLY doesn't arrive in time
    private var stopWifiFallbackRunnable: Runnable? = null

    /**
     * Asks the device to stop with command 4 and sets hardStopped so that no reopen follows. The
     * server closes either when the device answers with command 4, which leads to
     * closeSocketServer, or after STOP_WIFI_FALLBACK_TIMEOUT_MS through the fallback. The fallback
     * is armed even when no client was there to receive the request.
     */
    fun stopWifi() {
        Log.d(TAG, "stopWifi, setting hardStopped, starting ${STOP_WIFI_FALLBACK_TIMEOUT_MS}ms fallback")
        hardStopped = true
        val stopPro = JSONObject()
        stopPro["status"] = 1
        sendDataToWifi(WifiDataVo(4, stopPro.toJSONString()))

        // 3 seconds fallback: if STOP_WIFI_REPLY not received, close server anyway
        stopWifiFallbackRunnable?.let { mMainHandler.removeCallbacks(it) }
        // Replaces any earlier fallback, so at most one is pending.
        stopWifiFallbackRunnable = Runnable {
            Log.d(TAG, "stopWifi fallback: STOP_WIFI_REPLY not received, force close server")
            stopWifiFallbackRunnable = null
            closeServerOnlyInternal()
        }
        mMainHandler.postDelayed(stopWifiFallbackRunnable!!, STOP_WIFI_FALLBACK_TIMEOUT_MS)
    }

    /**
     * Closing the client fires onClose, which closes the server and reports -2; unless hardStopped
     * is set, one reopen follows after 2 s.
     */
    fun closeDevice() {
        Log.d(TAG, "---client closeSocket ---")
        if (socketListener.getClientConn() != null) {
            try {
                socketListener.getClientConn().close()
            } catch (e: Exception) {
                Log.d(TAG, "closeDevice error", e)
            }
        }
    }

    /**
     * Announces an OTA with command 16 and opens the image read-only. The device then pulls data
     * with command 18 requests, which sendOtaData serves. If the file cannot be opened, nothing is
     * sent.
     */
    fun otaFile(uid: Long, from: String, to: String, filePath: String, fileSize: Long, crc: Int) {
        Log.d(TAG, "begin otafile ... ")
        val otaPro = JSONObject()
        otaPro["uid"] = uid
        otaPro["from"] = from
        otaPro["to"] = to
        otaPro["size"] = fileSize
        otaPro["crc"] = crc
        val wifiDataVo = WifiDataVo(16, otaPro.toJSONString())
        Log.i(TAG, "otaFile: " + JSON.toJSONString(wifiDataVo))
        val otaFile = File(filePath)
        try {
            // Closes the previous image before the handle is replaced.
            closeOtaFile()
            randomAccessFile = RandomAccessFile(otaFile, "r")
            otaFileSize = fileSize
            sendDataToWifi(wifiDataVo)
        } catch (e: FileNotFoundException) {
            Log.e(TAG, filePath, e)
        }
    }

    /**
     * Changing the id makes a running sendOtaData loop stop before its next packet, because its id
     * no longer matches.
     */
    fun cannelOta() {
        tranformid = System.currentTimeMillis()
    }

    /**
     * Builds a type-12 snapshot with isEnabled, isConnected and, when connected, rssi in dBm, plus
     * code 0. Any exception gives code -1 with whatever keys were already filled.
     */
    fun getWifiStatus(): Map<String, Any?> {
        val resultData = mutableMapOf<String, Any?>()
        resultData["type"] = EVENT_TYPE_WIFI_STATUES

        return try {
            val isEnabled = mWifiManager.isWifiEnabled
            resultData["isEnabled"] = isEnabled

            val wifiInfo = mWifiManager.connectionInfo
            // A networkId of -1 means the device is not associated with any network.
            val connected = wifiInfo != null && wifiInfo.networkId != -1
            resultData["isConnected"] = connected

            if (connected) {
                // 信号强度 (dBm)
                resultData["rssi"] = wifiInfo.rssi
            }

            resultData["code"] = 0
            resultData
        } catch (e: Exception) {
            Log.e(TAG, "Error getting WiFi status", e)
            resultData["code"] = -1
            resultData
        }
    }

    /**
     * Starts a polling chain on the main looper: each MSG_ON_MESSAGE_STRING sends a status event
     * and schedules the next one 3 s later.
     */
    fun addWifiStatusListener() {
        mMainHandler.sendEmptyMessage(MSG_ON_MESSAGE_STRING)
    }

    /**
     * Removing the pending message breaks the chain.
     */
    fun removeWifiStatusListener() {
        mMainHandler.removeMessages(MSG_ON_MESSAGE_STRING)
    }

    /**
     * Tears down in this order: the worker queue and thread, then main-looper work (polling,
     * reopen lambdas, fallback), then the server with hardStopped set, the open files and the WiFi
     * link. The worker thread cannot be restarted, so the instance is not usable afterwards.
     */
    fun release() {
        mHandler.removeCallbacksAndMessages(null)
        mWorkThread.quitSafely()
        mMainHandler.removeCallbacksAndMessages(null)
        closeSocketServer()
        releaseFileStream("release")
        closeOtaFile()
        try {
            val connectWifiUtils = ConnectWifiUtils.initialize(context)
            connectWifiUtils.releaseWifi()
        } catch (e: Exception) {
        }
        listener = null
    }

    /**
     * Kotlin initializes properties in declaration order during construction, so these exist
     * before any method can run; the worker thread is started here.
     */
    private val mWorkThread = HandlerThread("WebSocketServer").apply { start() }
    /**
     * Worker handler for frame parsing, file writes and OTA reads, keeping that work off the
     * socket and main threads.
     */
    private val mHandler = MessageHandler(this, mWorkThread.looper)
    /**
     * Delivers every event map to listener on the main thread and runs the status polling loop.
     */
    private val mMainHandler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when (msg.what) {
                MSG_ON_MESSAGE -> {
                    // An obj that is not a map is ignored.
                    val eventData = msg.obj as? Map<String, Any?>
                    eventData?.let { listener?.onEvent(it) }
                }

                MSG_ON_MESSAGE_STRING -> {
                    // 三秒更新一次
                    listener?.onEvent(getWifiStatus())
                    sendEmptyMessageDelayed(MSG_ON_MESSAGE_STRING, 3000L)
                }
            }
        }
    }

    /**
     * Nested, not inner, so it reaches the plugin only through a weak reference and queued
     * messages do not keep a dropped plugin alive. Messages that arrive after the plugin is
     * collected are discarded.
     */
    private class MessageHandler(wifiPlugin: WifiPlugin, looper: Looper) : Handler(looper) {
        val weakReference: WeakReference<WifiPlugin> = WeakReference<WifiPlugin>(wifiPlugin)
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when (msg.what) {
                MSG_ON_MESSAGE -> {
                    val wifiPlugin: WifiPlugin? = weakReference.get()
                    if (wifiPlugin != null) {
                        val data = msg.obj as ByteArray
                        wifiPlugin.onMessageReceived(data)
                    }
                }

                MSG_ON_MESSAGE_STRING -> {
                    // Text frames are passed on unparsed as type 2 with dataType 1.
                    val map = mutableMapOf<String, Any?>(
                        "type" to EVENT_TYPE_DATA_MESSAGE,
                        "dataType" to 1,
                        "bytes" to null,
                        "message" to msg.obj as String
                    )
                    weakReference.get()?.let {
                        val msg = it.mMainHandler.obtainMessage(MSG_ON_MESSAGE, 0, 0, map)
                        if (msg != null) {
                            msg.sendToTarget()
                        }
                    }
                }

                MSG_RECEIVE_FOTA -> {
                    val wifiPlugin: WifiPlugin? = weakReference.get()
                    if (wifiPlugin != null) {
                        // arg1 carries the start offset, and obj carries the transfer id captured
                        // when the request arrived.
                        wifiPlugin.sendOtaData(msg.arg1, msg.obj as Long)
                    }
                }
            }
        }
    }

    /**
     * Runs on the worker thread. With old set to 1, every binary frame is forwarded as type 2 with
     * dataType 2. Otherwise the frame is parsed and handled by command number, and numbers not
     * listed are ignored. Any exception, bad JSON included, is logged and the frame is dropped.
     */
    private fun onMessageReceived(byteArray: ByteArray) {
        try {
            if (socketListener.getOld() != null && socketListener.getOld() == 1) {
                // 旧版本
                val oldData = mutableMapOf<String, Any?>(
                    "type" to EVENT_TYPE_DATA_MESSAGE,
                    "dataType" to 2,
                    "bytes" to byteArray,
                    "message" to ""
                )
                mMainHandler.obtainMessage(MSG_ON_MESSAGE, 0, 0, oldData)
                    .sendToTarget()
            } else {
                // 处理客户端信息
                receiveData.clear()
                receiveData.init(byteArray)
                val cmder = receiveData.getCmder()
                if (cmder == 1) {
                    Log.d(TAG, "Handshake return")
                    val data = mutableMapOf<String, Any?>(
                        "type" to EVENT_TYPE_HAND_SHAKE,
                        "message" to receiveData.getJsonStr()
                    )
                    mMainHandler.obtainMessage(MSG_ON_MESSAGE, 0, 0, data)
                        .sendToTarget()
                } else if (cmder == 2) {
                    Log.d(TAG, "received devices request hand!")
                    val deviceData = JSONObject()
                    // Answers the device's handshake request with command 1, carrying the token
                    // and a Unix time in seconds.
                    deviceData["token"] = socketListener.getToken()
                    val stamp = System.currentTimeMillis() / 1000 // 秒时间戳
                    deviceData["stamp"] = stamp
                    val deviceDataResponse = WifiDataVo(1, deviceData.toJSONString())
                    Log.d(TAG, "send hand  =" + Utils.bytesToHexStr(deviceDataResponse.toWriteData()))
                    sendDataToWifi(deviceDataResponse)
                } else if (cmder == 3) {
                    Log.d(TAG, "Receive return heartbeat")
                    if (heartReceiveData == null) {
                        heartReceiveData = WifiDataVo(3)
                    }
                    // The heartbeat is echoed back to the device before it is reported.
                    sendDataToWifi(heartReceiveData!!)
                    // 提示数据
                    val tipData = mutableMapOf<String, Any?>(
                        "type" to EVENT_TYPE_HEART_BEAT,
                        "message" to receiveData.getJsonStr()
                    )
                    mMainHandler.obtainMessage(MSG_ON_MESSAGE, 0, 0, tipData)
                        .sendToTarget()
                } else if (cmder == 4) {
                    Log.d(TAG, "STOP_WIFI_REPLY received, cancelling fallback, closing server")
                    val signPrase = mutableMapOf<String, Any?>(
                        "type" to EVENT_TYPE_STOP_WIFI_REPLY,
                        "message" to receiveData.getJsonStr()
                    )
                    mMainHandler.obtainMessage(MSG_ON_MESSAGE, 0, 0, signPrase)
                        .sendToTarget()

                    try {
                        Log.i(TAG, "run: releaseWifi")
                        val connectWifiUtils = ConnectWifiUtils.initialize(context)
                        connectWifiUtils.releaseWifi()
                        Log.i(TAG, "run: releaseWifi finish ")
                    } catch (e: Exception) {
                        Log.w(TAG, "releaseWifi error ", e)
                    }
                    // Close server on STOP_WIFI_REPLY
                    releaseFileStream("stop wifi reply")
                    mMainHandler.post {
                        closeSocketServer()
                    }
                } else if (cmder == 13) {
                    val message = receiveData.getJsonStr()
                    val bindData = receiveData.getBinData()
                    saveFileData(message, bindData)
                } else if (cmder == 12) {
                    Log.d(TAG, "Receive downloaded file reply")
                    val jsonObject = JSON.parseObject(receiveData.getJsonStr())
                    val status = jsonObject.getIntValue("status")
                    // A zero status produces no event here; completion is then reported by
                    // saveFileData. A non-zero status is reported as finish with code -2.
                    if (status != 0) {
                        val downData = mutableMapOf<String, Any?>(
                            "type" to EVENT_TYPE_DOWNLOADED_FINISH,
                            "code" to -2,
                            "message" to receiveData.getJsonStr(),
                            "status" to status
                        )
                        mMainHandler.obtainMessage(
                            MSG_ON_MESSAGE,
                            0,
                            0,
                            downData
                        ).sendToTarget()
                    }
                } else if (cmder == 11) {
                    Log.d(TAG, "Receive the file information returned by the device")
                    val fileList = mutableMapOf<String, Any?>(
                        "type" to EVENT_TYPE_FILE_LIST,
                        "message" to receiveData.getJsonStr(),
                        "bin" to receiveData.getBinData()
                    )
                    mMainHandler.obtainMessage(MSG_ON_MESSAGE, 0, 0, fileList)
                        .sendToTarget()
                } else if (cmder == 14) {
                    Log.d(TAG, "Deleted File")
                    val deleteData = mutableMapOf<String, Any?>(
                        "type" to EVENT_TYPE_DELETE_FILE,
                        "code" to -2,
                        "message" to receiveData.getJsonStr()
                    )
                    mMainHandler.obtainMessage(MSG_ON_MESSAGE, 0, 0, deleteData)
                        .sendToTarget()
                } else if (cmder == 16) {
                    Log.d(TAG, "FOTA result")
                    val otaData = mutableMapOf<String, Any?>(
                        "type" to EVENT_TYPE_OTA_CALLBACK,
                        "code" to 0,
                        "message" to receiveData.getJsonStr()
                    )
                    mMainHandler.obtainMessage(MSG_ON_MESSAGE, 0, 0, otaData)
                        .sendToTarget()
                } else if (cmder == 18) {
                    Log.d(TAG, "Receive FOTA data request: " + this@WifiPlugin.mHandler)
                    val jsonObject = JSON.parseObject(receiveData.getJsonStr())
                    val start = jsonObject.getIntValue("start")
                    // Each request gets a new id; sendOtaData compares against it and stops a
                    // transfer that cannelOta or a later request has superseded.
                    tranformid = System.currentTimeMillis()
                    this@WifiPlugin.mHandler.obtainMessage(MSG_RECEIVE_FOTA, start, 0, tranformid)
                        .sendToTarget()
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "revice msg error ", e)
        }
    }

    /**
     * Streams the image from offset to end of file in packets of up to 1280 bytes as command 18.
     * Each packet carries JSON offset and length plus the bytes. Before each send it reports
     * progress as a percentage string of otaFileSize. Example: otaFileSize 2560 and offset 1280
     * give "50.0". It stops when the id no longer matches tranformid or a send fails.
     */
    private fun sendOtaData(offSet: Int, sessionId: Long) {
        var offset = offSet
        if (readBuffer == null) {
            this.readBuffer = ByteArray(1280)
        }
        try {
            // Offsets at or beyond the announced size send nothing.
            if (offset.toLong() < this.otaFileSize!!.toLong()) {
                if (randomAccessFile != null) {
                    randomAccessFile!!.seek(offset.toLong())
                }
                var len: Int
                while ((randomAccessFile!!.read(readBuffer).also {
                        len = it
                    }) != -1) {
                    val wifiData = WifiDataVo(
                        18, "{\"offset\":" + offset + ",\"length\":" + len + "}"
                    )
                    // Progress uses the offset before this chunk is added.
                    val data = "%.1f".format(offset * 100.0f / this.otaFileSize!!)
                    //提示给用户的数据
                    val progressData = mutableMapOf<String, Any?>(
                        "type" to EVENT_TYPE_OTA_PROGRESS,
                        "progress" to data,
                        "offSet" to offset
                    )
                    mMainHandler.obtainMessage(MSG_ON_MESSAGE, 0, 0, progressData)
                        .sendToTarget()
                    offset += len
                    val signData = ByteArray(len)
                    System.arraycopy(readBuffer!!, 0, signData, 0, len)
                    wifiData.setBinData(signData)
                    // Checked after reading but before sending, so a cancelled transfer sends no
                    // further packet.
                    if (sessionId != tranformid) {
                        return
                    }
                    if (!sendDataToWifi(wifiData)) {
                        Log.e(TAG, "send error")
                        return
                    }
                }
            }
        } catch (e: IOException) {
            Log.e(TAG, "file exception ", e)
        }
    }


    /**
     * Writes one command-13 chunk described by JSON offset, length and session. Comparing the
     * chunk with the file's current length gives three cases. A gap asks the device to resend from
     * the current length. A chunk already fully on disk is skipped. An overlap or append writes
     * only the bytes past the current length. A write error ends the download with code -1.
     */
    private fun saveFileData(jsonStr: String, binData: ByteArray) {
        if (receiveFilePath == null) {
            Log.d(TAG, "not found file ")
            return
        }
        fileInfo = JSONObject.parseObject(jsonStr)
        val start = fileInfo!!.getLong("offset")
        val saveDataLen = fileInfo!!.getInteger("length")
        val session = fileInfo!!.getLong("session")
        val end = start + saveDataLen
        if (mDownloadFile == null) {
            Log.d(TAG, "saveFileData mDownloadFile == null, new again!")
            mDownloadFile = File(receiveFilePath)
        }
        val length = if (mDownloadFile!!.exists()) {
            mDownloadFile!!.length()
        } else {
            0L
        }
        // Example: 1000 bytes on disk and a chunk at offset 2048 send command 15 with session and
        // scene, then a new command 12 from 1000 to fileSize; this chunk is dropped.
        if (length < start) {
            // 已存的文件长度小于本包的start偏移，需从已存长度重新请求数据
            val deleteData = JSONObject()
            deleteData["session"] = session
            deleteData["scene"] = scene
            sendDataToWifi(WifiDataVo(15, deleteData.toJSONString()))
            deleteData.clear()
            deleteData["session"] = session
            deleteData["scene"] = scene
            deleteData["start"] = length
            deleteData["end"] = fileSize
            sendDataToWifi(WifiDataVo(12, deleteData.toJSONString()))
            return
        }
        // Example: with 4096 bytes on disk, a chunk covering 2048 to 3072 is ignored.
        if (length >= end) {
            // 写的end偏移小于已存的文件长度 忽略该包数据
            Log.d(TAG, "start >= end")
            return
        }
        try {
            if (mFileOutStream == null) {
                Log.d(TAG, "saveFileData mFileOutStream == null, new again!")
                mFileOutStream = FileOutputStream(receiveFilePath, true)
            }
            // Here start is the count of new bytes, and offset is where they begin inside the
            // chunk. Example: 3000 bytes on disk and a chunk at 2048 with length 1024 give end
            // 3072, so 72 bytes are written from chunk offset 952.
            val start = (end - length).toInt()
            val offset = saveDataLen - start

            mFileOutStream!!.write(binData, offset, start)
            val currentTimeMillis = System.currentTimeMillis()
            // At most one progress event per transmissionFrequency ms, except that a chunk ending
            // exactly at fileSize always reports.
            if (currentTimeMillis - lastTimeMills > transmissionFrequency || (fileSize != null) && fileSize == end) {
                val saveDataLen = end - lastSaveDataSize
                val fileLen = currentTimeMillis - lastTimeMills
                lastTimeMills = currentTimeMillis
                // Progress is an integer percent; speed is bytes per millisecond since the last
                // event. Example: 30000 bytes over 1500 ms give 20.
                val data = (100 * end / fileSize!!).toInt()
                val speed = if (lastTimeMills.toInt() != 0 && fileLen > 0) (saveDataLen / fileLen).toInt() else 0
                Log.d(TAG, "start: " + length + ", end: " + end + ", fileSize: " + fileSize)
                val progressData = mutableMapOf<String, Any?>(
                    "type" to EVENT_TYPE_SAVE_FILE_PROGRESS,
                    "progress" to data,
                    "dataLen" to end,
                    "speed" to speed
                )
                mMainHandler.obtainMessage(MSG_ON_MESSAGE, 0, 0, progressData)
                    .sendToTarget()
                lastSaveDataSize = end
            }
        }catch (e: FileNotFoundException) {
            Log.w(TAG, "saveFileData FileNotFoundException: ", e)
            return reportSaveFailure(e)
        } catch (e: IOException) {
            Log.w(TAG, "saveFileData IOException: ", e)
            return reportSaveFailure(e)
        }
        // Finish code 0 is sent once a chunk reaches fileSize; the stream stays open until
        // releaseFileStream.
        if (end >= fileSize!!) {
            val downData = mutableMapOf<String, Any?>(
                "type" to EVENT_TYPE_DOWNLOADED_FINISH,
                "code" to 0,
                "message" to "success"
            )
            mMainHandler.obtainMessage(MSG_ON_MESSAGE, 0, 0, downData)
                .sendToTarget()
        }
    }

    /**
     * Sends only when a client connection is stored and has a remote address. Otherwise it returns
     * false without sending, and callers such as downFileList and sendOtaData use that result to
     * roll back or stop.
     */
    private fun sendDataToWifi(wifiDataVo: WifiDataVo): Boolean {
        if (socketListener.getClientConn() != null && socketListener.getClientConn()
                .getRemoteSocketAddress() != null
        ) {
            socketListener.getClientConn().send(wifiDataVo.toWriteData())
            return true
        }
        return false
    }

    /** A file write that fails ends the download as failed. */
    private fun reportSaveFailure(e: IOException) {
        val downData = mutableMapOf<String, Any?>(
            "type" to EVENT_TYPE_DOWNLOADED_FINISH,
            "code" to -1,
            "message" to e.message
        )
        mMainHandler.obtainMessage(MSG_ON_MESSAGE, 0, 0, downData)
            .sendToTarget()
    }

    private fun closeOtaFile() {
        try {
            randomAccessFile?.close()
        } catch (e: IOException) {
            Log.w(TAG, "randomAccessFile close error!", e)
        }
    }

    /**
     * Closes the download stream if one is open and always drops mDownloadFile. Calling it again
     * does nothing more, and tag only labels the log.
     */
    private fun releaseFileStream(tag: String) {
        if (mFileOutStream != null) {
            Log.d(TAG, "$tag, close fileOutStream")
            try {
                mFileOutStream!!.close()
            } catch (e: IOException) {
                Log.w(TAG, "fileOutStream close error!", e)
            } finally {
                mFileOutStream = null
            }
        }
        mDownloadFile = null
    }

    companion object {
        const val TAG: String = "WifiPlugin"
        /**
         * Limit on error-driven reopens between connectWifi calls.
         */
        private const val MAX_SOCKET_RETRY = 3

        // 以下是Event类型
        //WiFi连接成功或者连接断开
        const val EVENT_TYPE_WIFI_CONNECT: Int = 0

        //Socket连接成功或者连接断开
        const val EVENT_TYPE_SOCKET_CONNECT: Int = 1

        // 发送或接受消息
        const val EVENT_TYPE_DATA_MESSAGE: Int = 2

        //Socket 连接成功后握手
        const val EVENT_TYPE_HAND_SHAKE: Int = 3

        // 心跳包事件
        const val EVENT_TYPE_HEART_BEAT: Int = 4

        // 返回文件文件列表
        const val EVENT_TYPE_FILE_LIST: Int = 5

        // 保存文件进度事件
        const val EVENT_TYPE_SAVE_FILE_PROGRESS: Int = 6

        //文件下载完成
        const val EVENT_TYPE_DOWNLOADED_FINISH: Int = 7

        //删除文件
        const val EVENT_TYPE_DELETE_FILE: Int = 8

        // FOTA升级回调
        const val EVENT_TYPE_OTA_CALLBACK: Int = 9

        // FOTA传输的进度
        const val EVENT_TYPE_OTA_PROGRESS: Int = 10

        /**
         * Event sent when the device confirms stopWifi with command 4.
         */
        const val EVENT_TYPE_STOP_WIFI_REPLY: Int = 11

        /**
         * Event type of the maps built by getWifiStatus.
         */
        const val EVENT_TYPE_WIFI_STATUES: Int = 12

        /**
         * The same number means different things on each handler. 1000 carries bytes on mHandler
         * but event maps on mMainHandler. 1001 carries text on mHandler but drives status polling
         * on mMainHandler.
         */
        private const val MSG_ON_MESSAGE = 1000
        private const val MSG_ON_MESSAGE_STRING = 1001
        private const val MSG_RECEIVE_FOTA = 1002
        /**
         * Delay after which stopWifi closes the server if no reply has arrived.
         */
        private const val STOP_WIFI_FALLBACK_TIMEOUT_MS = 3000L

    }
}
