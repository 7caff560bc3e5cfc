/*
 * Bridges a Flutter method channel to the NativeNui speech SDK as a process-wide singleton,
 * streaming microphone PCM to a cloud recognizer and sending results back to Dart. Flutter-facing
 * calls (initialize, startRecognition, stopRecognition) check state on the caller's thread, post
 * the SDK call to a dedicated worker HandlerThread, and answer their MethodChannel.Result through
 * a main-looper Handler. The SDK drives everything else through the INativeNuiCallback methods:
 * audio state changes open and stop an AudioRecord, onNuiNeedAudioData pulls PCM from it, and
 * recognition events are parsed from the response JSON and forwarded as onRecognitionResult,
 * onRecognitionStatus or onRecognitionError. The isInitialized and isRecording flags are written
 * from the caller, the worker, the main handler and SDK callbacks. Calls go initialize, start,
 * stop; setChannel must come first for events to reach Dart, and release resets the manager so
 * initialize can run again.
 */
package com.brivovio.sparknote.nuidemo;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.idst.nui.AsrResult;
import com.alibaba.idst.nui.Constants;
import com.alibaba.idst.nui.INativeNuiCallback;
import com.alibaba.idst.nui.KwsResult;
import com.alibaba.idst.nui.NativeNui;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public class SpeechRecognitionManager implements INativeNuiCallback {
    private static final String TAG = "SpeechRecognition";
    /**
     * WebSocket endpoint sent as the "url" field of the init parameters built in genInitParams.
     */
    private static final String DEFAULT_URL = "wss://dashscope.aliyuncs.com/api-ws/v1/inference";
    /**
     * Shared by the AudioRecord setup and the "sample_rate" field in genParams, so the recorder
     * and the recognizer agree on how to read the PCM bytes.
     */
    private static final int SAMPLE_RATE = 16000;
    /**
     * At 16 kHz, 16-bit mono, 640 bytes is 320 samples, or 20 ms of audio; the recorder buffer is
     * four of these, 2560 bytes or 80 ms.
     */
    private static final int WAVE_FRAM_SIZE = 640;
    
    /**
     * Single shared manager; getInstance builds it from the application context so it does not
     * hold on to an Activity.
     */
    private static SpeechRecognitionManager instance;
    private Context context;
    private MethodChannel channel;
    private Handler mainHandler;
    private HandlerThread workerThread;
    private Handler workerHandler; // 工作线程Handler，用于SDK调用
    private NativeNui nuiInstance;
    private AudioRecord mAudioRecorder;
    
    private boolean isInitialized = false;
    private boolean isRecording = false;
    private String apiKey;
    private String deviceId;
    private String debugPath;
    
    private SpeechRecognitionManager(Context context) {
        this.context = context;
        this.nuiInstance = new NativeNui();
        this.debugPath = context.getExternalCacheDir().getAbsolutePath() + "/debug";
        
        // 创建主线程Handler用于回调
        this.mainHandler = new Handler(Looper.getMainLooper());
        
        // 创建工作线程用于SDK调用
        this.workerThread = new HandlerThread("SpeechRecognitionWorker");
        // The thread must be started before getLooper is called, because getLooper waits for the
        // thread's looper to exist.
        this.workerThread.start();
        
        // 创建工作线程Handler
        try {
            this.workerHandler = new Handler(workerThread.getLooper());
            Log.i(TAG, "Worker thread started successfully");
        } catch (Exception e) {
            // If this fails, workerHandler stays null and initialize answers INIT_ERROR instead of
            // posting work.
            Log.e(TAG, "Failed to create worker handler: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * Synchronized so two first calls cannot create two instances; once created, later calls
     * ignore the context they pass.
     */
    public static synchronized SpeechRecognitionManager getInstance(Context context) {
        if (instance == null) {
            instance = new SpeechRecognitionManager(context.getApplicationContext());
        }
        return instance;
    }
    
    /**
     * While the channel is null, every SDK event is dropped, including the isRecording resets in
     * onNuiEventCallback.
     */
    public void setChannel(MethodChannel channel) {
        this.channel = channel;
    }
    
    /**
     * 在工作线程执行初始化（避免阻塞UI线程）
     */
    public void initialize(String apiKey, String deviceId, MethodChannel.Result result) {
        // A repeat call answers true without storing the new apiKey or deviceId, so the values
        // from the first successful call stay in use.
        if (isInitialized) {
            Log.i(TAG, "SDK already initialized");
            result.success(true);
            return;
        }
        
        this.apiKey = apiKey;
        // A null or empty device id is replaced by a fixed fallback so the "device_id" init field
        // is never empty.
        this.deviceId = deviceId != null && !deviceId.isEmpty() ? deviceId : "my_device_id";
        
        // 检查工作线程是否就绪
        if (workerHandler == null) {
            Log.e(TAG, "Worker handler is null, cannot initialize");
            result.error("INIT_ERROR", "Worker thread not ready", null);
            return;
        }
        
        Log.i(TAG, "Posting initialization task to worker thread");
        
        // 在工作线程执行初始化（不阻塞UI线程）
        workerHandler.post(() -> {
            try {
                Log.i(TAG, "Worker thread task started");
                String initParams = genInitParams();
                Log.i(TAG, "Initializing SDK with params: " + initParams);
                
                Log.i(TAG, "Calling nuiInstance.initialize...");
                
                // Passing this registers the manager as the SDK's callback target, so all
                // INativeNuiCallback methods below are driven by this NativeNui instance.
                int ret = nuiInstance.initialize(this, initParams, Constants.LogLevel.LOG_LEVEL_DEBUG, true);
                
                Log.i(TAG, "Initialize result code: " + ret);
                
                // A return code of 0 means success, as with startDialog below; any other code is
                // turned into text by Utils.getMsgWithErrorCode.
                final boolean success = (ret == 0);
                
                // 在主线程回调结果
                mainHandler.post(() -> {
                    try {
                        if (success) {
                            // The flag is only set once this main-thread task runs, so a
                            // startRecognition that arrives before it still gets NOT_INITIALIZED.
                            isInitialized = true;
                            Log.i(TAG, "✅ SDK initialized successfully");
                            result.success(true);
                        } else {
                            isInitialized = false;
                            String msg = Utils.getMsgWithErrorCode(ret, "init");
                            Log.e(TAG, "❌ SDK initialization failed: " + msg);
                            result.error("INIT_FAILED", msg, null);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Error calling result callback: " + e.getMessage());
                    }
                });
            } catch (Exception e) {
                // Unlike the normal path, this reset happens on the worker thread, before the
                // error is posted to the main thread.
                isInitialized = false;
                Log.e(TAG, "❌ SDK initialization exception: " + e.getMessage(), e);
                e.printStackTrace();
                
                final String errorMsg = e.getMessage();
                // 在主线程回调错误
                mainHandler.post(() -> {
                    try {
                        result.error("INIT_ERROR", "初始化异常: " + errorMsg, null);
                    } catch (Exception ex) {
                        Log.e(TAG, "Error calling result.error: " + ex.getMessage());
                    }
                });
            }
        });
    }
    
    /**
     * 在工作线程启动语音识别（避免阻塞UI线程）
     */
    public void startRecognition(MethodChannel.Result result) {
        if (!isInitialized) {
            result.error("NOT_INITIALIZED", "SDK未初始化", null);
            return;
        }
        
        if (isRecording) {
            result.error("ALREADY_RECORDING", "正在录音中", null);
            return;
        }
        
        // 检查权限
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            result.error("PERMISSION_DENIED", "未授予录音权限，请在设置中开启", null);
            return;
        }
        
        // Set synchronously before posting, so a second start that arrives before the worker runs
        // gets ALREADY_RECORDING; every failure path below clears it again.
        isRecording = true;
        
        // 在工作线程启动录音（不阻塞UI线程）
        workerHandler.post(() -> {
            try {
                // 设置参数
                String params = genParams();
                Log.i(TAG, "Set params: " + params);
                // Recognition parameters are applied before every dialog, not once at init, so
                // each start uses genParams as it stands at that moment.
                nuiInstance.setParams(params);
                
                // 启动录音
                String dialogParams = genDialogParams();
                
                int ret = nuiInstance.startDialog(Constants.VadMode.TYPE_P2T, dialogParams);
                Log.i(TAG, "Start recognition result: " + ret);
                
                // 在主线程回调结果
                mainHandler.post(() -> {
                    // ret is effectively final, which lets the main-thread lambda capture it.
                    if (ret == 0) {
                        result.success(true);
                    } else {
                        isRecording = false;
                        result.error("START_FAILED", Utils.getMsgWithErrorCode(ret, "start"), null);
                    }
                });
            } catch (Exception e) {
                isRecording = false;
                // 在主线程回调错误
                mainHandler.post(() -> {
                    result.error("START_ERROR", "启动识别异常: " + e.getMessage(), null);
                });
            }
        });
    }
    
    /**
     * 在工作线程停止语音识别（避免阻塞UI线程）
     */
    public void stopRecognition(MethodChannel.Result result) {
        if (!isRecording) {
            // Stopping while idle is not an error; Dart receives false instead of true.
            result.success(false);
            return;
        }
        // 在工作线程停止声音识别（不阻塞UI线程）
        workerHandler.post(() -> {
            try {
                // 停止录音
                int ret = nuiInstance.stopDialog();
                // The stopDialog code is only logged, and Dart receives true whatever it is.
                Log.i(TAG, "Stop recognition result: " + ret);

                // 在主线程回调结果
                mainHandler.post(() -> {
                    // Cleared on the main thread after stopDialog returns; the SDK's
                    // EVENT_TRANSCRIBER_COMPLETE also clears it from the callback side.
                    isRecording = false;
                    result.success(true);
                });
            } catch (Exception e) {
                // 在主线程回调错误
                mainHandler.post(() -> {
                    isRecording = false;
                    result.error("STOP_ERROR", "停止识别异常: " + e.getMessage(), null);
                });
            }
        });
    }
    
    /**
     * Runs on the calling thread, not the worker. The order is: stop the dialog, free the
     * recorder, release the SDK, then end the worker. quitSafely still runs tasks already due in
     * the queue, and a fresh worker takes later calls, so initialize works again.
     */
    public void release() {
        if (isRecording) {
            // Runs stopDialog directly on the calling thread, not through the worker as
            // stopRecognition does.
            nuiInstance.stopDialog();
            isRecording = false;
        }
        
        if (mAudioRecorder != null) {
            mAudioRecorder.release();
            mAudioRecorder = null;
        }

        if (nuiInstance != null) {
            // The same NativeNui object is kept and is initialized again by the next initialize
            // call.
            nuiInstance.release();
        }
        
        // 停止工作线程
        if (workerThread != null) {
            workerThread.quitSafely();
            // A new worker and handler replace the old ones immediately, so any initialize or
            // start posted after release has a live queue.
            workerThread = new HandlerThread("SpeechRecognitionWorker");
            workerThread.start();
            workerHandler = new Handler(workerThread.getLooper());
        }
        
        // Cleared last, so the next initialize passes its early-return check and runs the SDK
        // initialize again.
        isInitialized = false;
    }

    @Override
    public void onNuiEventCallback(Constants.NuiEvent event, final int resultCode, final int arg2, KwsResult kwsResult, AsrResult asrResult) {
        Log.i(TAG, "Event: " + event + ", resultCode: " + resultCode);

        // This early return also skips the isRecording resets for the complete and error events
        // below.
        if (channel == null) return;

        // 开始识别事件
        if (event == Constants.NuiEvent.EVENT_TRANSCRIBER_STARTED) {
            // Only the task id is taken from the start response. Missing, empty or unparsable JSON
            // leaves taskId as an empty string, and the raw response is forwarded only when it is
            // non-null.
            String allResponse = asrResult != null ? asrResult.allResponse : null;
            String taskId = "";
            try {
                if (allResponse != null && !allResponse.isEmpty()) {
                    JSONObject responseObj = JSON.parseObject(allResponse);
                    JSONObject payload = responseObj.getJSONObject("payload");
                    if (payload != null) {
                        String tId = payload.getString("task_id");
                        taskId = tId != null ? tId : "";
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "parse start task_id failed: " + e.getMessage());
            }
            Map<String, Object> data = new HashMap<>();
            data.put("taskId", taskId);
            if (allResponse != null) data.put("allResponse", allResponse);
            sendRecognitionStatus("transcriber_started", data);
            return;
        }

        // 识别完成事件
        if (event == Constants.NuiEvent.EVENT_TRANSCRIBER_COMPLETE) {
            // The final sentence is sent through onRecognitionResult before the status message.
            // Both are posted to the same main handler in order, so Dart receives the text before
            // transcriber_complete.
            isRecording = false;
            // 发送最终的识别结果
            if (asrResult != null) {
                emitSentenceResult(asrResult, true, "transcriber_complete");
            }
            sendRecognitionStatus("transcriber_complete", new HashMap<>());
            return;
        }

        // 识别结果事件（包括部分结果和完整句子）
        if (event == Constants.NuiEvent.EVENT_ASR_PARTIAL_RESULT ||
                event == Constants.NuiEvent.EVENT_SENTENCE_END) {

            if (asrResult != null) {
                // A partial result is sent with isFinal false as partial_result, and a sentence
                // end with isFinal true as sentence_end. Events with no asrResult are dropped.
                boolean isFinal = (event == Constants.NuiEvent.EVENT_SENTENCE_END);
                emitSentenceResult(asrResult, isFinal, isFinal ? "sentence_end" : "partial_result");
            }
        } else if (event == Constants.NuiEvent.EVENT_ASR_ERROR) {
            // Both error kinds clear isRecording and forward the SDK code, its message text and
            // the raw response. Events not matched here are only logged.
            isRecording = false;
            sendRecognitionError(resultCode, Utils.getMsgWithErrorCode(resultCode, "recognition"),
                    asrResult != null ? asrResult.allResponse : null);
        } else if (event == Constants.NuiEvent.EVENT_MIC_ERROR) {
            isRecording = false;
            sendRecognitionError(resultCode, Utils.getMsgWithErrorCode(resultCode, "mic"),
                    asrResult != null ? asrResult.allResponse : null);
        }
    }
    
    @Override
    public int onNuiNeedAudioData(byte[] buffer, int len) {
        if (mAudioRecorder != null && mAudioRecorder.getState() == AudioRecord.STATE_INITIALIZED) {
            int size = mAudioRecorder.read(buffer, 0, len);
            return size > 0 ? size : 0;
        }
        return -1;
    }
    
    @Override
    public void onNuiAudioStateChanged(Constants.AudioState state) {
        Log.i(TAG, "Audio state changed: " + state);

        // The SDK signals when to open the microphone, so the recorder's lifetime follows these
        // state changes rather than startRecognition.
        if (state == Constants.AudioState.STATE_OPEN) {
            // The recorder is created once and reused across dialogs. STATE_CLOSE and STATE_PAUSE
            // only stop it. release() frees it, and so does a failed start, so that the next
            // dialog creates it again.
            if (mAudioRecorder == null) {
                try {
                    // 创建 AudioRecord
                    mAudioRecorder = new AudioRecord(
                            MediaRecorder.AudioSource.DEFAULT,
                            SAMPLE_RATE,
                            AudioFormat.CHANNEL_IN_MONO,
                            AudioFormat.ENCODING_PCM_16BIT,
                            WAVE_FRAM_SIZE * 4
                    );  
                    Log.d(TAG, "AudioRecorder created with sample rate: " + SAMPLE_RATE);
                } catch (Exception e) {
                    Log.e(TAG, "Failed to create AudioRecorder: " + e.getMessage());
                    e.printStackTrace();
                    // The recorder stays null, so onNuiNeedAudioData returns -1 for this dialog.
                    return;
                }
            }
            // The AudioRecord constructor can finish without throwing and still leave the object
            // uninitialized, so its state is checked before startRecording.
            if (mAudioRecorder.getState() == AudioRecord.STATE_INITIALIZED) {
                // SDK准备好了，开始录音
                mAudioRecorder.startRecording();
                Log.i(TAG, "AudioRecorder started");
            } else {
                Log.e(TAG, "AudioRecorder not initialized, state: " + mAudioRecorder.getState());
                mAudioRecorder.release();
                mAudioRecorder = null;
            }
        } else if (state == Constants.AudioState.STATE_CLOSE ||
                   state == Constants.AudioState.STATE_PAUSE) {
            // 只停止录音，不释放AudioRecord
            // AudioRecord的释放在release()方法中统一处理
            if (mAudioRecorder != null) {
                try {
                    // AudioRecord.stop throws IllegalStateException on an uninitialized recorder;
                    // that case is logged and the recorder is kept.
                    mAudioRecorder.stop();
                    Log.i(TAG, "AudioRecorder stopped");
                } catch (IllegalStateException e) {
                    Log.w(TAG, "AudioRecorder stop failed: " + e.getMessage());
                }
            }
        }
    }
    
    @Override
    public void onNuiAudioRMSChanged(float val) {
        // 音量变化回调（可用于UI显示）
    }
    
    @Override
    public void onNuiVprEventCallback(Constants.NuiVprEvent event) {
        // 声纹事件（本项目不使用）
    }
    
    /**
     * genInitParams sets log_track_level from LOG_LEVEL_NONE, and anything that still arrives here
     * is discarded.
     */
    @Override
    public void onNuiLogTrackCallback(Constants.LogLevel level, String log) {
    }
    
    /**
     * Wraps the payload as {event, data} and posts invokeMethod to the main looper, because
     * Flutter channel calls must run on the platform thread while this is called from SDK
     * callbacks.
     */
    private void sendRecognitionEvent(String eventName, Map<String, Object> data) {
        if (channel == null) return;
        
        Map<String, Object> event = new HashMap<>();
        event.put("event", eventName);
        event.put("data", data);
        
        mainHandler.post(() -> {
            channel.invokeMethod("onRecognitionResult", event);
        });
    }
    
    private void sendRecognitionStatus(String status, Map<String, Object> data) {
        if (channel == null) return;
        
        Map<String, Object> statusData = new HashMap<>();
        statusData.put("event", status);
        statusData.put("data", data);
        
        mainHandler.post(() -> {
            channel.invokeMethod("onRecognitionStatus", statusData);
        });
    }
    

    
    /**
     * 发出识别结果（部分结果或完整句子）
     */
    private void emitSentenceResult(AsrResult asrResult, boolean isFinal, String eventType) {
        // Example: an allResponse whose payload holds task_id "t1" and output.sentence.text "hi"
        // yields text "hi" and taskId "t1". Without that path, the plain asrResult text is used,
        // and if the text is still empty nothing is sent.
        if (channel == null || asrResult == null) return;
        
        String processedText = ""; // 待输出文本
        String taskId = "";
        String allResponse = asrResult.allResponse;
        if (allResponse != null && !allResponse.isEmpty()) {
            try {
                // 解析JSON，提取文本内容
                JSONObject responseObj = JSON.parseObject(allResponse);
                
                JSONObject payload = responseObj.getJSONObject("payload");
                if (payload != null) {
                    // 提取待输出文本：payload.output.sentence.text
                    JSONObject output = payload.getJSONObject("output");
                    if (output != null) {
                        JSONObject sentence = output.getJSONObject("sentence");
                        if (sentence != null) {
                            String text = sentence.getString("text");
                            if (text != null) processedText = text;
                        }
                    }
                    String tId = payload.getString("task_id");
                    if (tId != null) taskId = tId;
                }
            } catch (Exception e) {
                Log.w(TAG, "parse allResponse failed: " + e.getMessage());
            }
        }
        
        // 如果解析失败，使用原文本作为后备
        if (processedText.isEmpty() && asrResult.asrResult != null) {
            processedText = asrResult.asrResult;
        }
        
        if (processedText == null || processedText.isEmpty()) return;
        
        // 发送结构化数据
        Map<String, Object> data = new HashMap<>();
        data.put("text", processedText);
        data.put("isFinal", isFinal);
        data.put("taskId", taskId);
        if (allResponse != null) {
            data.put("allResponse", allResponse);
        }
        
        sendRecognitionEvent(eventType, data);
    }

    private void sendRecognitionError(int code, String message, String allResponse) {
        if (channel == null) return;
        
        Map<String, Object> errorData = new HashMap<>();
        errorData.put("code", code);
        // A null message becomes an empty string, so Dart always gets a "message" key;
        // "allResponse" appears only when present.
        errorData.put("message", message != null ? message : "");
        if (allResponse != null) {
            errorData.put("allResponse", allResponse);
        }
        
        Map<String, Object> event = new HashMap<>();
        event.put("event", "error");
        event.put("data", errorData);
        
        mainHandler.post(() -> {
            channel.invokeMethod("onRecognitionError", event);
        });
    }
    
    /**
     * Produces {"apikey": ...} when a key is set and {} otherwise; startDialog receives this with
     * each start.
     */
    private String genDialogParams() {
        String params = "{}";
        try {
            JSONObject dialog_params = new JSONObject();
            if (apiKey != null && !apiKey.isEmpty()) {
                dialog_params.put("apikey", apiKey);
            }
            params = dialog_params.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return params;
    }
    
    /**
     * Reads deviceId, which initialize sets before posting this to the worker. String fields such
     * as service_mode and save_wav are sent as text, and max_log_file_size is 50 × 1024 × 1024 =
     * 52,428,800 bytes.
     */
    private String genInitParams() {
        String str = "{}";
        try {
            JSONObject asrNode = new JSONObject();
            asrNode.put("url", DEFAULT_URL);
            asrNode.put("device_id", deviceId);
            asrNode.put("service_mode", "1");
            asrNode.put("save_wav", "true");
            asrNode.put("debug_path", debugPath);
            asrNode.put("max_log_file_size", 50 * 1024 * 1024);
            asrNode.put("log_track_level", String.valueOf(Constants.LogLevel.toInt(Constants.LogLevel.LOG_LEVEL_NONE)));
            
            str = asrNode.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return str;
    }
    
    /**
     * Nests the recognizer settings under nls_config next to service_type; sample_rate reuses
     * SAMPLE_RATE, so it always matches the 16 kHz PCM the recorder supplies.
     */
    private String genParams() {
        String params = "{}";
        try {
            JSONObject nls_config = new JSONObject();
            nls_config.put("sr_format", "pcm");
            nls_config.put("model", "fun-asr-realtime");
            nls_config.put("sample_rate", SAMPLE_RATE);
            nls_config.put("semantic_punctuation_enabled", false);
            
            JSONObject tmp = new JSONObject();
            tmp.put("nls_config", nls_config);
            tmp.put("service_type", 4);
            
            params = tmp.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return params;
    }
}
