// Stands in for ExoPlayer 2.x trackselection.AdaptiveTrackSelection.Factory (not served).
package com.google.android.exoplayer2.trackselection;

public class AdaptiveTrackSelection implements TrackSelection {
    public static final class Factory implements TrackSelection.Factory {
    }
}
