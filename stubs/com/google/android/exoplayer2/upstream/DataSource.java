// Stands in for ExoPlayer 2.x upstream.DataSource and its Factory (not served).
package com.google.android.exoplayer2.upstream;

public interface DataSource {
    interface Factory {
    }
}
