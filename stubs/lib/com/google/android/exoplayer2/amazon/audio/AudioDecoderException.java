/*
 * Replacement for the ExoPlayer Amazon port's AudioDecoderException (not served by any registry):
 * the type the app tests player errors against.
 */
package com.google.android.exoplayer2.amazon.audio;

/**
 * This stub has only a no-argument constructor, whereas the port's exception carries a message.
 */
public class AudioDecoderException extends Exception {
}
