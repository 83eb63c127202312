// Stand-in for com.arthenica.ffmpegkit.usecase.ExecuteBinaryResponseHandler, the callback type of the app's
// ffmpeg runner (the native ffmpeg library is not available here; FFmpegKitUseCase runs Debian's ffmpeg instead).
// Callers override what they need; every method does nothing by default.
package com.arthenica.ffmpegkit.usecase;

public class ExecuteBinaryResponseHandler {

    public ExecuteBinaryResponseHandler() {
    }

    /** Called on the main thread before ffmpeg starts. */
    public void onStart() {
    }

    /** Called with "<elapsed output time in ms> <output size in bytes>", e.g. "1500 262144". */
    public void onProgress(String message) {
    }

    /** Called with the whole console output when ffmpeg exits with code 0. */
    public void onSuccess(String message) {
    }

    /** Called with the whole console output when ffmpeg exits with another code or is cancelled. */
    public void onFailure(String message) {
    }

    /** Called last, after onSuccess or onFailure. */
    public void onFinish() {
    }
}
