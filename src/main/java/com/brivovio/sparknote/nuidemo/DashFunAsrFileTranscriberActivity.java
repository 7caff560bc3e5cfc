/*
 * Reads an API key and optional device id from the launching intent, starts a background handler
 * thread, and then finishes at once. When the activity is destroyed it stops that thread and
 * releases the NUI instance if mInit is set. As the file-transcription callback, it logs each
 * event with its result code and task id, logs any recognition text and raw response, and keeps
 * the task id reported on connection in curTaskId.
 */
package com.brivovio.sparknote.nuidemo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.alibaba.idst.nui.AsrResult;
import com.alibaba.idst.nui.Constants;
import com.alibaba.idst.nui.INativeFileTransCallback;
import com.alibaba.idst.nui.NativeNui;

public class DashFunAsrFileTranscriberActivity extends Activity implements INativeFileTransCallback {
    private static final String TAG = "FunAsrFT";
    private String g_apikey = "";
    private String g_device_id = "sample_device_id";
    private Handler mHandler;
    private HandlerThread mHanderThread;
    NativeNui nui_instance = new NativeNui();
    private boolean mInit = false;
    private String curTaskId = "";

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "current sdk version: " + nui_instance.GetVersion());

        Intent intent = getIntent();
        if (intent != null) {
            String apiKey = intent.getStringExtra("apikey");
            String device_id = intent.getStringExtra("device_id");
            g_apikey = apiKey;
            // A missing or empty extra keeps the default "sample_device_id"; for example, an
            // intent with device_id "" leaves g_device_id unchanged.
            g_device_id = device_id == null || device_id.isEmpty() ? g_device_id : device_id;
        }

        // work thread
        mHanderThread = new HandlerThread("process_thread");
        mHanderThread.start();
        mHandler = new Handler(mHanderThread.getLooper());

        // Finishing straight after setup means onDestroy follows soon, so the thread started above
        // has a short life.
        finish();
    }

    public void onDestroy() {
        if (mHanderThread != null) {
            // quitSafely lets messages already due in the queue run before the looper stops,
            // unlike quit, which drops them.
            mHanderThread.quitSafely();
        }
        if (nui_instance != null) {
            // Release runs only when mInit is true, so the native instance is only released after
            // it has been marked initialized.
            if (mInit) {
                nui_instance.release();
            }
        }
        super.onDestroy();
    }

    @Override
    public void onFileTransEventCallback(Constants.NuiEvent event, int resultCode, int arg2, AsrResult asrResult, String taskId) {
        Log.i(TAG, "event=" + event + " resultCode=" + resultCode + " taskId=" + taskId);


        if (asrResult != null) {
            Log.d(TAG, "asrResult: " + asrResult.asrResult);
            if (asrResult.allResponse != null) {
                Log.d(TAG, "allResponse: " + asrResult.allResponse);
            }
        }

        if (event == Constants.NuiEvent.EVENT_FILE_TRANS_CONNECTED) {
            // 仅当事件为连接成功且 taskId 不为空时，打印出“Task ID”日志。
            if (taskId != null) {
                curTaskId = taskId;
                Log.i(TAG, "Task ID: " + curTaskId);
            }
        }
    }

    @Override
    public void onFileTransLogTrackCallback(Constants.LogLevel level, String log) {
    }
}
