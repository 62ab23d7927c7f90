/*
 * Stand-in for the response handler of the ffmpeg executor library this package belongs to
 * (com.arthenica.mobileffmpeg, not served here).
 * Callers subclass it and override what they need; every callback does nothing by default.
 * FFmpegExecutor calls them on the main looper.
 */
package com.arthenica.mobileffmpeg.usecase;

public class ExecuteBinaryResponseHandler {

    public void onStart() {
    }

    /**
     * @param message media time already processed, in whole milliseconds, e.g. "15230"
     */
    public void onProgress(String message) {
    }

    /**
     * @param message the whole ffmpeg console output
     */
    public void onSuccess(String message) {
    }

    /**
     * @param message the whole ffmpeg console output, or the reason ffmpeg could not start
     */
    public void onFailure(String message) {
    }

    public void onFinish() {
    }
}
