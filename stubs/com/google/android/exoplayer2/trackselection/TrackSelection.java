// Stands in for ExoPlayer 2.x trackselection.TrackSelection and its Factory (not served).
package com.google.android.exoplayer2.trackselection;

public interface TrackSelection {
    interface Factory {
    }
}
