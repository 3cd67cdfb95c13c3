/*
 * Replacement for the ExoPlayer Amazon port's AudioCapabilities (not served by any registry):
 * holds the audio capabilities of ExoPlayer 2.19.1, which does the work.
 */
package com.google.android.exoplayer2.amazon.audio;

/**
 * Unlike the port's class, this one has no capability queries such as supportsEncoding; callers
 * must go through getCapabilities.
 */
public final class AudioCapabilities {

    private final com.google.android.exoplayer2.audio.AudioCapabilities mCapabilities;

    public AudioCapabilities(com.google.android.exoplayer2.audio.AudioCapabilities capabilities) {
        mCapabilities = capabilities;
    }

    public com.google.android.exoplayer2.audio.AudioCapabilities getCapabilities() {
        return mCapabilities;
    }
}
