// Stand-in for the Alibaba NUI speech SDK's INativeFileTransCallback (com.alibaba.idst.nui).
package com.alibaba.idst.nui;

public interface INativeFileTransCallback {

    void onFileTransEventCallback(Constants.NuiEvent event, int resultCode, int arg2, AsrResult asrResult, String taskId);

    void onFileTransLogTrackCallback(Constants.LogLevel level, String log);
}
