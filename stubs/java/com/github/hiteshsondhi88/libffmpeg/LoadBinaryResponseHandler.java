// Stand-in for hiteshsondhi88's FFmpeg-Android library: the callbacks of FFmpeg.loadBinary.
// Callers override the ones they need.
package com.github.hiteshsondhi88.libffmpeg;

public class LoadBinaryResponseHandler {
    public void onStart() {
    }

    public void onSuccess() {
    }

    public void onFailure() {
    }

    public void onFinish() {
    }
}
