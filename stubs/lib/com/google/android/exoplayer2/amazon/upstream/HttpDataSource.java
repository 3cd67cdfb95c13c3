/*
 * Replacement for the ExoPlayer Amazon port's HttpDataSource (not served by any registry): only
 * its exception type, which the app tests player errors against.
 */
package com.google.android.exoplayer2.amazon.upstream;

import java.io.IOException;

public interface HttpDataSource {

    class HttpDataSourceException extends IOException {
    }
}
