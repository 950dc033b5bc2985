// Stands in for ExoPlayer 2.x com.google.android.exoplayer2.Player (not served): states and listener.
package com.google.android.exoplayer2;

public interface Player {
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;

    interface EventListener {
        default void onLoadingChanged(boolean isLoading) {
        }

        default void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        }
    }
}
