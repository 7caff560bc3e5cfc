/*
 * Wires the Flutter engine to native code: an update plugin, a keyboard state plugin fed by this
 * activity, and three method channels. The recorder channel's calls go to onRecorderCall, with one
 * BleManager made per engine setup whose RecordNotifier sends events back on that same channel.
 * The speech and file transcriber channels pass their calls to singleton managers, which also get
 * the channel and mostly reply through the result handed on. Key presses seen in dispatchKeyEvent
 * are kept in pressedKeys for getKeyboardState.
 */
package com.brivovio.sparknote

import android.net.ConnectivityManager
import android.view.KeyEvent
import ble.BleManager
import ble.RecordChannelKt
import ble.RecordNotifier
import ble.RecordPaths
import com.brivovio.sparknote.nuidemo.FileTranscriberManager
import com.brivovio.sparknote.nuidemo.SpeechRecognitionManager
import flutter.keyboard.KeyboardStatePlugin
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * The app's start: joins the plug-ins and managers to the channels the Dart side calls.
 */
class MainActivity : FlutterActivity(), KeyboardStatePlugin.KeyboardStateProvider {
    // Physical key (scan code) to logical key (key code) for each key pressed and not yet released.
    private val pressedKeys = HashMap<Long, Long>()

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        // super runs first, so FlutterActivity's default engine setup comes before these
        // additions.
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        flutterEngine.plugins.add(AppUpdatePlugin())
        // This activity answers the plugin's state queries through getKeyboardState.
        KeyboardStatePlugin(messenger).setStateProvider(this)

        val recorderChannel = MethodChannel(messenger, "dting/ble")
        // Events and replies share one channel name, so the Dart side both calls and listens on
        // it; the handler below captures this one BleManager.
        val recorder = BleManager(application, RecordNotifier(recorderChannel), RecordPaths(this))
        recorderChannel.setMethodCallHandler { call, result -> onRecorderCall(recorder, call, result) }

        val speech = SpeechRecognitionManager.getInstance(this)
        val speechChannel = MethodChannel(messenger, "dting/speech_recognition")
        // The manager gets the channel so that it can call into Dart on its own, besides replying
        // to calls.
        speech.setChannel(speechChannel)
        // Absent arguments reach the manager as null; the result is handed on, so the manager must
        // send the reply.
        speechChannel.setMethodCallHandler { call, result ->
            when (call.method) {
                "initialize" -> speech.initialize(call.argument("apiKey"), call.argument("deviceId"), result)
                "startRecognition" -> speech.startRecognition(result)
                "stopRecognition" -> speech.stopRecognition(result)
                "release" -> {
                    speech.release()
                    // release has no result of its own, so the reply is sent here once it returns.
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }

        val transcriber = FileTranscriberManager.getInstance(this)
        val transcriberChannel = MethodChannel(messenger, "dting/file_transcriber")
        transcriber.setChannel(transcriberChannel)
        // asyncRequest is false unless it is sent as true, which includes the case where it is
        // absent; the result is handed on for the manager to answer.
        transcriberChannel.setMethodCallHandler { call, result ->
            when (call.method) {
                "initFileTranscriber" -> transcriber.initialize(call.argument("apiKey"), call.argument("deviceId"), result)
                "startFileTranscriber" -> transcriber.startFileTranscriber(
                    call.argument("fileUrls"),
                    call.argument("model"),
                    call.argument<Boolean>("asyncRequest") == true,
                    result
                )
                "cancelFileTranscriber" -> transcriber.cancelFileTranscriber(call.argument("taskId"), result)
                "queryFileTranscriber" -> transcriber.queryFileTranscriber(call.argument("taskId"), result)
                "release" -> {
                    transcriber.release()
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }
    }

    /** The recorder's jobs, by BleManager's and RecordChannelKt's names; a job's Unit result replies null. */
    private fun onRecorderCall(recorder: BleManager, call: MethodCall, result: MethodChannel.Result) {
        // The value of each branch becomes the reply. Required arguments use !!, so a missing one
        // throws before its job runs. For startOta, a missing version becomes an empty string and
        // a missing isAb becomes false.
        val reply: Any? = when (call.method) {
            "startScan" -> recorder.startScan()
            "stopScan" -> recorder.stopScan()
            "connectDevice" -> recorder.connectDevice(call.argument("uuid")!!)
            "disconnectDevice" -> recorder.disconnectDevice(call.argument("uuid")!!)
            "isConnected" -> recorder.isConnected()
            "isWifiOn" -> recorder.isWifiOn()
            "requestFileList" -> recorder.requestFileList()
            "downloadFiles" -> recorder.downloadFiles(call.argument("sns")!!, call.argument<Boolean>("isWifi") == true)
            "downloadViaWifi" -> recorder.downloadViaWifi(call.argument("sn")!!)
            "requestWifi" -> recorder.requestWifi(call.argument("sn")!!)
            "connectWifi" -> {
                // activeNetwork is null when the phone has no default network.
                val network = (getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetwork
                if (network == null) {
                    result.error("NO_NETWORK", "手机未连接网络", null)
                    // Returning here keeps the success below from being sent as a second reply.
                    return
                }
                recorder.connectWifi(network)
            }
            "reconnectWifi" -> recorder.reconnectWifi()
            "closeWifi" -> recorder.closeWifi()
            "setWifiMode" -> recorder.setWifiMode(call.argument<Boolean>("enabled") == true, call.argument<Boolean>("isDTingRequest") == true)
            "resetWifiState" -> recorder.resetWifiState()
            "disableWifi" -> recorder.disableWifi()
            "stopWifiTransfer" -> recorder.stopWifiTransfer()
            "finishDownload" -> recorder.finishDownload()
            "cancelTransfer" -> recorder.cancelTransfer()
            "pauseTransfer" -> recorder.pauseTransfer()
            "pauseDownload" -> recorder.pauseDownload()
            "updateResumeOffset" -> recorder.updateResumeOffset()
            "clearConnection" -> recorder.clearConnection()
            "startOta" -> recorder.startOta(call.argument("filePath")!!, call.argument("version") ?: "", call.argument<Boolean>("isAb") == true)
            "setVolume" -> recorder.setVolume(call.argument("volume")!!)
            "renameDevice" -> recorder.renameDevice(call.argument("name")!!)
            "switchRecording" -> recorder.switchRecording(call.argument<Boolean>("enable") == true)
            "sendRecordMark" -> recorder.sendRecordMark()
            "handleStartRecord" -> RecordChannelKt.handleStartRecord(recorder)
            "getWifiInfo" -> recorder.getWifiInfo()
            "processPendingFiles" -> recorder.processPendingFiles()
            "markPendingDelete" -> RecordChannelKt.markPendingDelete(recorder, call.argument("deviceId")!!, call.argument("sn")!!, call.argument("fileName")!!)
            "clearDevicePendingDeletes" -> RecordChannelKt.clearDevicePendingDeletes(recorder, call.argument("deviceUUID")!!)
            "clearAllPendingDeletes" -> RecordChannelKt.clearAllPendingDeletes(recorder)
            "copyPendingDeletes" -> RecordChannelKt.copyPendingDeletes(recorder)
            else -> {
                result.notImplemented()
                // As above, notImplemented stays the only reply.
                return
            }
        }
        // The standard codec cannot encode Unit, so jobs without a value reply null.
        result.success(if (reply == Unit) null else reply)
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only down and up change the map, and other actions pass through; the event always goes
        // on to super, whose answer is returned.
        when (event.action) {
            // A key held down repeats its down event, which only rewrites the same entry.
            KeyEvent.ACTION_DOWN -> pressedKeys[event.scanCode.toLong()] = event.keyCode.toLong()
            KeyEvent.ACTION_UP -> pressedKeys.remove(event.scanCode.toLong())
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * A copy, so the caller gets a snapshot that later presses do not change.
     */
    override fun getKeyboardState(): Map<Long, Long> = HashMap(pressedKeys)
}
