// Stand-in for hiteshsondhi88's FFmpeg-Android library, whose bundled binary only runs on
// Android devices: hands each command to Debian's `ffmpeg` program instead. The program runs on
// a background thread; the handler's callbacks are posted to the main thread in the order
// onStart, onProgress (per output line), onSuccess or onFailure (by exit code), onFinish.
package com.github.hiteshsondhi88.libffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FFmpeg {
    private static FFmpeg instance;
    private volatile boolean running;

    private FFmpeg() {
    }

    public static synchronized FFmpeg getInstance(Context context) {
        if (instance == null) {
            instance = new FFmpeg();
        }
        return instance;
    }

    /**
     * Calls onStart, then onSuccess when `ffmpeg` is on the PATH or onFailure when it is not,
     * then onFinish, all before returning.
     */
    public void loadBinary(LoadBinaryResponseHandler handler) throws FFmpegNotSupportedException {
        handler.onStart();
        if (programOnPath()) {
            handler.onSuccess();
        } else {
            handler.onFailure();
        }
        handler.onFinish();
    }

    public boolean isFFmpegCommandRunning() {
        return running;
    }

    /**
     * Runs "ffmpeg -y" followed by the command split on spaces. Throws while an earlier command
     * has not exited yet.
     */
    public void execute(String command, ExecuteBinaryResponseHandler handler)
            throws FFmpegCommandAlreadyRunningException {
        List<String> parts = new ArrayList<>();
        for (String part : command.split(" ")) {
            if (!part.isEmpty()) {
                parts.add(part);
            }
        }
        execute(parts.toArray(new String[0]), handler);
    }

    /** As the real library's execute(String[], handler): each element is one argument. */
    public synchronized void execute(String[] cmd, final ExecuteBinaryResponseHandler handler)
            throws FFmpegCommandAlreadyRunningException {
        if (isFFmpegCommandRunning()) {
            throw new FFmpegCommandAlreadyRunningException("FFmpeg command is already running");
        }
        running = true;
        final List<String> args = new ArrayList<>();
        args.add("ffmpeg");
        args.add("-y");
        args.addAll(Arrays.asList(cmd));
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                handler.onStart();
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                final StringBuilder output = new StringBuilder();
                int exitCode;
                try {
                    Process process = new ProcessBuilder(args).redirectErrorStream(true).start();
                    process.getOutputStream().close();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        final String progressLine = line;
                        output.append(line).append('\n');
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                handler.onProgress(progressLine);
                            }
                        });
                    }
                    reader.close();
                    exitCode = process.waitFor();
                } catch (Exception e) {
                    output.append(e.toString());
                    exitCode = -1;
                }
                final boolean success = exitCode == 0;
                // Cleared before the last callbacks, so onFinish may start the next command.
                running = false;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (success) {
                            handler.onSuccess(output.toString());
                        } else {
                            handler.onFailure(output.toString());
                        }
                        handler.onFinish();
                    }
                });
            }
        }, "ffmpeg").start();
    }

    private static boolean programOnPath() {
        String path = System.getenv("PATH");
        if (path == null) {
            return false;
        }
        for (String dir : path.split(File.pathSeparator)) {
            if (new File(dir, "ffmpeg").canExecute()) {
                return true;
            }
        }
        return false;
    }
}
