/*
 * A process-wide singleton connects Flutter method calls to the NUI file-transcription SDK. Each
 * public entry point first checks the init flag and arguments on the caller's thread and answers
 * some failures directly. It then posts the SDK call onto a dedicated worker HandlerThread, and
 * replies to the Flutter Result through a main-looper handler. initialize must succeed before
 * start, cancel or query are accepted. Start records the returned task id in taskList. Cancel
 * removes that id, and a result or error event also removes it. SDK events come back through
 * onFileTransEventCallback, are turned into maps, and are forwarded to Flutter as
 * "onFileTransEvent" calls on the channel.
 */
package com.brivovio.sparknote.nuidemo;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.idst.nui.AsrResult;
import com.alibaba.idst.nui.Constants;
import com.alibaba.idst.nui.INativeFileTransCallback;
import com.alibaba.idst.nui.NativeNui;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 录音文件识别管理器
 *
 */
public class FileTranscriberManager implements INativeFileTransCallback {

    private static final String TAG = "FileTranscriber";

    /**
     * Created lazily under the class lock in getInstance, so all callers share one SDK instance
     * and one worker thread.
     */
    private static FileTranscriberManager instance;
    private NativeNui nuiInstance;
    private Context context;
    private Handler mainHandler;
    private MethodChannel channel;
    private String debugPath;

    // 工作线程，所有 NUI SDK 操作都在此线程执行
    private HandlerThread workerThread;
    private Handler workerHandler;

    /**
     * Set to true only after the SDK's initialize returns 0 on the worker thread, and cleared by
     * release. start, cancel and query reject calls while it is false.
     */
    private boolean isInitialized = false;
    private String apiKey;
    private String deviceId;

    /**
     * Holds the ids of tasks that have started and have not yet been cancelled, finished with a
     * result or error, or cleared by release. It is read and written only inside synchronized
     * blocks on the list itself.
     */
    private final List<String> taskList = new ArrayList<>();

    private FileTranscriberManager(Context context) {
        this.context = context;
        this.nuiInstance = new NativeNui();
        // The debug directory sits under the app's external cache and is created once here. It is
        // later sent to the SDK as debug_path in the init params.
        this.debugPath = context.getExternalCacheDir().getAbsolutePath() + "/debug";
        Utils.createDir(debugPath);

        // Every Flutter Result reply and channel call is posted through this main-looper handler,
        // because Flutter platform channels must be used on the platform thread.
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.workerThread = new HandlerThread("FileTranscriberWorker");
        this.workerThread.start();

        try {
            this.workerHandler = new Handler(workerThread.getLooper());
            Log.i(TAG, "Worker thread started successfully");
        } catch (Exception e) {
            Log.e(TAG, "Failed to create worker handler: " + e.getMessage());
            e.printStackTrace();
        }
    }

    public static synchronized FileTranscriberManager getInstance(Context context) {
        if (instance == null) {
            // The application context is stored instead of the caller's, so the long-lived
            // singleton does not keep an Activity alive.
            instance = new FileTranscriberManager(context.getApplicationContext());
        }
        return instance;
    }

    public void setChannel(MethodChannel channel) {
        // Until a channel is set, sendEventToFlutter drops events without posting anything.
        this.channel = channel;
    }

    /**
     * 初始化文件识别 SDK
     */
    public void initialize(String apiKey, String deviceId, MethodChannel.Result callback) {
        this.apiKey = apiKey;
        // A null or empty device id becomes "default_device_id"; the key is stored as given.
        this.deviceId = deviceId != null && !deviceId.isEmpty() ? deviceId : "default_device_id";

        workerHandler.post(() -> {
            try {
                String initParams = genInitParams(debugPath);
                Log.i(TAG, "Initializing with params: " + maskApiKey(initParams));

                // This manager is registered as the SDK's file-transcription callback, so events
                // come back through onFileTransEventCallback.
                int ret = nuiInstance.initialize(this, initParams, Constants.LogLevel.LOG_LEVEL_DEBUG, true);
                if (ret == 0) {
                    isInitialized = true;
                    Log.i(TAG, "File transcriber SDK initialized successfully");
                    // The result is answered on the main looper, not on the worker thread where
                    // the SDK call ran.
                    mainHandler.post(() -> callback.success(true));
                } else {
                    String msg = Utils.getMsgWithErrorCode(ret, "init");
                    Log.e(TAG, "File transcriber SDK init failed: " + msg);
                    mainHandler.post(() -> callback.error("INIT_FAILED", msg, null));
                }
            } catch (Exception e) {
                Log.e(TAG, "File transcriber SDK init exception", e);
                mainHandler.post(() -> callback.error("INIT_EXCEPTION", e.getMessage(), null));
            }
        });
    }

    /**
     * 启动文件识别任务
     */
    public void startFileTranscriber(List<String> fileUrls, String model, boolean asyncRequest, MethodChannel.Result callback) {
        if (!isInitialized) {
            // The precondition checks reply synchronously on the calling thread; only work that
            // passes them is posted to the worker.
            callback.error("NOT_INITIALIZED", "请先调用 initFileTranscriber", null);
            return;
        }

        if (fileUrls == null || fileUrls.isEmpty()) {
            callback.error("BAD_ARGS", "文件 URL 列表不能为空", null);
            return;
        }

        workerHandler.post(() -> {
            try {
                Log.i(TAG, "Starting file transcriber with:");
                Log.i(TAG, "  - API Key: " + (apiKey != null && !apiKey.isEmpty() ? "***" : "null/empty"));
                Log.i(TAG, "  - File URLs: " + fileUrls);
                Log.i(TAG, "  - Model: " + model);
                Log.i(TAG, "  - Async Request: " + asyncRequest);

                String params = genDialogParams(fileUrls, model, asyncRequest);
                // genDialogParams signals every rejected URL list, and a JSON failure, with an
                // empty string, so one check covers all of them.
                if (params.isEmpty()) {
                    Log.e(TAG, "Failed to generate dialog params");
                    mainHandler.post(() -> callback.error("BAD_PARAMS", "参数生成失败", null));
                    return;
                }

                Log.d(TAG, "Generated params: " + maskApiKey(params));

                // The SDK writes the new task id into this 32-byte buffer. Any zero bytes left
                // after a shorter id become '\0' characters, and trim removes them because it
                // strips every character at or below U+0020.
                byte[] taskIdBytes = new byte[32];
                int ret = nuiInstance.startFileTranscriber(params, taskIdBytes);
                if (ret == 0) {
                    String taskId = new String(taskIdBytes).trim();
                    synchronized (taskList) {
                        taskList.add(taskId);
                    }
                    Log.i(TAG, "File transcriber started, taskId: " + taskId);
                    mainHandler.post(() -> callback.success(taskId));
                } else {
                    String msg = Utils.getMsgWithErrorCode(ret, "start");
                    Log.e(TAG, "Start file transcriber failed with code: " + ret);
                    Log.e(TAG, "Error message: " + msg);
                    Log.e(TAG, "Params used: " + maskApiKey(params));
                    mainHandler.post(() -> callback.error("START_FAILED", msg, null));
                }
            } catch (Exception e) {
                Log.e(TAG, "Start file transcriber exception", e);
                e.printStackTrace();
                mainHandler.post(() -> callback.error("START_EXCEPTION", e.getMessage(), null));
            }
        });
    }

    /**
     * 取消文件识别任务
     */
    public void cancelFileTranscriber(String taskId, MethodChannel.Result callback) {
        if (!isInitialized) {
            callback.error("NOT_INITIALIZED", "请先调用 initFileTranscriber", null);
            return;
        }

        workerHandler.post(() -> {
            try {
                int ret = nuiInstance.cancelFileTranscriber(taskId);

                // The id is removed whether or not the cancel succeeded, so a failed cancel still
                // drops the task from the list.
                synchronized (taskList) {
                    taskList.remove(taskId);
                }

                if (ret == 0) {
                    Log.i(TAG, "Cancel file transcriber success, taskId: " + taskId);
                    mainHandler.post(() -> callback.success(true));
                } else {
                    String msg = Utils.getMsgWithErrorCode(ret, "cancel");
                    Log.e(TAG, "Cancel file transcriber failed: " + msg);
                    mainHandler.post(() -> callback.error("CANCEL_FAILED", msg, null));
                }
            } catch (Exception e) {
                Log.e(TAG, "Cancel file transcriber exception", e);
                mainHandler.post(() -> callback.error("CANCEL_EXCEPTION", e.getMessage(), null));
            }
        });
    }

    /**
     * 查询文件识别结果
     */
    public void queryFileTranscriber(String taskId, MethodChannel.Result callback) {
        if (!isInitialized) {
            callback.error("NOT_INITIALIZED", "请先调用 initFileTranscriber", null);
            return;
        }

        workerHandler.post(() -> {
            try {
                int ret = nuiInstance.queryFileTranscriber(taskId);
                // Success only means the query was issued. The transcript arrives later through
                // EVENT_FILE_TRANS_QUERY_RESULT and is forwarded as "queryResult".
                if (ret == 0) {
                    Log.i(TAG, "Query file transcriber success, taskId: " + taskId);
                    mainHandler.post(() -> callback.success(true));
                } else {
                    String msg = Utils.getMsgWithErrorCode(ret, "query");
                    Log.e(TAG, "Query file transcriber failed: " + msg);
                    mainHandler.post(() -> callback.error("QUERY_FAILED", msg, null));
                }
            } catch (Exception e) {
                Log.e(TAG, "Query file transcriber exception", e);
                mainHandler.post(() -> callback.error("QUERY_EXCEPTION", e.getMessage(), null));
            }
        });
    }

    /**
     * 释放资源
     */
    public void release() {
        // Teardown is queued behind any pending SDK work on the worker. The worker thread and the
        // singleton stay alive afterwards.
        workerHandler.post(() -> {
            synchronized (taskList) {
                taskList.clear();
            }
            if (isInitialized) {
                nuiInstance.release();
                isInitialized = false;
                Log.i(TAG, "File transcriber SDK released");
            }
        });
    }

    // ==================== INativeFileTransCallback 回调实现 ====================

    @Override
    public void onFileTransEventCallback(Constants.NuiEvent event, int resultCode, int arg2, AsrResult result, String taskId) {
        Log.i(TAG, "onFileTransEventCallback: event=" + event + ", taskId=" + taskId);

        // Every forwarded event carries taskId, with "" when the SDK passes null, and the raw
        // resultCode. Event-specific fields are added below.
        Map<String, Object> data = new HashMap<>();
        data.put("taskId", taskId != null ? taskId : "");
        data.put("resultCode", resultCode);

        // Events not listed here are only logged and never reach Flutter.
        switch (event) {
            case EVENT_FILE_TRANS_CONNECTED:
                sendEventToFlutter("connected", data);
                break;

            case EVENT_FILE_TRANS_UPLOADED:
                data.put("message", "完成上传，正在转写...");
                sendEventToFlutter("uploaded", data);
                break;

            case EVENT_FILE_TRANS_RESULT:
                // A result event with a null result is still forwarded, just without "result" or
                // "allResponse".
                if (result != null) {
                    data.put("result", result.asrResult);
                    if (result.allResponse != null) {
                        data.put("allResponse", result.allResponse);
                    }
                }
                sendEventToFlutter("result", data);
                // A final result ends the task, so its id leaves taskList just as it would on
                // error or cancel.
                synchronized (taskList) {
                    taskList.remove(taskId);
                }
                break;

            case EVENT_FILE_TRANS_QUERY_RESULT:
                if (result != null && result.asrResult != null) {
                    data.put("result", result.asrResult);
                }
                sendEventToFlutter("queryResult", data);
                break;

            case EVENT_ASR_ERROR:
                // The error text comes from Utils.getMsgWithErrorCode, built from resultCode with
                // the "fileTrans" context.
                data.put("error", Utils.getMsgWithErrorCode(resultCode, "fileTrans"));
                if (result != null && result.allResponse != null) {
                    data.put("allResponse", result.allResponse);
                }
                sendEventToFlutter("error", data);
                synchronized (taskList) {
                    taskList.remove(taskId);
                }
                break;
        }
    }

    @Override
    public void onFileTransLogTrackCallback(Constants.LogLevel level, String log) {
        Log.d(TAG, "Log track: " + log);
    }

    // ==================== 私有工具方法 ====================

    /**
     * 向 Flutter 发送事件
     */
    private void sendEventToFlutter(String event, Map<String, Object> data) {
        if (channel != null) {
            // The wrapper map {event, data} is built and sent on the main looper; data is the same
            // map built in the callback, not a copy.
            mainHandler.post(() -> {
                Map<String, Object> eventData = new HashMap<>();
                eventData.put("event", event);
                eventData.put("data", data);
                channel.invokeMethod("onFileTransEvent", eventData);
            });
        }
    }

    /**
     * 隐藏日志文本中的 API Key
     */
    private String maskApiKey(String text) {
        if (apiKey != null && !apiKey.isEmpty()) {
            return text.replace(apiKey, "***");
        }
        return text;
    }

    /**
     * 生成初始化参数
     */
    private String genInitParams(String debugPath) {
        String str = "";
        try {
            JSONObject inside_user_context = new JSONObject();

            // Uses the same WebSocket endpoint as the speech activity's DEFAULT_URL, written out
            // inline here.
            inside_user_context.put("url", "wss://dashscope.aliyuncs.com/api-ws/v1/inference");

            if (apiKey != null && !apiKey.isEmpty()) {
                inside_user_context.put("apikey", apiKey);
            } else {
                Log.w(TAG, "Warning: apikey is empty in init params");
            }

            inside_user_context.put("service_mode", "1");
            inside_user_context.put("device_id", deviceId);

            // 本地文件存放路径
            inside_user_context.put("debug_path", debugPath);
            // 日志文件上限大小，50M
            inside_user_context.put("max_log_file_size", 50 * 1024 * 1024);
            // The tracked log level here is INFO, while initialize passes LOG_LEVEL_DEBUG as a
            // separate argument to the SDK call.
            inside_user_context.put("log_track_level", String.valueOf(Constants.LogLevel.toInt(Constants.LogLevel.LOG_LEVEL_INFO)));
            str = inside_user_context.toString();
        } catch (JSONException e) {
            Log.e(TAG, "Generate init params failed", e);
            e.printStackTrace();
        }
        return str;
    }

    /**
     * 生成识别参数
     */
    private String genDialogParams(List<String> fileUrls, String model, boolean asyncRequest) {
        try {
            JSONObject dash_config = new JSONObject();

            // 文件 URL 列表（仅接受 HTTP/HTTPS 格式）
            JSONArray fileUrlsArray = new JSONArray();
            for (String url : fileUrls) {
                String trimmedUrl = url.trim();
                if (!trimmedUrl.isEmpty()) {
                    // 不支持 oss:// 格式
                    if (trimmedUrl.startsWith("oss://")) {
                        Log.e(TAG, "Invalid URL format (oss:// not supported): " + trimmedUrl);
                        return "";
                    } else if (trimmedUrl.startsWith("http://") || trimmedUrl.startsWith("https://")) {
                        fileUrlsArray.add(trimmedUrl);
                        Log.d(TAG, "Added file URL: " + trimmedUrl);
                    } else {
                        Log.e(TAG, "Invalid URL format (must be HTTP/HTTPS): " + trimmedUrl);
                        return "";
                    }
                }
            }

            // A list made only of blank strings passes the caller's isEmpty check but ends up here
            // with nothing added.
            if (fileUrlsArray.size() == 0) {
                Log.e(TAG, "No valid file URLs provided");
                return "";
            }

            dash_config.put("file_urls", fileUrlsArray);

            // 是否异步请求
            dash_config.put("async_request", asyncRequest);

            // apikey 放在 dash_config 层级
            if (apiKey != null && !apiKey.isEmpty()) {
                dash_config.put("apikey", apiKey);
            }

            // nls_config: 指定模型，默认 fun-asr
            JSONObject nls_config = new JSONObject();
            // A null or empty model falls back to "fun-asr"; for example, model "" yields
            // {"model":"fun-asr"}.
            nls_config.put("model", model != null && !model.isEmpty() ? model : "fun-asr");
            dash_config.put("nls_config", nls_config);

            String params = dash_config.toString();
            // 日志中隐藏 API Key
            String safeParams = params;
            if (apiKey != null && !apiKey.isEmpty()) {
                safeParams = params.replace(apiKey, "***");
            }
            Log.d(TAG, "Generated dialog params: " + safeParams);
            // Only the log copy is masked; the returned params still contain the real key for the
            // SDK.
            return params;
        } catch (JSONException e) {
            Log.e(TAG, "Generate dialog params failed", e);
            e.printStackTrace();
            return "";
        }
    }
}
