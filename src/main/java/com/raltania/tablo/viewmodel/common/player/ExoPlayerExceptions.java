/*
 * Turns a playback-engine Throwable into a UserException with a localized title and resolution,
 * and keeps the original throwable as the cause. Each check looks at the throwable itself and at
 * its direct cause only, so an error wrapped two levels deep is not recognised. Playlist-stuck
 * errors are tested first and audio errors second; anything else gets a generic message. For audio
 * errors the text depends on whether surround sound is enabled and, if it is, on whether live TV
 * or a recording was playing.
 */
package com.raltania.tablo.viewmodel.common.player;

import com.google.android.exoplayer2.amazon.audio.AudioDecoderException;
import com.google.android.exoplayer2.amazon.audio.AudioSink;
import com.google.android.exoplayer2.amazon.audio.DefaultAudioSink;
import com.google.android.exoplayer2.amazon.source.hls.playlist.HlsPlaylistTracker;
import com.google.android.exoplayer2.amazon.upstream.HttpDataSource;
import com.raltania.common.platform.Platform;
import com.raltania.tablo.viewmodel.R;
import com.raltania.tablo.viewmodel.common.exceptions.UserException;
import com.raltania.tablo.viewmodel.localization.LocalizedString;

public final class ExoPlayerExceptions {
    private ExoPlayerExceptions() {
        // Not for instantiation.
    }

    public static UserException fromThrowable(final Throwable throwable, final boolean usingLiveTV, final boolean surroundSoundEnabled) {
        // Tested before the audio checks, so it takes precedence whenever both would match.
        if (isHlsPlaylistStuckException(throwable)) {
            return new UserException(new LocalizedString(R.string.player_viewmodel_error_playlist_stuck),
                                     new LocalizedString(R.string.player_viewmodel_error_playlist_stuck_resolution),
                                     throwable);
        } else if (isAudioException(throwable)) {
            // With surround sound on, the message points to unsupported surround audio. With it
            // off, a plain audio error message is shown.
            if (surroundSoundEnabled) {
                if (usingLiveTV) {
                    // The platform name is passed as a format argument into the live-TV resolution
                    // text.
                    final String deviceType = Platform.currentPlatform().getPlatformName();
                    return new UserException(new LocalizedString(R.string.player_viewmodel_error_unsupported_surround_sound_live_title),
                                             new LocalizedString(R.string.player_viewmodel_error_unsupported_surround_sound_live_resolution, deviceType),
                                             throwable);
                } else {
                    return new UserException(new LocalizedString(R.string.player_viewmodel_error_unsupported_surround_sound_recording_title),
                                             new LocalizedString(R.string.player_viewmodel_error_unsupported_surround_sound_recording_resolution),
                                             throwable);
                }
            } else {
                return new UserException(new LocalizedString(R.string.player_viewmodel_error_audio_error_title),
                                         new LocalizedString(R.string.player_viewmodel_error_audio_error_resolution),
                                         throwable);
            }

        } else {
            // Fallback for every throwable not caught by the checks above.
            return new UserException(new LocalizedString(R.string.player_viewmodel_error_generic_exoplayer_error_title),
                                     new LocalizedString(R.string.player_viewmodel_error_generic_exoplayer_error_resolution),
                                     throwable);
        }
    }

    @SuppressWarnings("unused")
    private static boolean isHttpDataSourceException(final Throwable throwable) {
        return throwable instanceof HttpDataSource.HttpDataSourceException ||
               throwable.getCause() instanceof HttpDataSource.HttpDataSourceException;
    }

    private static boolean isHlsPlaylistStuckException(final Throwable throwable) {
        // When there is no cause, getCause() returns null and instanceof on null is false, so only
        // the throwable itself is tested.
        return throwable instanceof HlsPlaylistTracker.PlaylistStuckException ||
               throwable.getCause() instanceof HlsPlaylistTracker.PlaylistStuckException;
    }

    private static boolean isAudioException(final Throwable throwable) {
        // Any one of the four audio failure types counts. The checks stop at the first match.
        return isAudioDecoderException(throwable)
               || isAudioSinkWriteException(throwable)
               || isAudioInitialisationException(throwable)
               || isInvalidAudioTrackTimestampException(throwable);
    }

    private static boolean isAudioDecoderException(final Throwable throwable) {
        return throwable instanceof AudioDecoderException ||
               throwable.getCause() instanceof AudioDecoderException;
    }

    private static boolean isAudioSinkWriteException(final Throwable throwable) {
        return throwable instanceof AudioSink.WriteException ||
               throwable.getCause() instanceof AudioSink.WriteException;
    }

    private static boolean isAudioInitialisationException(final Throwable throwable) {
        return throwable instanceof AudioSink.InitializationException ||
               throwable.getCause() instanceof AudioSink.InitializationException;
    }

    private static boolean isInvalidAudioTrackTimestampException(final Throwable throwable) {
        return throwable instanceof DefaultAudioSink.InvalidAudioTrackTimestampException ||
               throwable.getCause() instanceof DefaultAudioSink.InvalidAudioTrackTimestampException;
    }
}
