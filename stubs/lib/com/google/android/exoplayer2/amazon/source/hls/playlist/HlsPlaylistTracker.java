/*
 * Replacement for the ExoPlayer Amazon port's HlsPlaylistTracker (not served by any registry):
 * only its exception type, which the app tests player errors against.
 */
package com.google.android.exoplayer2.amazon.source.hls.playlist;

import java.io.IOException;

public interface HlsPlaylistTracker {

    final class PlaylistStuckException extends IOException {
    }
}
