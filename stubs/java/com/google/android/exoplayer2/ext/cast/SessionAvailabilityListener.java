// Stand-in for ExoPlayer's cast extension (extension-cast), which is not served: hears whether a
// cast session is there to play on.
package com.google.android.exoplayer2.ext.cast;

public interface SessionAvailabilityListener {
    void onCastSessionAvailable();

    void onCastSessionUnavailable();
}
