/*
 * Reads an API key and device id from the intent, starts a handler thread, and finishes at once,
 * like the file variant. It tears down in onDestroy, releasing the NUI instance only when mInit is
 * true. It also implements the real-time transcriber callback. When transcription starts, that
 * callback takes the task id from the JSON response header. It refuses requests for audio and only
 * logs audio-state and voiceprint events. Private helpers build the init context JSON and the
 * per-dialog JSON from the stored key and device id. Both helpers mask the key before any
 * parameter text reaches the log.
 */
package com.brivovio.sparknote.nuidemo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.idst.nui.AsrResult;
import com.alibaba.idst.nui.Constants;
import com.alibaba.idst.nui.INativeNuiCallback;
import com.alibaba.idst.nui.KwsResult;
import com.alibaba.idst.nui.NativeNui;

import java.util.HashMap;
import java.util.Map;

public class DashFunAsrSpeechTranscriberActivity extends Activity implements INativeNuiCallback {
    private static final String TAG = "FunAsrST";
    private String g_apikey = "";
    private String g_device_id = "sample_device_id";

    /**
     * WebSocket endpoint written into the init context as "url" by genInitParams.
     */
    private static final String DEFAULT_URL = "wss://dashscope.aliyuncs.com/api-ws/v1/inference";

    private Handler mHandler;
    private HandlerThread mHanderThread;
    NativeNui nui_instance = new NativeNui();
    /**
     * Second NativeNui built in MODE_UTILS, kept separate from nui_instance, which the callbacks
     * and onDestroy use.
     */
    NativeNui nui_utils_instance = new NativeNui(Constants.ModeType.MODE_UTILS);
    private final Map<String, Object> paramMap = new HashMap<>();
    private boolean mInit = false;
    private String mDebugPath = "";
    private String curTaskId = "";

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "current sdk version: " + nui_instance.GetVersion());

        Intent intent = getIntent();
        if (intent != null) {
            String apiKey = intent.getStringExtra("apikey");
            String device_id = intent.getStringExtra("device_id");
            g_apikey = apiKey;
            // Unlike the file activity, the extra is copied as-is with no fallback, so a missing
            // device_id extra makes g_device_id null.
            g_device_id = device_id;
        }

        // work thread
        mHanderThread = new HandlerThread("process_thread");
        mHanderThread.start();
        mHandler = new Handler(mHanderThread.getLooper());

        finish();
    }

    public void onDestroy() {
        if (mHanderThread != null) {
            mHanderThread.quitSafely();
        }
        if (nui_instance != null) {
            if (mInit) {
                nui_instance.release();
            }
        }
        super.onDestroy();
    }

    @Override
    public void onNuiEventCallback(Constants.NuiEvent event, final int resultCode, final int arg2, KwsResult kwsResult, AsrResult asrResult) {
        Log.i(TAG, "event=" + event + " resultCode=" + resultCode);


        if (asrResult != null) {
            Log.d(TAG, "asrResult: " + asrResult.asrResult);
            if (asrResult.allResponse != null) {
                Log.d(TAG, "allResponse: " + asrResult.allResponse);
            }
        }

        if (event == Constants.NuiEvent.EVENT_TRANSCRIBER_STARTED) {
            // 仅当事件为EVENT_TRANSCRIBER_STARTED时，从 `asrResult.allResponse` 中提取并缓存 `curTaskId` (任务ID)。
            if (asrResult != null) {
                try {
                    // If the response has no "header" object, getJSONObject returns null and the
                    // chained getString throws. A malformed string also throws. Both land in the
                    // catch below, so curTaskId keeps its earlier value and the callback returns
                    // normally.
                    JSONObject allResponse = JSON.parseObject(asrResult.allResponse);
                    curTaskId = allResponse.getJSONObject("header").getString("task_id");
                    // 打印task ID
                    Log.i(TAG, "Task ID: " + curTaskId);
                } catch (Exception e) {
                    Log.w(TAG, "Failed to parse task_id", e);
                }
            }
        }
    }

    @Override
    public int onNuiNeedAudioData(byte[] buffer, int len) {
        // This Activity does not supply audio data
        Log.w(TAG, "onNuiNeedAudioData called but audio recorder is not available in this Activity");
        // Returns -1 instead of a byte count and never writes into buffer, since this activity has
        // no recorder to read from.
        return -1;
    }

    @Override
    public void onNuiAudioRMSChanged(float val) {
    }

    @Override
    public void onNuiVprEventCallback(Constants.NuiVprEvent event) {
        Log.i(TAG, "onNuiVprEventCallback event " + event);
    }

    @Override
    public void onNuiAudioStateChanged(Constants.AudioState state) {
        Log.i(TAG, "onNuiAudioStateChanged: " + state);
    }

    @Override
    public void onNuiLogTrackCallback(Constants.LogLevel level, String log) {
    }

    private String genDialogParams() {
        String params = "";
        try {
            JSONObject dash_config = new JSONObject();
            if (g_apikey != null && !g_apikey.isEmpty()) {
                dash_config.put("apikey", g_apikey);
            } else {
                Log.e(TAG, "API Key is null or empty, please provide a valid API Key");
                // An "apikey" entry is still written, with an empty value, so the JSON always has
                // the key even after the error is logged.
                dash_config.put("apikey", "");
            }
            params = dash_config.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The text is passed through maskApiKey before logging, so the key never appears in plain
        // form in the log.
        Log.i(TAG, "dialog params: " + maskApiKey(params));
        return params;
    }

    private String genInitParams(String debugPath) {
        String str = "";
        try {
            JSONObject inside_user_context = new JSONObject();
            inside_user_context.put("url", DEFAULT_URL);
            // Unlike genDialogParams, a missing key leaves "apikey" out of this object entirely
            // rather than writing an empty value.
            if (g_apikey != null && !g_apikey.isEmpty()) {
                inside_user_context.put("apikey", g_apikey);
            } else {
                Log.w(TAG, "Warning: apikey is empty, recognition may fail");
            }
            inside_user_context.put("device_id", g_device_id);
            inside_user_context.put("service_mode", "1");
            inside_user_context.put("save_wav", "true");
            inside_user_context.put("debug_path", debugPath);
            // 本地日志文件上限大小，50M
            inside_user_context.put("max_log_file_size", 50 * 1024 * 1024);
            inside_user_context.put("log_track_level",
                    String.valueOf(Constants.LogLevel.toInt(Constants.LogLevel.LOG_LEVEL_NONE)));
            str = inside_user_context.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.i(TAG, "InsideUserContext:" + maskApiKey(str));

        return str;
    }

    /**
     * 隐藏日志文本中的 API Key
     */
    private String maskApiKey(String text) {
        // The guard keeps replace from receiving a null target, which would throw. It also skips
        // an empty target, which Java's replace would match between every character and fill with
        // "***".
        if (g_apikey != null && !g_apikey.isEmpty()) {
            // Every occurrence is replaced; for example, with key "k1" the text {"apikey":"k1"}
            // becomes {"apikey":"***"}.
            return text.replace(g_apikey, "***");
        }
        return text;
    }
}
