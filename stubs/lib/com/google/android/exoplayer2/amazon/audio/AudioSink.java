/*
 * Replacement for the ExoPlayer Amazon port's AudioSink (not served by any registry): only its
 * exception types, which the app tests player errors against.
 */
package com.google.android.exoplayer2.amazon.audio;

public interface AudioSink {

    final class InitializationException extends Exception {
    }

    final class WriteException extends Exception {
    }
}
