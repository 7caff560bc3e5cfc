// Stand-in for the Alibaba NUI speech SDK's Constants (com.alibaba.idst.nui), which no registry
// here serves: the enums the app names.
package com.alibaba.idst.nui;

public class Constants {

    public enum NuiEvent {
        EVENT_TRANSCRIBER_STARTED,
        EVENT_ASR_PARTIAL_RESULT,
        EVENT_SENTENCE_END,
        EVENT_TRANSCRIBER_COMPLETE,
        EVENT_ASR_ERROR,
        EVENT_MIC_ERROR,
        EVENT_FILE_TRANS_CONNECTED,
        EVENT_FILE_TRANS_UPLOADED,
        EVENT_FILE_TRANS_RESULT,
        EVENT_FILE_TRANS_QUERY_RESULT
    }

    public enum LogLevel {
        LOG_LEVEL_NONE,
        LOG_LEVEL_ERROR,
        LOG_LEVEL_WARNING,
        LOG_LEVEL_INFO,
        LOG_LEVEL_DEBUG,
        LOG_LEVEL_VERBOSE;

        public static int toInt(LogLevel level) {
            return level.ordinal();
        }
    }

    public enum ModeType {
        MODE_DIALOG,
        MODE_UTILS
    }

    public enum VadMode {
        TYPE_P2T,
        TYPE_VAD
    }

    public enum AudioState {
        STATE_OPEN,
        STATE_PAUSE,
        STATE_CLOSE
    }

    public enum NuiVprEvent {
        VPR_EVENT_NONE
    }
}
