/*
 * Static helpers: createDir makes a directory with any missing parents and reports whether it
 * exists, and getMsgWithErrorCode joins a step name and an SDK code into one message.
 */
package com.brivovio.sparknote.nuidemo;

import java.io.File;

/**
 * Helpers shared by the speech and file-transcription managers.
 */
public class Utils {

    /**
     * Creates the directory and any missing parents. Returns true when it exists afterwards.
     */
    public static boolean createDir(String dirPath) {
        File dir = new File(dirPath);
        return dir.isDirectory() || dir.mkdirs();
    }

    /**
     * Describes an SDK error code for the step that returned it, e.g. "init 失败，错误码: 240001".
     */
    public static String getMsgWithErrorCode(int code, String status) {
        return status + " 失败，错误码: " + code;
    }
}
