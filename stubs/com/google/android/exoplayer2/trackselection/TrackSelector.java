// Stands in for ExoPlayer 2.x trackselection.TrackSelector (not served).
package com.google.android.exoplayer2.trackselection;

public abstract class TrackSelector {
}
