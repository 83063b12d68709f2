/*
 * Extends VideoView so each call to start or pause also notifies an optional PlayPauseListener
 * once the superclass has acted.
 */
package com.fenvilio.android.tools;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * A VideoView that tells its listener when playback is started or paused.
 */
public class CustomVideoView extends VideoView {
    /**
     * One listener at most, null until set; a new one replaces the old.
     */
    private PlayPauseListener playPauseListener;

    public CustomVideoView(Context context) {
        super(context);
    }

    public CustomVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPlayPauseListener(PlayPauseListener listener) {
        this.playPauseListener = listener;
    }

    @Override
    public void start() {
        // The superclass acts first, so the listener sees the player after the change.
        super.start();
        if (playPauseListener != null) {
            playPauseListener.onPlay();
        }
    }

    @Override
    public void pause() {
        super.pause();
        if (playPauseListener != null) {
            playPauseListener.onPause();
        }
    }

    public interface PlayPauseListener {
        void onPlay();

        void onPause();
    }
}
