// Stand-in for hiteshsondhi88's FFmpeg-Android library: thrown by execute while an earlier
// command is still running.
package com.github.hiteshsondhi88.libffmpeg.exceptions;

public class FFmpegCommandAlreadyRunningException extends Exception {
    public FFmpegCommandAlreadyRunningException(String message) {
        super(message);
    }
}
