/*
 * Replacement for the ExoPlayer Amazon port's AudioCapabilitiesReceiver (not served by any
 * registry): hands on to ExoPlayer 2.19.1's receiver of the same name.
 */
package com.google.android.exoplayer2.amazon.audio;

import android.content.Context;

public final class AudioCapabilitiesReceiver {

    public interface Listener {
        void onAudioCapabilitiesChanged(AudioCapabilities audioCapabilities);
    }

    private final com.google.android.exoplayer2.audio.AudioCapabilitiesReceiver mReceiver;

    public AudioCapabilitiesReceiver(Context context, Listener listener) {
        mReceiver = new com.google.android.exoplayer2.audio.AudioCapabilitiesReceiver(context,
                capabilities -> listener.onAudioCapabilitiesChanged(new AudioCapabilities(capabilities)));
    }

    /** Starts listening and returns the current capabilities. */
    public AudioCapabilities register() {
        return new AudioCapabilities(mReceiver.register());
    }

    public void unregister() {
        mReceiver.unregister();
    }
}
