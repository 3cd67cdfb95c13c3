/*
 * Turns a playback throwable into a UserException with localized text for the user. It checks the
 * throwable and its direct cause against ExoPlayer HTTP, HLS stuck-playlist and audio exception
 * types. Audio failures are split further by whether the audio is surround sound and whether
 * playback is live. Anything that matches none of these falls back to
 * UserExceptions.fromException.
 */
package com.raltania.tablo.viewmodel.common.player.improved

import com.google.android.exoplayer2.amazon.audio.AudioDecoderException
import com.google.android.exoplayer2.amazon.audio.AudioSink
import com.google.android.exoplayer2.amazon.audio.DefaultAudioSink
import com.google.android.exoplayer2.amazon.source.hls.playlist.HlsPlaylistTracker
import com.google.android.exoplayer2.amazon.upstream.HttpDataSource
import com.raltania.common.platform.Platform
import com.raltania.tablo.viewmodel.R
import com.raltania.tablo.viewmodel.common.exceptions.UserException
import com.raltania.tablo.viewmodel.common.exceptions.UserExceptions
import com.raltania.tablo.viewmodel.localization.LocalizedString

object ExoPlayerExceptions {

    /**
     * The when branches are tested in order, so a throwable that matches both the HTTP check and
     * an audio check gets the failed-to-load message.
     */
    @JvmStatic
    fun fromThrowable(throwable: Throwable, isLive: Boolean, isSurroundSoundAudio: Boolean): UserException =
        when {
            throwable.isHttpDataSourceException ->
                UserException(LocalizedString(R.string.player_viewmodel_error_failed_to_load_video), throwable)
            throwable.isHlsPlaylistStuckException ->
                UserException(LocalizedString(R.string.player_viewmodel_error_playlist_stuck), throwable)
            // Non-surround audio gets the generic audio title and resolution. Surround audio gets
            // unsupported-surround text, which differs between live and recorded playback.
            throwable.isAudioException ->
                if (!isSurroundSoundAudio) {
                    UserException(
                        LocalizedString(R.string.player_viewmodel_error_audio_error_title),
                        LocalizedString(R.string.player_viewmodel_error_audio_error_resolution),
                        throwable
                    )
                } else if (isLive) {
                    // The current platform's name is passed as a format argument into the live
                    // resolution string.
                    val platformName = Platform.currentPlatform().platformName
                    UserException(
                        LocalizedString(R.string.player_viewmodel_error_unsupported_surround_sound_live_title),
                        LocalizedString(R.string.player_viewmodel_error_unsupported_surround_sound_live_resolution, platformName),
                        throwable
                    )
                } else {
                    UserException(
                        LocalizedString(R.string.player_viewmodel_error_unsupported_surround_sound_recording_title),
                        LocalizedString(R.string.player_viewmodel_error_unsupported_surround_sound_recording_resolution),
                        throwable
                    )
                }
            else -> UserExceptions.fromException(throwable)
        }

    /**
     * Only the throwable and its immediate cause are inspected. An HttpDataSourceException nested
     * two levels deep is not matched and goes to the default mapping.
     */
    private val Throwable.isHttpDataSourceException: Boolean
        get() = (this is HttpDataSource.HttpDataSourceException) ||
                (cause is HttpDataSource.HttpDataSourceException)

    private val Throwable.isHlsPlaylistStuckException: Boolean
        get() = (this is HlsPlaylistTracker.PlaylistStuckException) ||
                (cause is HlsPlaylistTracker.PlaylistStuckException)

    /**
     * True if any of the four audio checks matches. Each check looks only at the throwable and its
     * direct cause.
     */
    private val Throwable.isAudioException: Boolean
        get() = this.isAudioDecoderException ||
                this.isAudioSinkWriteException ||
                this.isAudioInitialisationException ||
                this.isInvalidAudioTrackTimestampException

    private val Throwable.isAudioDecoderException: Boolean
        get() = (this is AudioDecoderException) || (cause is AudioDecoderException)

    private val Throwable.isAudioSinkWriteException: Boolean
        get() = (this is AudioSink.WriteException) || (cause is AudioSink.WriteException)

    private val Throwable.isAudioInitialisationException: Boolean
        get() = (this is AudioSink.InitializationException) || (cause is AudioSink.InitializationException)

    private val Throwable.isInvalidAudioTrackTimestampException: Boolean
        get() = (this is DefaultAudioSink.InvalidAudioTrackTimestampException) ||
                (cause is DefaultAudioSink.InvalidAudioTrackTimestampException)
}
