// Stand-in for the Alibaba NUI speech SDK's NativeNui (com.alibaba.idst.nui), a client of a cloud
// speech service that no registry here serves. It recognizes nothing, but runs the sequence the
// callers wait for, on its own threads as the SDK does: a dialog opens audio, reads it through
// onNuiNeedAudioData and reports its start and, when stopped, its completion with the number of
// bytes read and their level; a file task reports connected, uploaded and a result that lists the
// files it was given. Cancel and query answer only for tasks it started.
package com.alibaba.idst.nui;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NativeNui {
    static final int ERROR_INVALID_PARAMS = 240001;
    static final int ERROR_NOT_INITIALIZED = 240002;
    static final int ERROR_BUSY = 240003;
    static final int ERROR_NO_SUCH_TASK = 240004;
    private static final int FRAME_BYTES = 640;

    private final Constants.ModeType mode;
    private final ExecutorService events = Executors.newSingleThreadExecutor();
    private final Map<String, JSONObject> fileTasks = new ConcurrentHashMap<>();
    private INativeNuiCallback dialogCallback;
    private INativeFileTransCallback fileCallback;
    private Thread dialogThread;
    private volatile boolean dialogRunning;
    private String dialogTaskId;
    private long bytesRead;
    private double sumOfSquares;

    public NativeNui() {
        this(Constants.ModeType.MODE_DIALOG);
    }

    public NativeNui(Constants.ModeType mode) {
        this.mode = mode;
    }

    /**
     * Returns a fixed string built from the mode, whereas the SDK returns its own version string.
     */
    public String GetVersion() {
        return "stand-in-" + mode.name().toLowerCase();
    }

    /**
     * level and saveLog are ignored here, and params is only checked for being JSON, whereas the
     * SDK sets up its logging from them.
     */
    public synchronized int initialize(INativeNuiCallback callback, String params, Constants.LogLevel level, boolean saveLog) {
        if (parse(params) == null) {
            return ERROR_INVALID_PARAMS;
        }
        dialogCallback = callback;
        return 0;
    }

    public synchronized int initialize(INativeFileTransCallback callback, String params, Constants.LogLevel level, boolean saveLog) {
        if (parse(params) == null) {
            return ERROR_INVALID_PARAMS;
        }
        fileCallback = callback;
        return 0;
    }

    public int setParams(String params) {
        return parse(params) == null ? ERROR_INVALID_PARAMS : 0;
    }

    /**
     * vadMode is ignored here, and dialogParams is only checked for being JSON, whereas the SDK
     * acts on both.
     */
    public synchronized int startDialog(Constants.VadMode vadMode, String dialogParams) {
        if (dialogCallback == null) {
            return ERROR_NOT_INITIALIZED;
        }
        if (dialogRunning) {
            return ERROR_BUSY;
        }
        if (parse(dialogParams) == null) {
            return ERROR_INVALID_PARAMS;
        }
        INativeNuiCallback callback = dialogCallback;
        dialogTaskId = newTaskId();
        bytesRead = 0;
        sumOfSquares = 0;
        dialogRunning = true;
        dialogThread = new Thread(() -> {
            callback.onNuiAudioStateChanged(Constants.AudioState.STATE_OPEN);
            callback.onNuiEventCallback(Constants.NuiEvent.EVENT_TRANSCRIBER_STARTED, 0, 0, null,
                    new AsrResult("", dialogResponse("TranscriptionStarted", null).toString()));
            byte[] buffer = new byte[FRAME_BYTES];
            while (dialogRunning) {
                int read = callback.onNuiNeedAudioData(buffer, buffer.length);
                if (read < 0) {
                    callback.onNuiEventCallback(Constants.NuiEvent.EVENT_MIC_ERROR, read, 0, null, null);
                    dialogRunning = false;
                    return;
                }
                for (int i = 0; i + 1 < read; i += 2) {
                    double sample = (short) ((buffer[i] & 0xff) | (buffer[i + 1] << 8));
                    sumOfSquares += sample * sample;
                }
                bytesRead += read;
                callback.onNuiAudioRMSChanged((float) rms());
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "NativeNuiDialog");
        dialogThread.start();
        return 0;
    }

    public int stopDialog() {
        Thread thread;
        INativeNuiCallback callback;
        synchronized (this) {
            thread = dialogThread;
            callback = dialogCallback;
            if (thread == null || callback == null) {
                return ERROR_NOT_INITIALIZED;
            }
            dialogRunning = false;
            dialogThread = null;
        }
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        callback.onNuiAudioStateChanged(Constants.AudioState.STATE_CLOSE);
        JSONObject audio = new JSONObject();
        put(audio, "bytes", bytesRead);
        put(audio, "rms", rms());
        callback.onNuiEventCallback(Constants.NuiEvent.EVENT_TRANSCRIBER_COMPLETE, 0, 0, null,
                new AsrResult("", dialogResponse("TranscriptionCompleted", audio).toString()));
        return 0;
    }

    /**
     * Only file_urls is read from params; no other setting changes what this task reports.
     */
    public int startFileTranscriber(String params, byte[] taskId) {
        INativeFileTransCallback callback = fileCallback;
        if (callback == null) {
            return ERROR_NOT_INITIALIZED;
        }
        JSONObject config = parse(params);
        JSONArray urls = config == null ? null : config.optJSONArray("file_urls");
        if (urls == null || urls.length() == 0) {
            return ERROR_INVALID_PARAMS;
        }
        String id = newTaskId();
        byte[] idBytes = id.getBytes();
        System.arraycopy(idBytes, 0, taskId, 0, Math.min(idBytes.length, taskId.length));
        JSONArray results = new JSONArray();
        for (int i = 0; i < urls.length(); i++) {
            JSONObject file = new JSONObject();
            put(file, "file_url", urls.optString(i));
            put(file, "transcripts", new JSONArray());
            results.put(file);
        }
        JSONObject output = new JSONObject();
        put(output, "task_id", id);
        put(output, "results", results);
        fileTasks.put(id, output);
        events.execute(() -> {
            callback.onFileTransEventCallback(Constants.NuiEvent.EVENT_FILE_TRANS_CONNECTED, 0, 0, null, id);
            callback.onFileTransEventCallback(Constants.NuiEvent.EVENT_FILE_TRANS_UPLOADED, 0, 0, null, id);
            callback.onFileTransEventCallback(Constants.NuiEvent.EVENT_FILE_TRANS_RESULT, 0, 0,
                    new AsrResult(results.toString(), output.toString()), id);
        });
        return 0;
    }

    public int cancelFileTranscriber(String taskId) {
        return taskId != null && fileTasks.remove(taskId) != null ? 0 : ERROR_NO_SUCH_TASK;
    }

    public int queryFileTranscriber(String taskId) {
        INativeFileTransCallback callback = fileCallback;
        JSONObject output = taskId == null ? null : fileTasks.get(taskId);
        if (callback == null || output == null) {
            return ERROR_NO_SUCH_TASK;
        }
        events.execute(() -> callback.onFileTransEventCallback(Constants.NuiEvent.EVENT_FILE_TRANS_QUERY_RESULT, 0, 0,
                new AsrResult(output.optJSONArray("results").toString(), output.toString()), taskId));
        return 0;
    }

    public int release() {
        if (dialogThread != null) {
            stopDialog();
        }
        synchronized (this) {
            dialogCallback = null;
            fileCallback = null;
        }
        fileTasks.clear();
        return 0;
    }

    private double rms() {
        long samples = bytesRead / 2;
        return samples == 0 ? 0 : Math.sqrt(sumOfSquares / samples);
    }

    private JSONObject dialogResponse(String name, JSONObject audio) {
        JSONObject header = new JSONObject();
        put(header, "task_id", dialogTaskId);
        put(header, "name", name);
        JSONObject payload = new JSONObject();
        put(payload, "task_id", dialogTaskId);
        if (audio != null) {
            put(payload, "audio", audio);
        }
        JSONObject response = new JSONObject();
        put(response, "header", header);
        put(response, "payload", payload);
        return response;
    }

    private static String newTaskId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static JSONObject parse(String json) {
        if (json == null) {
            return null;
        }
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            return null;
        }
    }

    private static void put(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
