// Stands in for ExoPlayer 2.x source.MediaSource (not served).
package com.google.android.exoplayer2.source;

public interface MediaSource {
}
