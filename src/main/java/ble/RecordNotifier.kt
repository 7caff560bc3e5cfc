/*
 * Wraps one MethodChannel. Each public method turns its parameters into name and value pairs and
 * hands them to send, which builds the map and picks the thread. The only state is a Handler on
 * the main looper. No reply from Dart is awaited, since invokeMethod is called without a result
 * callback. Enums travel as plain values: OtaState by its code through onOtaStatus's Int, and
 * TransferError by its name.
 */
package ble

import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.MethodChannel

/**
 * Sends the recorder's events to Flutter: each event is a call of the same name on the recorder
 * channel, its values in a map by name. Calls go out on the main thread, whichever thread the
 * event came from.
 */
class RecordNotifier(private val channel: MethodChannel) {
    /**
     * Work posted through this handler runs on the main thread in the order it was posted.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /** Firmware update states, sent to Flutter by code. */
    enum class OtaState(val code: Int) {
        // onOtaStatus takes a plain Int, so callers pass code, and these numbers are what Flutter
        // receives.
        STARTED(0),
        PROGRESS(1),
        SUCCESS(2),
        FAILED(3)
    }

    /** Kinds of transfer failure, sent to Flutter by name. */
    enum class TransferError {
        /**
         * Flutter receives the constant's name, so renaming one changes what the Dart side sees.
         */
        WIFI_CONNECT_ERROR,
        WIFI_TIMEOUT,
        FILES_LIST_ERROR,
        TRANSFER_FAILED,
        TRANSFER_ERROR_RETRY,
        UNKNOWN_ERROR
    }

    private fun send(method: String, vararg values: Pair<String, Any?>) {
        // The map is built on the calling thread, before any posting. With duplicate keys the last
        // pair wins, and with no pairs the map is empty.
        val arguments = mapOf(*values)
        // On the main thread the call goes out at once, while from any other thread it is posted,
        // so a direct call can reach Flutter before calls posted earlier from other threads.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            channel.invokeMethod(method, arguments)
        } else {
            mainHandler.post { channel.invokeMethod(method, arguments) }
        }
    }

    /**
     * name may be null and is sent as null.
     */
    fun onDeviceFound(mac: String, name: String?, connected: Boolean) =
        send("onDeviceFound", "mac" to mac, "name" to name, "connected" to connected)

    fun onConnectFailed(mac: String, code: Int) = send("onConnectFailed", "mac" to mac, "code" to code)

    fun onConnected(mac: String, name: String?) = send("onConnected", "mac" to mac, "name" to name)

    fun onDisconnected(mac: String, name: String?) = send("onDisconnected", "mac" to mac, "name" to name)

    fun onDeviceIdentity(authSN: String, bleMac: String, wifiMac: String, labelSN: String) =
        send("onDeviceIdentity", "authSN" to authSN, "bleMac" to bleMac, "wifiMac" to wifiMac, "labelSN" to labelSN)

    fun onRecordState(recording: Boolean, success: Boolean) =
        send("onRecordState", "recording" to recording, "success" to success)

    fun onTransferProgress(active: Int, count: Int, freeBytes: Int, recordTime: Int) =
        send("onTransferProgress", "active" to active, "count" to count, "freeBytes" to freeBytes, "recordTime" to recordTime)

    fun onVersionInfo(softwareVersion: String, hardwareVersion: String) =
        send("onVersionInfo", "softwareVersion" to softwareVersion, "hardwareVersion" to hardwareVersion)

    /**
     * Without a type, the error is sent as UNKNOWN_ERROR.
     */
    fun onTransferError(message: String, type: TransferError = TransferError.UNKNOWN_ERROR) =
        send("onTransferError", "message" to message, "type" to type.name)

    fun onFileStatus(active: Int, count: Int, index: Int) =
        send("onFileStatus", "active" to active, "count" to count, "index" to index)

    fun onFileSaved(active: Int, scene: Int, channels: Int, duration: Int, sn: Int, fileName: String) =
        send("onFileSaved", "active" to active, "scene" to scene, "channels" to channels, "duration" to duration, "sn" to sn, "fileName" to fileName)

    fun onDataChunk(left: Int, right: Int, status: Int) =
        send("onDataChunk", "left" to left, "right" to right, "status" to status)

    fun onBleStatus(status: Int) = send("onBleStatus", "status" to status)

    fun onWifiInfo(ssid: String, password: String, serverIp: String, serverPort: Int, clientIp: String, clientPort: Int) =
        send("onWifiInfo", "ssid" to ssid, "password" to password, "serverIp" to serverIp, "serverPort" to serverPort, "clientIp" to clientIp, "clientPort" to clientPort)

    fun onDeviceStateChanged(state: Int, active: Boolean, progress: Int, deviceName: String) =
        send("onDeviceStateChanged", "state" to state, "active" to active, "progress" to progress, "deviceName" to deviceName)

    fun onRecordMark(status: Int, sn: Int, fileName: String, index: Int, offsetTime: Int, source: Int, mac: String) =
        send("onRecordMark", "status" to status, "sn" to sn, "fileName" to fileName, "index" to index, "offsetTime" to offsetTime, "source" to source, "mac" to mac)

    fun onStorage(freeBytes: Long, totalBytes: Long) = send("onStorage", "freeBytes" to freeBytes, "totalBytes" to totalBytes)

    fun onOtaStatus(state: Int, progress: Int, fileType: Int, message: String) =
        send("onOtaStatus", "state" to state, "progress" to progress, "fileType" to fileType, "message" to message)

    /**
     * No values, so Flutter gets an empty map as arguments.
     */
    fun onTransferCancelled() = send("onTransferCancelled")

    fun onTransferStopped() = send("onTransferStopped")

    fun onWifiState(state: Int) = send("onWifiState", "state" to state)

    /**
     * Each file map must hold only values the channel's standard codec can encode.
     */
    fun sendFileList(files: List<Map<String, Any?>>) = send("sendFileList", "files" to files)

    /** Download progress: packet of totalPackets in file fileNumber of fileCount; state 1 when done. */
    @JvmOverloads
    fun notifyRecordState(packet: Int, totalPackets: Int, fileNumber: Int, state: Int, fileCount: Int, realtime: Boolean = false) =
        send("notifyRecordState", "packet" to packet, "totalPackets" to totalPackets, "fileNumber" to fileNumber, "state" to state, "fileCount" to fileCount, "realtime" to realtime)

    fun notifyStop(state: Int, success: Boolean, fileCount: Int, deviceName: String) =
        send("notifyStop", "state" to state, "success" to success, "fileCount" to fileCount, "deviceName" to deviceName)

    fun notifyConvertDone(path: String, duration: Int, scene: Int, startTime: String, success: Boolean, fileName: String, fileIndex: Int, deviceId: String) =
        send("notifyConvertDone", "path" to path, "duration" to duration, "scene" to scene, "startTime" to startTime, "success" to success, "fileName" to fileName, "fileIndex" to fileIndex, "deviceId" to deviceId)

    fun notifyProgressText(state: Int, text: String) = send("notifyProgressText", "state" to state, "text" to text)

    /**
     * Java callers may leave out unit, which is then KB/s.
     */
    @JvmOverloads
    fun notifySpeed(speed: Int, unit: String = "KB/s") = send("notifySpeed", "speed" to speed, "unit" to unit)
}
