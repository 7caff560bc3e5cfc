package com.brivovio.sparknote

import android.view.KeyEvent
import com.brivovio.sparknote.nuidemo.FileTranscriberManager
import com.brivovio.sparknote.nuidemo.SpeechRecognitionManager
import flutter.keyboard.KeyboardStatePlugin
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

/**
 * The app's start: joins the plug-ins and managers to the channels the Dart side calls.
 */
class MainActivity : FlutterActivity(), KeyboardStatePlugin.KeyboardStateProvider {
    // Physical key (scan code) to logical key (key code) for each key pressed and not yet released.
    private val pressedKeys = HashMap<Long, Long>()

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        flutterEngine.plugins.add(AppUpdatePlugin())
        KeyboardStatePlugin(messenger).setStateProvider(this)

        val speech = SpeechRecognitionManager.getInstance(this)
        val speechChannel = MethodChannel(messenger, "dting/speech_recognition")
        speech.setChannel(speechChannel)
        speechChannel.setMethodCallHandler { call, result ->
            when (call.method) {
                "initialize" -> speech.initialize(call.argument("apiKey"), call.argument("deviceId"), result)
                "startRecognition" -> speech.startRecognition(result)
                "stopRecognition" -> speech.stopRecognition(result)
                "release" -> {
                    speech.release()
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }

        val transcriber = FileTranscriberManager.getInstance(this)
        val transcriberChannel = MethodChannel(messenger, "dting/file_transcriber")
        transcriber.setChannel(transcriberChannel)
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

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        when (event.action) {
            KeyEvent.ACTION_DOWN -> pressedKeys[event.scanCode.toLong()] = event.keyCode.toLong()
            KeyEvent.ACTION_UP -> pressedKeys.remove(event.scanCode.toLong())
        }
        return super.dispatchKeyEvent(event)
    }

    override fun getKeyboardState(): Map<Long, Long> = HashMap(pressedKeys)
}
