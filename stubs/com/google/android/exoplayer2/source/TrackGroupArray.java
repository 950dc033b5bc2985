// Stands in for ExoPlayer 2.x source.TrackGroupArray (not served).
package com.google.android.exoplayer2.source;

public final class TrackGroupArray {
}
