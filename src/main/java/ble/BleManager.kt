/*
 * Drives one connected recorder through a shared BLE controller and turns its callbacks into
 * RecordNotifier events. Construction runs initialize once, which prepares config and logging,
 * starts the controller with a stored key, registers every listener and loads saved resume data.
 * Public methods mostly check for a connected device and then issue controller commands. Listener
 * callbacks write shared fields such as currentDevice, the hotspot details, bleStatus and
 * retryCount, which later calls read. A download first fills downloadList, then either starts over
 * Bluetooth at once or turns on the device hotspot; in the hotspot case the transfer begins only
 * when the WiFi status callback reports CONNECTED, and a cancelled hotspot falls back to
 * Bluetooth.
 */
package ble

import android.app.Application
import android.bluetooth.BluetoothGatt
import android.content.Context
import android.net.Network
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import app.ble.BleController
import app.listener.BleCallback
import app.listener.ConnectListener
import app.listener.DeviceListener
import app.listener.FilesListener
import app.listener.OtaListener
import app.listener.ScanListener
import com.brivovio.sparknote.R
import com.nveasy.audio.Constants
import com.nveasy.ble.data.ErrorType
import com.nveasy.ble.data.NvEasyBleDevice
import com.nveasy.ble.data.NvEasyDownloadFile
import com.nveasy.ble.data.NvEasyFile
import com.nveasy.ble.exception.BleException
import com.nveasy.ble.exception.FilesReceiverException
import com.nveasy.ble.exception.OTAException
import ble.RecordChannelKt.cleanRealtimeData
import ble.RecordChannelKt.handleAudioStream
import ble.RecordChannelKt.handleFileList
import ble.RecordChannelKt.handleFileStream
import ble.RecordChannelKt.processPending
import ble.RecordChannelKt.removePendingDelete
import ble.RecordChannelKt.startDownload
import ble.RecordChannelKt.startFileDownload
import ble.RecordChannelKt.stopRecord
import ble.RecordNotifier.OtaState
import ble.RecordNotifier.TransferError
import media.opus.ConfigStore
import media.opus.LogReporter
import media.opus.OggOpusWriter
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.locks.ReentrantLock

/**
 * All outward events go to eventHandler, and every callback registered in registerCallbacks
 * forwards to it. The instance is built around one Application, which it uses for config, logging,
 * string resources and the WiFi system service.
 */
class BleManager(
    private val application: Application,
    val eventHandler: RecordNotifier,
    val audioUtils: RecordPaths
) {
    companion object {
        const val TAG = "BleManager"
        /**
         * readApiKey returns this when the stored key is missing, blank or cannot be read.
         */
        const val DEFAULT_APP_KEY = "YOUR_NV_EASY_BLE_APP_KEY"
        /**
         * The ConfigStore entry that readApiKey reads the controller key from.
         */
        const val API_KEY_NAME = "nv_easy_ble_api_key"
    }

    var recordStopTime: Long = 0
    var recordStartTime: Long = 0
    /**
     * The hotspot fields below are filled only by onWifiOpened and cleared by resetWifiState.
     * connectWifi refuses to run while the server IP is blank or the server port is 0.
     */
    private var wifiServerIp: String? = null
    private var wifiServerPort: Int = 0
    private var wifiClientIp: String? = null
    private var wifiClientPort: Int = 0
    private var wifiSsid: String? = null
    private var wifiSsidPassword: String? = null
    /**
     * SN of the file being resumed or downloaded, where 0 means none. fallbackToBluetooth,
     * finishDownload, startWifiDownload and updateResumeOffset all skip their resume work when it
     * is 0.
     */
    var currentSn: Int = 0
    /**
     * Resume point for currentSn, set by updateResumeOffset to the on-disk length of
     * currentFilePath. It must be above 0 before finishDownload saves resume info or
     * startWifiDownload applies an offset.
     */
    var fileOffset: Int = 0
    var lastFileName: String? = null
    var currentFilePath: String? = null
    
    /**
     * Set on each successful connect. downloadViaWifi reloads resume info only while this is
     * non-null.
     */
    var deviceMac: String? = null

    // 重试相关变量
    var retryCount: Int = 0
    /**
     * With a limit of 3, the fourth consecutive timeout stops the download instead of retrying.
     */
    private val MAX_RETRY_COUNT: Int = 3
    /**
     * retryDownloadDelayed adds another 500 ms, so a retried download is issued about 2.5 s after
     * the timeout.
     */
    private val RETRY_DELAY_MS: Long = 2000
    
    val sentBytes: AtomicLong = AtomicLong(0)
    val pendingBytes: AtomicLong = AtomicLong(0)
    /**
     * Cleared at the start of every WiFi download in startWifiDownload.
     */
    val convertQueue: ArrayList<PendingConvertFile> = ArrayList()
    val transferLock: ReentrantLock = ReentrantLock()

    /**
     * The three key levels match the arguments onDeleteFile passes to removePendingDelete: device
     * MAC, then SN, then file name.
     */
    val pendingDeletes: MutableMap<String, MutableMap<Int, MutableMap<String, Long>>> = mutableMapOf()
    val pendingDeletesLoaded: AtomicBoolean = AtomicBoolean(false)
    /**
     * Bound to the main looper, so the delayed file-list request, the retry steps and the
     * exception state update all run on the main thread.
     */
    val mainHandler: Handler = Handler(Looper.getMainLooper())
    @Volatile
    var pendingTask: Runnable? = null

    val deleteQueueGeneration: AtomicLong = AtomicLong(0)

    /**
     * Makes initialize a no-op after its first run on this instance.
     */
    private val initialized = AtomicBoolean(false)
    
    // SDK 实例
    val sdk: BleController = BleController.getInstance(application)
    
    // 设备相关
    private val deviceMap = mutableMapOf<String, NvEasyBleDevice>()
    /**
     * Set on connect success. On disconnect it is cleared only while no WiFi transfer is active.
     * requireDevice gates most commands on it.
     */
    var currentDevice: NvEasyBleDevice? = null
    /**
     * Reset on every connect and on a disconnect outside a WiFi transfer, then set once in
     * onBlePrepared, so the check there passes at most once per connection.
     */
    private var fileListRequested = false
    var deviceId: String = ""
    
    /**
     * Device file list. downloadFiles and downloadViaWifi refuse to start while it is empty, and
     * retryDownload rebuilds downloadList from it.
     */
    var files: ArrayList<NvEasyFile> = arrayListOf()
    /**
     * The exact list handed to sdk.downloadFiles. Its order matters: startWifiDownload moves the
     * resumed SN to the front.
     */
    val downloadList: ArrayList<NvEasyDownloadFile> = arrayListOf()
    /**
     * Stays -1 until the first successful connect copies the device type.
     */
    var deviceType: Int = -1
    /**
     * The last value from onSwitch, or the second value of onUpdateBattery, whichever arrived most
     * recently.
     */
    var bleStatus: Int = 0

    // 参数
    var channel: Constants.Channels = Constants.Channels.mono
    
    /**
     * Closed and nulled before each new download and when the hotspot starts opening.
     * finishDownload flushes it before the resume offset is measured.
     */
    var downloadStream: FileOutputStream? = null

    var deviceName: String = ""
    /**
     * True from the start of a hotspot download until STOPPING, STOPPED, CANCELLED, closeWifi or
     * an empty download list clears it. While it is true, a BLE disconnect keeps currentDevice so
     * the transfer can continue.
     */
    var wifiTransferActive: Boolean = false
    /**
     * Java callers see the getter as isPaused.
     */
    @get:JvmName("isPaused")
    var paused: Boolean = false
    var fileNumber: Int = 0
    /**
     * The count shown by showTransferNotification; downloadFiles sets it to the number of matched
     * files.
     */
    var fileCount: Int = 0
    var oggWriter: OggOpusWriter? = null
    var oggFilePath: String? = null
    var savePath: String = ""
    var sessionName: String = ""


    var realtimeWriter: OggOpusWriter? = null

    var realtimeFilePath: String = ""
    var realtimeFileName: String = ""
    /**
     * fileIndex and fileName are overwritten by each onRecordWithSN callback (from i7 and its
     * fileName).
     */
    var fileIndex: Int = 0
    var fileName: String = ""
    
    /**
     * Entry type for convertQueue. The JvmName annotations give Java callers these getter names
     * instead of the defaults derived from the property names.
     */
    data class PendingConvertFile(
        @get:JvmName("getOpusFilePathText") val opusFilePath: String,
        @get:JvmName("getCurrentPacketIndex") val currentPacket: Int,
        @get:JvmName("getTotalPacketCount") val totalPackets: Int,
        @get:JvmName("getDurationSeconds") val fileDuration: Int,
        @get:JvmName("getSceneType") val scene: Int,
        @get:JvmName("getRecordStartTimeText") val recordStartTime: String,
        @get:JvmName("getFileIndexNumber") val fileIndex: Int,
        @get:JvmName("getFileNameText") val fileName: String,
        @get:JvmName("getDeviceIdentifier") val deviceId: String
    )

    /**
     * On a missing device this emits one "device not connected" transfer error and returns null,
     * so callers write `requireDevice() ?: return` and need no message of their own.
     */
    private fun requireDevice(): NvEasyBleDevice? {
        val device = currentDevice
        if (device == null) {
            eventHandler.onTransferError("设备未连接")
            return null
        }
        return device
    }

    /**
     * Runs at construction, so the listeners are registered before any public method can be
     * called.
     */
    init {
        initialize()
    }

    /**
     * The order matters: ConfigStore is attached before readApiKey reads from it, and the
     * controller is initialized with the key before listeners are set and resume info is loaded.
     */
    private fun initialize() {
        if (!initialized.compareAndSet(false, true)) return

        ConfigStore.attach(application)
        LogReporter.getInstance().setup(application)

        // 设置 AppKey
        val appKey = readApiKey()
        sdk.initialize(appKey)

        // 注册回调
        registerCallbacks()

        // 加载断点续传信息
        DownloadManager2.loadResumeInfo(this)

        // 关闭WiFi
        sdk.setWifiEnabled(false)

        Log.d(TAG, "BleManager initialized")
    }

    /**
     * Passes currentDevice straight through, even when it is null.
     */
    fun clearConnection() {
        sdk.factoryReset(currentDevice)
    }
    
    /**
     * 回退到蓝牙下载
     * @return true 表示成功切回蓝牙下载，false 表示回退失败
     */
    private fun fallbackToBluetooth(): Boolean {
        // Picks the SN to continue with, turns the hotspot off, stops the current download and
        // rebuilds downloadList for Bluetooth before restarting. For example, with downloadList
        // holding SN 7 then SN 9, startSn is 7.
        val device = currentDevice ?: run {
            Log.e(TAG, "回退失败：currentDevice为空")
            return false
        }
        
        // 确定要继续下载的文件SN
        val startSn: Int = if (downloadList.isNotEmpty()) {
            downloadList.first().sn
        } else {
            if (currentSn != 0) currentSn else 0
        }
        
        // No queued file and no currentSn means there is nothing to resume, so the hotspot is left
        // untouched.
        if (startSn == 0) {
            Log.e(TAG, "回退失败：无法确定需要继续下载的文件SN")
            return false
        }
        
        // The hotspot is switched off and the running download stopped before startFileDownload
        // rebuilds the list.
        sdk.setWifiOptions(device, false, true)
        sdk.stopDownload(device)

        startFileDownload(this, startSn, false)
        
        // startFileDownload(…, false) is expected to refill downloadList; if it did not, there is
        // nothing to send.
        if (downloadList.isEmpty()) {
            Log.e(TAG, "回退失败：未找到下载文件")
            return false
        }
        
        try {
            // 显示传输通知
            showTransferNotification()
            sdk.downloadFiles(device, downloadList, false)
            Log.d(TAG, "已切回蓝牙下载")
            return true
        } catch (e: Exception) {
            Log.e(TAG, "回退到蓝牙下载失败: ${e.message}")
            eventHandler.onTransferStopped()
            eventHandler.onTransferError("回退到蓝牙下载失败: ${e.message}")
            return false
        }
    }
    
    /**
     * Reads the phone's WiFi radio state, not the recorder's. On any exception it returns true, so
     * a failed check never blocks a WiFi download.
     */
    private fun isWifiEnabled2(application: Application): Boolean {
        return try {
            val wifiManager = application.getSystemService(Context.WIFI_SERVICE) as WifiManager
            wifiManager.isWifiEnabled
        } catch (e: Exception) {
            Log.e(TAG, "检查WiFi状态失败: ${e.message}")
            true // 默认假设WiFi开启
        }
    }

    fun cancelTransfer() {
        sdk.queryDeviceStorage(currentDevice)
    }

    fun isWifiOn(): Boolean {
        return isWifiEnabled2(application)
    }

    /**
     * Skipped when fileCount is 0 or negative. A missing or blank device name falls back to
     * the default title string.
     */
    private fun showTransferNotification() {
        if (fileCount <= 0) return
        val deviceTitle = currentDevice?.name
            ?.trim()
            ?.ifEmpty { application.resources.getString(R.string.card_transfer_device_default) }
            ?: application.resources.getString(R.string.card_transfer_device_default)
        TransferNotifier.show(application, deviceTitle, fileCount)
    }

    fun pauseTransfer() {
        sdk.querySwitch(currentDevice)
    }
    
    /**
     * 连接WiFi热点
     */
    fun connectWifi(network: Network) {
        // Uses the hotspot details captured in onWifiOpened. A null client IP is sent as an empty
        // string, and a refusal is only logged, never reported to eventHandler.
        val device = requireDevice() ?: return
        val serverIp = wifiServerIp
        val serverPort = wifiServerPort
        if (serverIp.isNullOrBlank() || serverPort == 0) {
            Log.e(TAG, "WiFi连接失败：热点信息不完整")
            return
        }
        val accepted = sdk.connectWifi(
            device,
            network,
            serverIp,
            serverPort,
            wifiClientIp ?: "",
            wifiClientPort
        )
        if (!accepted) {
            Log.e(TAG, "WiFi传输连接建立失败")
        }
    }
    
    /**
     * 检查BLE连接状态
     */
    fun isConnected(): Boolean = currentDevice?.hasState(6) == true

    fun stopWifiTransfer() {
        sdk.queryBleName(currentDevice)
    }

    fun pauseDownload() {
        sdk.queryBluetoothName(currentDevice)
    }

    fun disableWifi() {
        sdk.queryOffTime(currentDevice)
    }
    
    /**
     * 重新连接WiFi
     */
    fun reconnectWifi(): Boolean {
        // Also returns false when no device is connected; requireDevice has already reported that
        // case.
        val device = requireDevice() ?: return false
        val ready = sdk.reconnectWifi(device)
        if (!ready) {
            Log.e(TAG, "重连WiFi失败")
        }
        return ready
    }

    /**
     * True only means the command was sent, not that the device accepted the mark.
     */
    fun sendRecordMark(): Boolean {
        val device = requireDevice() ?: return false
        sdk.markRecord(device)
        Log.d(TAG, "recordMark sent, mac=${device.mac}")
        return true
    }
    
    /**
     * Wires every controller listener to this instance. All of them must be set before the
     * controller delivers events, which is why initialize calls this method.
     */
    private fun registerCallbacks() {
        sdk.setScanListener(object : ScanListener {
            override fun onScanning(bleDevice: NvEasyBleDevice) {
                // A repeated scan result for the same MAC replaces the earlier device object.
                deviceMap[bleDevice.mac] = bleDevice
                val inConnectedList = bleDevice.hasState(6)
                eventHandler.onDeviceFound(bleDevice.mac, bleDevice.name, inConnectedList)
            }

            override fun onScanFinished(scanResultList: List<NvEasyBleDevice>) {
                Log.d(TAG, "scan finished, size=${scanResultList.size}")
            }

            override fun onScanStarted(success: Boolean) {
                Log.d(TAG, "scan started: $success")
            }
        })

        sdk.setConnectListener(object : ConnectListener {
            override fun onStartConnect(bleDevice: NvEasyBleDevice) {
                Log.d(TAG, "start connect ${bleDevice.mac}")
            }

            override fun onConnectFail(bleDevice: NvEasyBleDevice, exception: BleException) {
                // Every failure is reported with code 1; the exception itself is not forwarded.
                eventHandler.onConnectFailed(bleDevice.mac, 1)
            }

            override fun onConnectSuccess(bleDevice: NvEasyBleDevice, gatt: BluetoothGatt, status: Int) {
                // Device fields and fileListRequested are reset before DownloadManager2 and
                // eventHandler hear about the connection, so both see the new device state.
                currentDevice = bleDevice
                deviceId = bleDevice.mac
                deviceType = bleDevice.deviceType
                deviceMac = bleDevice.mac
                fileListRequested = false
                DownloadManager2.onDeviceConnected(this@BleManager, bleDevice)
                eventHandler.onConnected(bleDevice.mac, bleDevice.name)
            }

            override fun onDisConnected(isActive: Boolean, device: NvEasyBleDevice, gatt: BluetoothGatt, status: Int) {
                Log.d(TAG, "onDisConnected wifiEnable=${wifiTransferActive}, device.mac=${device.mac}, device.name=${device.name}")
                // During a hotspot transfer the BLE link can drop while the download continues, so
                // currentDevice is kept for startWifiDownload and fallbackToBluetooth. Realtime
                // cleanup and the disconnect event happen either way.
                if (!wifiTransferActive) {
                    currentDevice = null
                    fileListRequested = false
                }
                cleanRealtimeData(this@BleManager)
                eventHandler.onDisconnected(device.mac, device.name)
            }
        })

        sdk.setDeviceListener(object : DeviceListener {
            override fun onReadDeviceInfo(
                device: NvEasyBleDevice,
                role: String,
                leftEPMac: String,
                rightEPMac: String,
                caseMac: String,
                authSN: String,
                labelSN: String,
                wifiMac: String,
            ) {
            }

            override fun onAuthSN(
                device: NvEasyBleDevice,
                authSN: String,
                bleMac: String,
                wifiMac: String,
                labelSN: String,
            ) {
                // The same forwarding as onInfo in the BleCallback below.
                eventHandler.onDeviceIdentity(authSN, bleMac, wifiMac, labelSN)
            }
            override fun onBleName(device: NvEasyBleDevice, z: Boolean, bleName: String) {
            }
            override fun onMicGain(device: NvEasyBleDevice, z: Boolean, i1: Int, i2: Int, i3: Int) {
            }

            override fun onBound(device: NvEasyBleDevice, z: Boolean, z1: Boolean) {
                // Forwards z1 first and z second, the reverse of the callback's order; onTwoFlags
                // does the same.
                eventHandler.onRecordState(z1, z)
            }
            override fun onRecordMark(
                device: NvEasyBleDevice,
                i1: Int,
                i2: Int,
                s: String?,
                i3: Int,
                i4: Int,
                i5: Int,
            ) {
            }
            override fun onOffTime(device: NvEasyBleDevice, z: Boolean, i1: Int) {
            }
            override fun onDeviceStorage(device: NvEasyBleDevice, l1: Long, l2: Long) {
            }
            override fun onChargeStatus(device: NvEasyBleDevice, i1: Int, i2: Int, i3: Int, i4: Int) {
            }
            override fun onUnbound(device: NvEasyBleDevice, z: Boolean) {
            }
            override fun onFormatStorage(device: NvEasyBleDevice, z: Boolean, l1: Long, l2: Long) {
            }
            override fun onBluetoothName(device: NvEasyBleDevice, z: Boolean, bluetoothName: String) {
            }
            override fun onFactory(device: NvEasyBleDevice, z: Boolean) {
            }
            override fun onStream(device: NvEasyBleDevice, data: ByteArray, channelCount: Int, sampleRate: Int) {
                // Raw audio and its format go straight to handleAudioStream, with no buffering
                // here.
                handleAudioStream(this@BleManager, data, channelCount, sampleRate)
            }
            override fun onPair(device: NvEasyBleDevice, z: Boolean) {
            }
            override fun onRecord(
                device: NvEasyBleDevice,
                i1: Int,
                i2: Int,
                i3: Int,
                i4: Int,
                i5: Int,
                i6: Int,
            ) {
                // Only i1, i2, i5 and i6 are forwarded; i3 and i4 are dropped.
                eventHandler.onTransferProgress(i1, i2, i5, i6)
            }
            override fun onANC(device: NvEasyBleDevice, i1: Int) {
            }
            override fun onCommandFailed(device: NvEasyBleDevice, command: String) {
            }
            override fun onCall(device: NvEasyBleDevice, i1: Int, callNumber: String) {
            }
            override fun onQueryVersion(
                device: NvEasyBleDevice,
                softwareVersion: String,
                hardwareVersion: String,
            ) {
                eventHandler.onVersionInfo(softwareVersion, hardwareVersion)
            }
            override fun onBleFailed(device: NvEasyBleDevice, errorType: ErrorType) {
                // describeError turns the error type into a message; the type itself is not passed
                // on.
                eventHandler.onTransferError(describeError(errorType))
            }
            override fun onDeviceRecord(device: NvEasyBleDevice, i1: Int, i2: Int, i3: Int) {
                eventHandler.onFileStatus(i1, i2, i3)
            }
            override fun onRecordWithSN(
                device: NvEasyBleDevice,
                i1: Int,
                i2: Int,
                i3: Int,
                i4: Int,
                i5: Int,
                i6: Int,
                i7: Int,
                fileName: String,
            ) {
                // Stored before forwarding, so code that reads fileIndex or fileName while
                // handling onFileSaved sees the new values.
                fileIndex = i7
                this@BleManager.fileName = fileName
                eventHandler.onFileSaved(i1, i2, i5, i6, i7, fileName)
            }
            override fun onUpdateBattery(device: NvEasyBleDevice, i1: Int, i2: Int, i3: Int) {
                // Also updates bleStatus, the same field that onSwitch writes.
                bleStatus = i2
                eventHandler.onDataChunk(i1, i2, i3)
            }
            override fun onEQ(device: NvEasyBleDevice, i1: Int) {
            }
            override fun onEDR(device: NvEasyBleDevice, i1: Int, btMac: String, btName: String) {
            }
            override fun onCustom(device: NvEasyBleDevice, command: String, value: String) {
            }
            override fun onSwitch(device: NvEasyBleDevice, i1: Int) {
                bleStatus = i1
                eventHandler.onBleStatus(i1)
            }
            override fun onBlePrepared(device: NvEasyBleDevice) {
                // hasAbility and deviceType results gate which follow-up queries are sent. The
                // offTime and switch queries are sent on every prepared event.
                if (device.hasAbility(31) && !fileListRequested) {
                    fileListRequested = true
                    Log.d(TAG, "onBlePrepared => getFileList")
                }
                sdk.queryOffTime(device)
                sdk.querySwitch(device)
                if (device.deviceType == 1) {
                    sdk.queryEdr(device)
                }
                if (device.hasAbility(26)) {
                    sdk.queryAuthSn(device)
                    sdk.queryBattery(device)
                }
                if (device.hasAbility(23)) {
                    sdk.readDeviceInfo(device)
                }
            }
            override fun onPlay(device: NvEasyBleDevice, i1: Int) {
            }
            override fun onUnpair(device: NvEasyBleDevice, z: Boolean) {
            }
            override fun onButton(device: NvEasyBleDevice, i1: Int, i2: Int) {
            }
            override fun onSetVolume(device: NvEasyBleDevice, i1: Int) {
            }
        })

        sdk.setFilesListener(object : FilesListener {
            override fun onWifiOpened(
                device: NvEasyBleDevice,
                wifiServerIp: String,
                wifiServerPort: Int,
                wifiClientIp: String,
                wifiClientPort: Int,
                wifiSsid: String,
                wifiSsidPassword: String,
            ) {
                // Stored first so that connectWifi, called after eventHandler sees these details,
                // has them available.
                this@BleManager.wifiServerIp = wifiServerIp
                this@BleManager.wifiServerPort = wifiServerPort
                this@BleManager.wifiClientIp = wifiClientIp
                this@BleManager.wifiClientPort = wifiClientPort
                this@BleManager.wifiSsid = wifiSsid
                this@BleManager.wifiSsidPassword = wifiSsidPassword
                eventHandler.onWifiInfo(
                    wifiSsid,
                    wifiSsidPassword,
                    wifiServerIp,
                    wifiServerPort,
                    wifiClientIp,
                    wifiClientPort
                )
            }

            override fun onDeleteFile(device: NvEasyBleDevice, status: Boolean, sn: Int, fileName: String) {
                Log.d(TAG, "删除文件 $fileName status=$status sn=$sn mac=${device.mac}")
                // The pending entry is removed whatever status the device reports.
                removePendingDelete(this@BleManager, device.mac, sn, fileName)
            }

            override fun onFileStream(
                device: NvEasyBleDevice,
                isEnd: Boolean,
                sn: Int,
                totalPackets: Int,
                packetIndex: Int,
                data: ByteArray,
            ) {
                // isEnd is not forwarded, and handleFileStream takes packetIndex before sn, unlike
                // the callback's order.
                handleFileStream(this@BleManager, packetIndex, sn, totalPackets, data)
            }


            override fun onException(device: NvEasyBleDevice, e: FilesReceiverException) {
                Log.e(TAG, "文件操作异常: $e")
                // A null exception type becomes "UNKNOWN" and falls through to UNKNOWN_ERROR. For
                // example, FILE_NOT_EXIST maps to TRANSFER_FAILED and is reported once, with no
                // retry.
                val exceptionType = e.type?.name ?: "UNKNOWN"
                val exceptionDesc = e.toString()
                
                Log.e(TAG, "异常类型: $exceptionType, 异常信息: $exceptionDesc")
                
                // 根据异常类型确定错误类型
                val errorType = when (exceptionType) {
                    "WIFI_CONNECT_ERROR" -> {
                        Log.i(TAG, "Wifi连接出错")
                        TransferError.WIFI_CONNECT_ERROR
                    }
                    "WIFI_OPERATION_TIMEOUT" -> {
                        Log.i(TAG, "打开/关闭Wifi超时")
                        TransferError.WIFI_TIMEOUT
                    }
                    "FILES_LIST_ERROR" -> {
                        Log.i(TAG, "文件列表获取失败")
                        TransferError.FILES_LIST_ERROR
                    }
                    "WIFI_REQUEST_TIMEOUT" -> {
                        Log.i(TAG, "Wifi传输文件超时")
                        TransferError.TRANSFER_FAILED
                    }
                    "BLE_REQUEST_TIMEOUT" -> {
                        Log.i(TAG, "BLE传输文件超时")
                        TransferError.TRANSFER_FAILED
                    }
                    "FILE_NOT_EXIST" -> {
                        Log.i(TAG, "下载的文件不存在")
                        TransferError.TRANSFER_FAILED
                    }
                    else -> TransferError.UNKNOWN_ERROR
                }
                
                // For the two request timeouts, retryDownload sends its own errors, so errorType
                // is only reported for the other types.
                if (exceptionType == "BLE_REQUEST_TIMEOUT" || exceptionType == "WIFI_REQUEST_TIMEOUT") {
                    retryDownload(device)
                } else {
                    // 其他异常情况，不尝试重试
                    eventHandler.onTransferError("文件操作失败: $exceptionDesc", errorType)
                    retryCount = 0
                }

                // Runs on the main thread after every exception, retried or not, with an empty
                // name when no device is connected.
                mainHandler.post {
                    eventHandler.onDeviceStateChanged(0, false, 0, currentDevice?.name ?: "")
                }
            }
            override fun onWifiStatus(device: NvEasyBleDevice, state: FilesListener.WifiState) {
                onWifiStatusChanged(device, state)
            }
            override fun onFinished(device: NvEasyBleDevice, files: List<NvEasyFile>) {
                Log.d(TAG, "文件操作完成")
                // A completed batch resets the counter, so the next timeout starts again from the
                // first retry.
                retryCount = 0
            }
            override fun onFilesList(device: NvEasyBleDevice, nvEasyFilesMeta: List<NvEasyFile>?) {
                // The list may be null; handleFileList receives it unchanged.
                handleFileList(this@BleManager, nvEasyFilesMeta)
            }
        })

        sdk.setBleCallback(object : BleCallback {


            override fun onDetails(
                device: NvEasyBleDevice,
                role: String,
                leftEPMac: String,
                rightEPMac: String,
                caseMac: String,
                authSN: String,
                labelSN: String,
                wifiMac: String,
            ) {
                Log.d(TAG, "DeviceInfo role=$role authSN=$authSN")
            }

            override fun onInfo(device: NvEasyBleDevice, authSN: String, bleMac: String, wifiMac: String, labelSN: String) {
                eventHandler.onDeviceIdentity(authSN, bleMac, wifiMac, labelSN)
            }
            override fun onStatusText(device: NvEasyBleDevice, z: Boolean, bleName: String) {
            }

            override fun onFlagAndInts(device: NvEasyBleDevice, z: Boolean, i1: Int, i2: Int, i3: Int) {
            }

            // Same forwarding as onBound: z1 first, then z.
            override fun onTwoFlags(device: NvEasyBleDevice, z: Boolean, z1: Boolean) {
                eventHandler.onRecordState(z1, z)
            }
            override fun onMixed(
                device: NvEasyBleDevice,
                status: Int,
                sn: Int,
                fileName: String?,
                index: Int,
                timestamp: Int,
                source: Int,
            ) {
                // A null file name and a null MAC are both sent as empty strings. The status text
                // is built only for the log, and eventHandler gets the raw status.
                val fileNameSafe = fileName ?: ""
                var statusDesc = ""
                if (status == 0) {
                    statusDesc = "标记成功"
                } else if (status == 1) {
                    statusDesc = "标记失败，录音暂停或停止"
                } else if (status == 2) {
                    statusDesc = "标记失败，设备忙"
                } else if (status == 3) {
                    statusDesc = "标记失败，已达上限"
                } else {
                    statusDesc = "未知标记状态" + status
                }
                Log.d(TAG, "onRecordMark status=${status}($statusDesc) sn=${sn} fileName=${fileNameSafe} index=${index} offsetTime=${timestamp} source=${source} device=${device.mac}")
                eventHandler.onRecordMark(status, sn, fileNameSafe, index, timestamp, source, device.mac ?: "")
            }
            override fun onFlagAndInt(device: NvEasyBleDevice, z: Boolean, i1: Int) {
            }
            // Logged as free and total storage, and forwarded in that order.
            override fun onTwoLongs(device: NvEasyBleDevice, l1: Long, l2: Long) {
                Log.d(TAG, "DeviceStorage free=$l1 total=$l2")
                eventHandler.onStorage(l1, l2)
            }

            override fun onFourInts(device: NvEasyBleDevice, status: Int, left: Int, right: Int, batteryHouse: Int) {
                // Charge status is only logged and never forwarded.
                Log.d(TAG, "onChargeStatus status=${status}(${when (status) {
                    0 -> "未充电"
                    1 -> "充电中"
                    2 -> "已充满"
                    else -> "未知状态$status"
                }}) left=$left right=$right batteryHouse=$batteryHouse device=${device.mac}")
            }



            override fun onDeviceFlag(device: NvEasyBleDevice, z: Boolean) {
                // The first argument is always false here.
                eventHandler.onRecordState(false, z)
            }



            override fun onFlagAndLongs(device: NvEasyBleDevice, z: Boolean, l1: Long, l2: Long) {
                Log.d(TAG, "FormatStorage status=$z")
            }

            override fun onFileName(device: NvEasyBleDevice, z: Boolean, bluetoothName: String) {
            }
        })

        sdk.setOtaListener(object : OtaListener {
            override fun onPrepared(device: NvEasyBleDevice) {
                // Each OTA stage is mapped to an OtaState code. Success always reports progress
                // 100, and failure passes the exception text as the message.
                eventHandler.onOtaStatus(OtaState.STARTED.code, 0, 0, "")
            }

            override fun onFail(device: NvEasyBleDevice, e: OTAException) {
                eventHandler.onOtaStatus(OtaState.FAILED.code, 0, 0, e.toString())
            }

            override fun onProgress(device: NvEasyBleDevice, progress: Int, fileType: Int) {
                eventHandler.onOtaStatus(OtaState.PROGRESS.code, progress, fileType, "")
            }

            override fun onSuccess(device: NvEasyBleDevice) {
                eventHandler.onOtaStatus(OtaState.SUCCESS.code, 100, 0, "")
            }
        })

        // Registers a listener whose callbacks do nothing, so connection-state changes and raw
        // data from this listener are ignored.
        sdk.setConnectionListener(NoOpDeviceListener())
    }

    /**
     * Falls back to DEFAULT_APP_KEY when the stored value is missing, blank or unreadable, so
     * initialize always gets a non-blank key.
     */
    private fun readApiKey(): String {
        return try {
            ConfigStore.storage()
                .getString(API_KEY_NAME, DEFAULT_APP_KEY)
                ?.takeIf { it.isNotBlank() }
                ?: DEFAULT_APP_KEY
        } catch (e: Exception) {
            Log.w(TAG, "读取 BLE AppKey 失败，使用默认值: ${e.message}")
            DEFAULT_APP_KEY
        }
    }

    /**
     * The device is captured now, and the request is sent 500 ms later on the main thread even if
     * currentDevice changes in the meantime.
     */
    fun requestFileList() {
        val device = requireDevice() ?: return
        Log.d(TAG, "getFileList deviceId: $deviceId")
        mainHandler.postDelayed({ sdk.requestFilesList(device) }, 500)
    }

    fun setVolume(volume: Int) {
        sdk.setOffTime(currentDevice, volume)
    }

    fun switchRecording(enable: Boolean) {
        // currentDevice is passed as is, including null.
        sdk.switchRecording(currentDevice, enable)
    }

    fun renameDevice(name: String) {
        // Sets both the BLE name and the Bluetooth name to the same value.
        sdk.setBleName(currentDevice, name)
        sdk.setBluetoothName(currentDevice, name)
    }

    fun processPendingFiles() {
        processPending(this)
    }
    
    /**
     * After this, connectWifi refuses to connect until the next onWifiOpened refills the details.
     */
    fun resetWifiState() {
        wifiServerIp = null
        wifiServerPort = 0
        wifiClientIp = null
        wifiClientPort = 0
        wifiSsid = null
        wifiSsidPassword = null
    }

    /**
     * Does nothing unless a hotspot transfer is active. It turns the hotspot off with the same
     * options that fallbackToBluetooth uses, then clears both the flag and the stored details.
     */
    fun closeWifi() {
        val device = requireDevice() ?: return
        if (!wifiTransferActive) {
            Log.d(TAG, "WiFi快传未启用，无需关闭")
            return
        }
        Log.d(TAG, "关闭WiFi")
        
        sdk.setWifiOptions(device, false, true)
        wifiTransferActive = false
        resetWifiState()
    }

    fun connectDevice(uuid: String): Boolean {
        // uuid is matched against the MAC keys of deviceMap, so this returns false for a device
        // that was never scanned.
        val bleDevice = deviceMap[uuid] ?: return false
        sdk.connectDevice(bleDevice)
        LogReporter.getInstance().log(TAG, "connect $uuid")
        return true
    }

    /**
     * onTransferStopped is sent, the stream closed and the resume point saved even when no device
     * is connected. The stream is flushed and closed before updateResumeOffset so the length on
     * disk includes every written byte.
     */
    fun finishDownload() {
        eventHandler.onTransferStopped()

        try {
            val stream = downloadStream
            if (stream != null) {
                stream.flush()
                downloadStream?.close()
                downloadStream = null
                updateResumeOffset()
            }
        } catch (e: Exception) {
            Log.e(TAG, "关闭下载流失败: ${e.message}")
        }

        // 保存断点续传信息
        if (DownloadManager2.isResumeEnabled(this) && currentSn != 0 && fileOffset > 0) {
            DownloadManager2.saveResumeInfo(this)
            Log.d(
                "DTingChannel", "保存断点续传信息 - SN: $currentSn, Offset: $fileOffset"
            )
        }

        // The stop command and the list clear happen only with a connected device. Without one,
        // downloadList is kept and requireDevice emits an error after onTransferStopped has
        // already been sent.
        val device = requireDevice() ?: return
        sdk.stopDownload(device)
        downloadList.clear()
    }
    
    /**
     * Known types get a fixed message, and any other type is included in the text.
     */
    private fun describeError(type: ErrorType): String = when (type) {
        ErrorType.NOTIFY -> "通知服务出错"
        ErrorType.MTU -> "MTU设置出错，可能设备蓝牙版本过低"
        ErrorType.SDK -> "SDK激活失败"
        ErrorType.NOISE_CANCELLATION -> "降噪算法功能出错"
        ErrorType.APP_KEY -> "App Key验证失败"
        else -> "BLE通信出错: $type"
    }

    fun startOta(filePath: String, version: String, isAb: Boolean) {
        // Without a device two events go out: the transfer error from requireDevice and this OTA
        // failure.
        val device = requireDevice()
        if (device == null) {
            eventHandler.onOtaStatus(OtaState.FAILED.code, 0, 0, "设备未连接")
            return
        }
        val file = File(filePath)
        if (!file.exists()) {
            eventHandler.onOtaStatus(OtaState.FAILED.code, 0, 0, "OTA文件不存在")
            return
        }
        // A missing file is reported only as an OTA failure. isAb is passed through unchanged.
        sdk.uploadFile(device, file, isAb)
    }
    
    /**
     * Trace with the limit of 3: timeouts at retryCount 0, 1 and 2 schedule retries 1 to 3, and
     * the fourth timeout stops the download and reports failure. The counter is bumped and the
     * retry notice sent before the device check, so a notice can be followed by a disconnected
     * error.
     */
    private fun retryDownload(device: NvEasyBleDevice) {
        if (retryCount >= MAX_RETRY_COUNT) {
            Log.e(TAG, "文件下载超时，已达到最大重试次数(${MAX_RETRY_COUNT})，停止重试")
            sdk.stopDownload(device)
            eventHandler.onTransferError("文件下载超时，已重试${MAX_RETRY_COUNT}次仍失败", TransferError.TRANSFER_FAILED)
            retryCount = 0
            eventHandler.onTransferStopped()
            return
        }

        retryCount++
        Log.w(TAG, "文件下载超时，准备第 $retryCount 次重试（最多 $MAX_RETRY_COUNT 次）")
        eventHandler.onTransferError("文件下载超时，准备第 $retryCount 次重试（最多 $MAX_RETRY_COUNT 次）", TransferError.TRANSFER_ERROR_RETRY)

        val current = currentDevice
        if (current == null || current.mac != device.mac) {
            Log.e(TAG, "设备已断开或设备不匹配，无法重试")
            retryCount = 0
            eventHandler.onTransferError("设备连接已断开，无法继续下载")
            return
        }

        // If the list is empty but files is not, the list is rebuilt from files and this method
        // returns without posting retryDownloadDelayed.
        if (downloadList.isEmpty()) {
            if (files.isNotEmpty()) {
                Log.d(TAG, "下载列表为空，重新构建下载列表")
                DownloadManager2.rebuildDownloadList(this, false)
                return
            } else {
                Log.e(TAG, "没有待下载的文件，无法重试")
                retryCount = 0
                return
            }
        }

        // The device is captured for the delayed step; the retry itself runs retryDownloadDelayed
        // and then resumeDownload.
        mainHandler.postDelayed({
            retryDownloadDelayed(device)
        }, RETRY_DELAY_MS)
    }

    fun getWifiInfo(): Map<String, String>? {
        return stopRecord(this)
    }
    
    fun disconnectDevice(uuid: String): Boolean {
        // Same lookup as connectDevice: false for a MAC never seen in a scan.
        val bleDevice = deviceMap[uuid] ?: return false
        sdk.disconnectDevice(bleDevice)
        LogReporter.getInstance().log(TAG, "disconnect $uuid")
        return true
    }

    fun setWifiMode(enabled: Boolean, isDTingRequest: Boolean) {
        val device = requireDevice() ?: return
        sdk.unbindDevice(device, enabled, isDTingRequest)
    }

    /**
     * Fetches the recording with that SN over the recorder's hotspot: the download starts when the
     * hotspot reports CONNECTED.
     */
    fun requestWifi(sn: Int) {
        // Builds downloadList for the given SN, then enables the hotspot.
        val device = requireDevice() ?: return
        startFileDownload(this, sn, true)
        // An empty list returns silently and leaves wifiTransferActive unchanged.
        if (downloadList.isEmpty()) return
        // Set before the hotspot is turned on, so the status callbacks and onDisConnected already
        // see an active transfer.
        wifiTransferActive = true
        sdk.setWifiOptions(device, true, true)
    }

    /**
     * Takes the resume point from the file on disk rather than from a byte counter. File.length is
     * a Long, and toInt keeps only its low 32 bits for lengths above Int.MAX_VALUE.
     */
    fun updateResumeOffset() {
        if (DownloadManager2.isResumeEnabled(this) && currentSn != 0 && currentFilePath != null) {
            try {
                val file = File(currentFilePath!!)
                if (file.exists()) {
                    fileOffset = file.length().toInt()
                    Log.d("BleManager", "更新断点续传偏移量: SN=$currentSn Offset=$fileOffset")
                }
            } catch (e: Exception) {
                Log.e("BleManager", "更新断点续传偏移量失败: ${e.message}")
            }
        }
    }

    /**
     * The checks run in this order: connected device, non-empty file list, then phone WiFi on.
     * Only after all three pass is resume info reloaded, the stream closed and the list built. The
     * transfer itself waits for the CONNECTED state.
     */
    fun downloadViaWifi(sn: Int) {
        val device = requireDevice() ?: return
        if (files.isEmpty()) {
            eventHandler.onTransferError("文件列表为空，请先获取文件列表")
            return
        }
        
        files.forEach { file ->
            Log.d("DTingChannel", "downloadFileOfWifi nvEasyFiles中的文件 - SN: ${file.sn}, 名称: ${file.name}, 大小: ${file.size}")
        }
        
        if (!(isWifiEnabled2(application))) {
            eventHandler.onTransferError("请先打开手机WiFi")
            return
        }
        
        // Resume info is loaded before startDownload builds the list, so startWifiDownload can
        // apply fileOffset to the matching SN.
        if (DownloadManager2.isResumeEnabled(this) && deviceMac != null) {
            DownloadManager2.loadResumeInfo(this)
            Log.d("BleManager", "加载断点续传信息 - SN: $currentSn, Offset: $fileOffset")
        }
        // 清理下载流
        try {
            downloadStream?.close()
        } catch (e: Exception) {
            Log.e("BleManager", "清理下载流失败: ${e.message}")
        } finally {
            downloadStream = null
        }
        
        // Set before startDownload runs and cleared again when the list comes back empty, so no
        // hotspot is opened for nothing.
        wifiTransferActive = true
        startDownload(this, true)
        if (downloadList.isEmpty()) {
            eventHandler.onTransferError("未找到文件")
            wifiTransferActive = false
            return
        }
        
        // 使用switchWifi方法开启热点
        Log.d(TAG, "[WiFi] 调用switchWifi开启热点（SDK自动连接）")
        sdk.setWifiOptions(device, true, true)
    }
    
    /**
     * Returns true once the request is issued. For WiFi, the transfer and its notification start
     * later in startWifiDownload.
     */
    fun downloadFiles(sns: List<Int>, isWifi: Boolean): Boolean {
        val device = requireDevice() ?: return false
        if (sns.isEmpty()) {
            eventHandler.onTransferError("SN 列表为空")
            return false
        }
        
        if (files.isEmpty()) {
            eventHandler.onTransferError("文件列表为空，请先获取文件列表")
            return false
        }
        
        if (isWifi && !isWifiEnabled2(application)) {
            eventHandler.onTransferError("请先打开手机WiFi")
            return false
        }
        
        // 清理下载流
        try {
            downloadStream?.close()
        } catch (e: Exception) {
            Log.e("BleManager", "清理下载流失败: ${e.message}")
        } finally {
            downloadStream = null
        }
        
        // The per-batch counters and the list are reset so nothing from an earlier batch leaks
        // into this one.
        fileNumber = 0
        downloadList.clear()

        // A new batch always gets the full number of retries.
        retryCount = 0

        // 根据传入的 sn 列表查找并构造下载列表（保持与 `files` 中结果一致的顺序）
        val snSet = sns.toSet()
        // Order follows files, not sns, and the set drops duplicates. SNs absent from files are
        // skipped silently unless none match. Example: sns [5, 3, 5, 9] with files holding 3 then
        // 5 gives downloadList [3, 5] and fileCount 2.
        val matched = files
            .asSequence()
            .filter { snSet.contains(it.sn) }
            .map { nef ->
                val df = NvEasyDownloadFile().apply {
                    sn = nef.sn
                    offset = 0
                }
                df
            }
            .toList()

        downloadList.addAll(matched)
        // fileCount is what showTransferNotification displays. A count of
        // 0 suppresses the notification.
        fileCount = downloadList.size
        Log.d(TAG, "downloadFileSet 本次提交下载的文件数量：$fileCount, 入参SN数量:${sns.size}, isWifi:$isWifi")

        if (downloadList.isEmpty()) {
            eventHandler.onTransferError("未找到待下载文件，请确认 SN 是否存在")
            return false
        }
        
        // Only the Bluetooth branch shows the notification here; the WiFi branch shows it once the
        // hotspot connects.
        if (isWifi) {
            wifiTransferActive = true
            // 使用SDK的switchWifi方法开启热点
            Log.d(TAG, "downloadFileSet switchWifi开启热点（SDK自动连接）")
            sdk.setWifiOptions(device, true, true)
        } else {
            Log.d(TAG, "downloadFileSet 开始蓝牙下载")
            showTransferNotification()
            // 蓝牙下载
            sdk.downloadFiles(device, downloadList, false)
        }
        return true
    }

    /**
     * Called only from the CONNECTED state. An offset is applied only to the entry whose SN
     * matches and whose offset is still 0. For example, list [SN 3, SN 7] with currentSn 7 and
     * fileOffset 4096 gives SN 7 offset 4096 and the order [7, 3].
     */
    private fun startWifiDownload(device: NvEasyBleDevice) {
        if (downloadList.isEmpty()) {
            Log.w(TAG, "[WiFi] 已连接，但下载文件列表为空")
            return
        }
        
        convertQueue.clear()
        
        if (DownloadManager2.isResumeEnabled(this) && currentSn != 0 && fileOffset > 0) {
            downloadList.forEach { file ->
                if (file.sn == currentSn && file.offset == 0) {
                    file.offset = fileOffset
                    Log.d(TAG, "WiFi断点续传: SN=$currentSn Offset=$fileOffset")
                }
            }
            // The resumed file goes first: files before it would take over the one resume point.
            downloadList.sortByDescending { it.sn == currentSn }
        }
        
        try {
            showTransferNotification()
            sdk.downloadFiles(device, downloadList, true)
            Log.d(TAG, "[WiFi] 已调用downloadRecordFiles开始WiFi下载 文件数:${downloadList.size}")
        } catch (e: Exception) {
            Log.e("DTingChannel", "开始WiFi下载失败: ${e.message}")
            // A failed start ends the transfer and reports the exception message.
            eventHandler.onTransferStopped()
            eventHandler.onTransferError("开始WiFi下载失败: ${e.message}")
        }
    }
    /**
     * WiFi状态回调
     */
    private fun onWifiStatusChanged(device: NvEasyBleDevice, state: FilesListener.WifiState) {
        // eventHandler receives the enum ordinal, so its meaning depends on the declaration order
        // of WifiState.
        Log.d(TAG, "WiFi 状态: ${state.name}, device=${device.mac}")
        eventHandler.onWifiState(state.ordinal)
        when (state) {
            // The stream is closed as the hotspot starts opening, so the WiFi transfer never
            // writes into a stream left over from an earlier download.
            FilesListener.WifiState.OPENING -> {
                try {
                    downloadStream?.close()
                } catch (e: Exception) {
                    Log.e(TAG, "清理下载流失败: ${e.message}")
                } finally {
                    downloadStream = null
                }
            }
            FilesListener.WifiState.OPENED -> {}
            FilesListener.WifiState.CONNECTING -> {
                Log.d(TAG, "WiFi 正在连接...")
            }

            FilesListener.WifiState.CONNECTED -> {
                startWifiDownload(device)
            }

            // Clears the flag only; unlike CANCELLED, there is no fallback here.
            FilesListener.WifiState.STOPPING, FilesListener.WifiState.STOPPED -> {
                wifiTransferActive = false
            }

            // The flag is cleared before the fallback, and onTransferCancelled is sent whether the
            // fallback succeeds or not.
            FilesListener.WifiState.CANCELLED -> {
                wifiTransferActive = false

                if (!fallbackToBluetooth()) {
                    Log.e(TAG, "回退到蓝牙下载失败")
                }
                eventHandler.onTransferCancelled()
            }
        }
    }

    /**
     * startScan and stopScan also record the call through LogReporter.
     */
    fun startScan() {
        sdk.startScan()
        LogReporter.getInstance().log(TAG, "startScan")
    }

    fun stopScan() {
        sdk.stopScan()
        LogReporter.getInstance().log(TAG, "stopScan")
    }

    /**
     * Stops the current transfer, then waits 500 ms before resumeDownload re-issues it. If the
     * stop throws, the retry counter is reset and the error is reported.
     */
    private fun retryDownloadDelayed(device: NvEasyBleDevice) {
        try {
            Log.d(TAG, "开始第 $retryCount 次重试下载")
            sdk.stopDownload(device)
            mainHandler.postDelayed({ resumeDownload(device) }, 500)
        } catch (e: Exception) {
            Log.e(TAG, "重试下载失败: ${e.message}")
            retryCount = 0
            eventHandler.onTransferError("重试下载失败: ${e.message}")
        }
    }

    /**
     * Always re-issues the download over Bluetooth (the last argument is false), using whatever
     * downloadList holds at that moment.
     */
    private fun resumeDownload(device: NvEasyBleDevice) {
        if (downloadList.isNotEmpty()) {
            showTransferNotification()
            sdk.downloadFiles(device, downloadList, false)
            Log.d(TAG, "已重新发起下载请求")
        } else {
            Log.w(TAG, "重试时下载列表为空，取消重试")
            retryCount = 0
        }
    }

    /**
     * Open, with every DeviceListener callback empty, so a subclass overrides only the callbacks
     * it needs.
     */
    open class NoOpBleEventListener : DeviceListener {
        override fun onReadDeviceInfo(
            device: NvEasyBleDevice,
            role: String,
            leftEPMac: String,
            rightEPMac: String,
            caseMac: String,
            authSN: String,
            labelSN: String,
            wifiMac: String,
        ) {
        }

        override fun onAuthSN(
            device: NvEasyBleDevice,
            authSN: String,
            bleMac: String,
            wifiMac: String,
            labelSN: String,
        ) {
        }

        override fun onBleName(device: NvEasyBleDevice, z: Boolean, bleName: String) {
        }

        override fun onMicGain(device: NvEasyBleDevice, z: Boolean, i1: Int, i2: Int, i3: Int) {
        }

        override fun onBound(device: NvEasyBleDevice, z: Boolean, z1: Boolean) {
        }

        override fun onDeviceStorage(device: NvEasyBleDevice, l1: Long, l2: Long) {
        }

        override fun onChargeStatus(device: NvEasyBleDevice, status: Int, left: Int, right: Int, batteryHouse: Int) {
        }

        override fun onUnbound(device: NvEasyBleDevice, z: Boolean) {
        }

        override fun onFormatStorage(device: NvEasyBleDevice, z: Boolean, l1: Long, l2: Long) {
        }

        override fun onBluetoothName(device: NvEasyBleDevice, z: Boolean, bluetoothName: String) {
        }

        override fun onStream(device: NvEasyBleDevice, data: ByteArray, channelCount: Int, sampleRate: Int) {
        }

        override fun onRecord(device: NvEasyBleDevice, i1: Int, i2: Int, i3: Int, i4: Int, i5: Int, i6: Int) {
        }

        override fun onQueryVersion(device: NvEasyBleDevice, softwareVersion: String, hardwareVersion: String) {
        }

        override fun onBleFailed(device: NvEasyBleDevice, errorType: ErrorType) {
        }

        override fun onDeviceRecord(device: NvEasyBleDevice, i1: Int, i2: Int, i3: Int) {
        }

        override fun onRecordWithSN(
            device: NvEasyBleDevice,
            i1: Int,
            i2: Int,
            i3: Int,
            i4: Int,
            i5: Int,
            i6: Int,
            i7: Int,
            fileName: String,
        ) {
        }

        override fun onUpdateBattery(device: NvEasyBleDevice, i1: Int, i2: Int, i3: Int) {
        }

        override fun onEQ(device: NvEasyBleDevice, i1: Int) {
        }

        override fun onEDR(device: NvEasyBleDevice, i1: Int, btMac: String, btName: String) {
        }

        override fun onCustom(device: NvEasyBleDevice, command: String, value: String) {
        }

        override fun onSwitch(device: NvEasyBleDevice, i1: Int) {
        }

        override fun onBlePrepared(device: NvEasyBleDevice) {
        }

        override fun onPlay(device: NvEasyBleDevice, i1: Int) {
        }

        override fun onUnpair(device: NvEasyBleDevice, z: Boolean) {
        }

        override fun onButton(device: NvEasyBleDevice, i1: Int, i2: Int) {
        }

        override fun onSetVolume(device: NvEasyBleDevice, i1: Int) {
        }

        override fun onFactory(device: NvEasyBleDevice, z: Boolean) {
        }

        override fun onOffTime(device: NvEasyBleDevice, z: Boolean, i1: Int) {
        }

        override fun onANC(device: NvEasyBleDevice, i1: Int) {
        }

        override fun onCommandFailed(device: NvEasyBleDevice, command: String) {
        }

        override fun onCall(device: NvEasyBleDevice, i1: Int, callNumber: String) {
        }

        override fun onPair(device: NvEasyBleDevice, z: Boolean) {
        }

        override fun onRecordMark(device: NvEasyBleDevice, i1: Int, i2: Int, s: String?, i3: Int, i4: Int, i5: Int) {
        }
    }
}
