// Stand-in for hiteshsondhi88's FFmpeg-Android library: thrown by the real loadBinary on devices
// its binary does not support. The stand-in reports a missing program through onFailure instead.
package com.github.hiteshsondhi88.libffmpeg.exceptions;

public class FFmpegNotSupportedException extends Exception {
    public FFmpegNotSupportedException(String message) {
        super(message);
    }
}
