// Stands in for ExoPlayer 2.x SimpleExoPlayer (not served): keeps its state and reports loading and ready; renders nothing.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.source.MediaSource;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer implements Player {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Player.EventListener> listeners = new CopyOnWriteArrayList<>();
    private boolean playWhenReady;
    private long position;
    private int windowIndex;

    SimpleExoPlayer() {
    }

    public void prepare(MediaSource mediaSource, boolean resetPosition, boolean resetState) {
        if (resetPosition) {
            position = 0;
            windowIndex = 0;
        }
        // Reports ready at once on the main looper, whatever the source, with no buffering state;
        // the library's player loads the media and may buffer or fail.
        handler.post(() -> {
            for (Player.EventListener l : listeners) l.onLoadingChanged(true);
            for (Player.EventListener l : listeners) l.onPlayerStateChanged(playWhenReady, STATE_READY);
            for (Player.EventListener l : listeners) l.onLoadingChanged(false);
        });
    }

    public void addListener(Player.EventListener listener) {
        listeners.add(listener);
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public long getCurrentPosition() {
        return position;
    }

    public int getCurrentWindowIndex() {
        return windowIndex;
    }

    public void release() {
        handler.removeCallbacksAndMessages(null);
        listeners.clear();
    }
}
