package com.torsazo.ticdevice.adapter

import android.content.Context
import android.os.Handler
import com.google.gson.Gson
import com.torsazo.ticdevice.TicWatchEventListener
import com.torsazo.ticdevice.callback.OtaCallback
import com.torsazo.ticdevice.callback.WatchConnectionCallback
import com.torsazo.ticdevice.device.TicWatchDeviceImpl
import com.torsazo.ticdevice.model.DeviceType
import com.torsazo.ticdevice.model.RecordState
import com.yc.nadalsdk.ble.open.UteBleClient
import com.yc.nadalsdk.scan.UteScanDevice
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.util.concurrent.ConcurrentHashMap

class TicWatchAdapter {

    companion object {
        private const val TAG = "TicWatchAdapter"
        private const val DEFAULT_SCAN_TIME = 10_000L
        private const val AUTO_SYNC_CHUNK_SIZE = 1600
    }

    /**
     * lateinit, so reading it before it is assigned throws UninitializedPropertyAccessException.
     */
    lateinit var context: Context
    private lateinit var deviceType: DeviceType
    private var userId: String? = null
    private var connectionCallback: WatchConnectionCallback? = null
    private var eventListener: TicWatchEventListener? = null
    private var otaCallback: OtaCallback? = null
    private var isInitialized = false
    private var uteBleClient: UteBleClient? = null
    /**
     * Volatile makes a write on one thread visible to reads on others, but a read-then-write
     * sequence is still not atomic.
     */
    @Volatile private var recordState: RecordState? = null
    /**
     * One Gson instance is reused; Gson can be shared across threads.
     */
    private val gson = Gson()
    /**
     * lateinit like context; it must be assigned before any use.
     */
    lateinit var handler: Handler

    /**
     * ConcurrentHashMap rejects null keys and values, so a put with a null address or device
     * throws NullPointerException.
     */
    private val scannedDevices = ConcurrentHashMap<String, UteScanDevice>()  // Cache of scanned devices
    private val lastReportTime = ConcurrentHashMap<String, Long>()           // Last report time for scanned devices
    /**
     * Only the key matters here; the Boolean value lets this map act as a thread-safe set of
     * addresses.
     */
    private val rejectedAddresses = ConcurrentHashMap<String, Boolean>()     // Rejected device addresses
    private val connectedDevices = ConcurrentHashMap<String, TicWatchDeviceImpl>()  // Connected devices (address -> device impl)

    // Download-related fields
    private var downloadOutputStream: FileOutputStream? = null
    @Volatile private var isDownloading = false
    /**
     * An Int, so the size cannot exceed Int.MAX_VALUE (2,147,483,647) bytes.
     */
    private var downloadTotalSize = 0  // Total expected file size
    private var downloadReceivedSize = 0      // Bytes received so far
    private var downloadFilePath: String? = null   // Download file path
    private var downloadSessionId = 0             // Current CLIP session ID
    private var pendingFileListPages: List<ClipProtocolHandler.FileInfo>? = null  // Pending file list results

    // Current device address
    private var currentDeviceAddress: String? = null

    // ===== OTA state fields =====
    /** True while an OTA update is running */
    @Volatile private var isOtaRunning = false
    
    // ===== Pairing state fields =====
    /** Flag indicating pairing request is in progress */
    @Volatile private var isPairingInProgress = false
    
    /** Flag indicating pairing has been deferred */
    @Volatile private var isPairingDeferred = false

    // ===== Scanning state field =====
    @Volatile private var isScanning = false

    // ===== Disconnecting state field =====
    /** True while a disconnect is in progress */
    @Volatile private var isDisconnecting = false

    // ===== CLIP channel readiness =====
    /** Whether the CLIP channel is ready for commands */
    @Volatile private var clipChannelReady = false

    // ===== Connection generation counter =====
    private var connectionGeneration = 0L

    // ===== CLIP Auto-sync state =====

    /** Session ID of the auto-sync transfer */
    private var autoSyncSessionId = 0

    /** Session ID of the current CLIP action */
    private var currentSessionId = 0

    /** Auto-sync instance ID */
    private var autoSyncInstanceId = 0L

    /** Set when auto-sync is interrupted */
    private var autoSyncInterrupted = false

    /** Streaming-only flag */
    private var autoSyncStreamOnly = false

    /** File list paging counters */
    private var fileListTotals = 0  // Total expected files
    private var fileListReceived = 0  // Files received so far

    private var autoSyncFilePath: String? = null       // Auto-sync temp file path
    private var autoSyncRaf: RandomAccessFile? = null  // Auto-sync streaming write file handle
    /**
     * Nullable, so an unknown total stays distinct from a total of 0.
     */
    private var autoSyncTotalSize: Int? = null         // Auto-sync total bytes to receive
    /**
     * An Int, like the total, so offsets are capped at Int.MAX_VALUE.
     */
    private var autoSyncOffset = 0   // Auto-sync file write offset

    /** Chunk receiving state (accumulates raw data until full chunk is reached) */
    private var autoSyncChunkBuffer: ByteArray? = null
    private var autoSyncChunkReceivedBytes = 0
    private var autoSyncChunkStart = 0  // Start offset of the current chunk

    /** Idle timeout for auto-sync data reception */
    private lateinit var autoSyncTimeoutRunnable: Runnable

    /** Set when auto-sync should be finished after it stops */
    private var autoSyncFinishAfterStop = false

    /** Callback for parsed CLIP protocol results. */
    private lateinit var clipParseCallback: ClipParseCallback
}
