// Stand-in for hiteshsondhi88's FFmpeg-Android library: the callbacks of FFmpeg.execute, all
// called on the main thread. Callers override the ones they need.
package com.github.hiteshsondhi88.libffmpeg;

public class ExecuteBinaryResponseHandler {
    public void onStart() {
    }

    /** One line of the program's output (stderr merged into stdout). */
    public void onProgress(String message) {
    }

    /** The whole output, when the program exits with 0. */
    public void onSuccess(String message) {
    }

    /** The whole output, when the program exits otherwise or cannot be started. */
    public void onFailure(String message) {
    }

    public void onFinish() {
    }
}
