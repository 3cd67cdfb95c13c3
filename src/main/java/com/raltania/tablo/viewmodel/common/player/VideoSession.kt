/*
 * Models what the player can play: either a bare URI, or a Tablo server session that carries a
 * resource path, a token and a channel flag, in HLS or direct-file form. mediaURI gives the one
 * address to open for any kind. fromPlaybackSession builds a Tablo session from a PlaybackSession.
 * It can swap the host and port in the playlist and BIF URIs, and it picks LocalMPEG2 over HLS
 * from the playlist URI text.
 */
package com.raltania.tablo.viewmodel.common.player

import com.raltania.tablo.model.objects.paths.ResourcePath
import com.raltania.tablo.model.objects.player.CutInfo
import com.raltania.tablo.model.objects.player.PlaybackSession

import java.net.URI

import timber.log.Timber

sealed class VideoSession {

    data class UriSession(val uri: URI) : VideoSession()

    sealed class TabloVideoSession : VideoSession() {

        abstract val resourcePath: ResourcePath
        abstract val sessionToken: String
        abstract val isChannelPlayback: Boolean

        data class HLS(
            override val resourcePath: ResourcePath,
            override val sessionToken: String,
            override val isChannelPlayback: Boolean,
            val playlistURI: URI,
            val bifURI: URI? = null,
            val commercialCutInfo: CutInfo? = null
        ) : TabloVideoSession()

        data class LocalMPEG2(
            override val resourcePath: ResourcePath,
            override val sessionToken: String,
            override val isChannelPlayback: Boolean,
            val mediaFileUri: URI,
            val bifURI: URI? = null,
            val commercialCutInfo: CutInfo? = null
        ) : TabloVideoSession()
    }

    /**
     * Resolves the URI to hand to the player. The when covers the whole sealed hierarchy, so any
     * new subclass needs a branch here.
     */
    val mediaURI: URI
        get() = when (this) {
            is TabloVideoSession.HLS -> playlistURI
            is TabloVideoSession.LocalMPEG2 -> mediaFileUri
            is UriSession -> uri
        }

    companion object {
        /**
         * Convert a PlaybackSession into a VideoSession.
         */
        fun fromPlaybackSession(
            session: PlaybackSession,
            isChannelPlayback: Boolean,
            hostAddressOverride: String? = null,
            mediaPortOverride: Int? = null
        ): VideoSession {
            // The override is applied before the rec.ts check and the log line, so both see the
            // rewritten URI.
            val playlistUri = session.playlistURL.applyHostAndPortOverride(hostAddressOverride, mediaPortOverride)
            // The BIF URL is optional; when it is absent the result stays null and no override is
            // applied.
            val bifUri = session.bifURL.orNull()
                ?.toURI()
                ?.applyHostAndPortOverride(hostAddressOverride, mediaPortOverride)

            Timber.d("fromPlaybackSession(): playlistUri = $playlistUri")

            return when {
                // A "rec.ts" URI points straight at a media file rather than an HLS playlist.
                playlistUri.toString().contains("rec.ts") ->
                    TabloVideoSession.LocalMPEG2(
                        session.path,
                        session.token,
                        isChannelPlayback,
                        playlistUri,
                        bifUri,
                        session.commercialCutInfo.orNull()
                    )
                else -> TabloVideoSession.HLS(
                    session.path,
                    session.token,
                    isChannelPlayback,
                    playlistUri,
                    bifUri,
                    session.commercialCutInfo.orNull()
                )
            }
        }

        private fun URI.applyHostAndPortOverride(hostAddressOverride: String? = null, mediaPortOverride: Int? = null): URI {
            return if (hostAddressOverride != null || mediaPortOverride != null) {
                val portToUse = mediaPortOverride ?: port
                val hostToUse = hostAddressOverride ?: host
                URI(scheme, userInfo, hostToUse, portToUse, path, query, fragment)
            } else this
        }
    }
}
