/*
 * Replacement for the ExoPlayer Amazon port's DefaultAudioSink (not served by any registry): only
 * its exception type, which the app tests player errors against.
 */
package com.google.android.exoplayer2.amazon.audio;

public final class DefaultAudioSink {

    /**
     * This stub cannot be constructed, unlike the port's DefaultAudioSink.
     */
    private DefaultAudioSink() {
    }

    public static final class InvalidAudioTrackTimestampException extends RuntimeException {
    }
}
