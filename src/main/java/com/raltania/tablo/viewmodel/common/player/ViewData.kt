/*
 * Describes what the player screen shows for the current media: an empty state, a live channel
 * with optional guide timeline data, or a recording that is either a show or a movie. Secondary
 * constructors turn guide and recorded model objects into display strings, poster URIs and
 * playback positions, using the companion helpers for titles, descriptions and images. Each
 * variant exposes the playable media and whether the audio is surround. A recording derives these,
 * plus its seek bounds, resume point and commercial-skip status, from the airing it is built with,
 * and evaluates them once.
 */
package com.raltania.tablo.viewmodel.common.player

import com.google.common.base.Optional
import com.raltania.tablo.model.kotlin.extensions.map
import com.raltania.tablo.model.kotlin.extensions.orElse
import com.raltania.tablo.model.objects.guide.GuideChannel
import com.raltania.tablo.model.objects.paths.ObjectPath
import com.raltania.tablo.model.objects.recorded.RecordedEpisode
import com.raltania.tablo.model.objects.recorded.RecordedManualProgramAiring
import com.raltania.tablo.model.objects.recorded.RecordedMovie
import com.raltania.tablo.model.objects.recorded.RecordedMovieAiring
import com.raltania.tablo.model.objects.recorded.RecordedSeason
import com.raltania.tablo.model.objects.recorded.RecordedSeries
import com.raltania.tablo.model.objects.recorded.RecordedSportEvent
import com.raltania.tablo.model.objects.recorded.VideoInfo
import com.raltania.tablo.model.objects.server.SettingsInfo
import com.raltania.tablo.model.objects.shared.FilmRating
import com.raltania.tablo.model.objects.shared.ImageInfo
import com.raltania.tablo.model.objects.types.RecordedAiringType
import com.raltania.tablo.model.objects.types.RecordedShowType
import com.raltania.tablo.model.pvr.ImageURLGenerator
import com.raltania.tablo.viewmodel.R
import com.raltania.tablo.viewmodel.common.exceptions.UserException
import com.raltania.tablo.viewmodel.formatters.AiringDetailsFormatter
import com.raltania.tablo.viewmodel.formatters.ChannelFormatter
import com.raltania.tablo.viewmodel.formatters.EpisodeDetailsFormatter
import com.raltania.tablo.viewmodel.leanback.livetv.ChannelID
import com.raltania.tablo.viewmodel.leanback.livetv.Schedule.ChannelData
import com.raltania.tablo.viewmodel.leanback.livetv.Schedule.Timeline
import com.raltania.tablo.viewmodel.localization.LocalizedString
import java.net.URI
import java.util.concurrent.TimeUnit

/**
 * Every variant must supply the media to play and the surround-sound flag, so the player can read
 * both without knowing which variant it has.
 */
sealed class ViewData {

    abstract val media: PlayerVM.PlayableMedia
    abstract val isSurroundSoundAudio: Boolean

    /**
     * Surround sound defaults to false because there is no source to derive it from.
     */
    data class Empty(
        override val media: PlayerVM.PlayableMedia,
        override val isSurroundSoundAudio: Boolean = false
    ) : ViewData()

    data class Channel(
        val number: String,
        val name: String,
        override val isSurroundSoundAudio: Boolean,
        val timelineViewData: TimelineInfo? = null,
        override val media: PlayerVM.PlayableMedia
    ) : ViewData() {

        /**
         * Holds the guide data for the channel overlay: the channels in list order, a timeline
         * looked up by each channel's data, and the set of tuned channel IDs.
         */
        data class TimelineInfo(
            val channels: List<ChannelData>,
            val timelines: Map<ChannelData, Timeline>,
            val tunedChannels: Set<ChannelID>
        )

        /**
         * Builds the view from a guide channel: the number goes through the channel formatter, the
         * name is the network when present and otherwise the call sign, and the media wraps the
         * channel's path.
         */
        constructor(
            channel: GuideChannel,
            isSurroundSoundAudio: Boolean,
            timelineViewData: TimelineInfo? = null
        ) : this(
            number = ChannelFormatter.formatChannelNumber(channel.number),
            name = channel.network.orElse(channel.callSign),
            isSurroundSoundAudio = isSurroundSoundAudio,
            timelineViewData = timelineViewData,
            media = PlayerVM.PlayableMedia.ApiObject(channel.path)
        )
    }

    /**
     * The private constructor means only the nested Show and Movie can extend this class. Each of
     * them passes its airing here, and the properties below are read from that airing when the
     * object is created.
     */
    sealed class Recording private constructor(private val airing: RecordedAiringType) : ViewData() {
        // Built on first access from the airing's path.
        final override val media: PlayerVM.PlayableMedia by lazy { PlayerVM.PlayableMedia.ApiObject(airing.path) }
        /**
         * The seek offset from the video info is the lowest position the player starts from.
         */
        val basePositionMs: Long = airing.videoState.videoInfo.seekMillis
        /**
         * The end of the recorded offsets bounds playback at the other end.
         */
        val endPositionMs: Long = airing.videoState.videoInfo.getRecordedOffsets().endMillis
        /**
         * Null when the user has no saved position; otherwise seconds become milliseconds, so a
         * saved 90 gives 90000.
         */
        val resumePositionMs: Long? = airing.userInfo.positionSeconds.orNull()
            ?.let { TimeUnit.SECONDS.toMillis(it.toLong()) }
        /**
         * True while the airing is still being recorded.
         */
        val isUnfinished: Boolean = airing.videoState.isRecording
        /**
         * Only AC3 audio counts as surround; every other format gives false.
         */
        override val isSurroundSoundAudio: Boolean =
            airing.videoState.videoInfo.audioFormat == SettingsInfo.AudioFormat.AC3

        /**
         * A Ready state becomes Ready, an Error state becomes Error with a user-facing message,
         * and any other state becomes None.
         */
        val commercialSkipInfo: CommercialSkipInfo = when (val commercialSkipState =
                airing.videoState.videoInfo.commercialSkipState) {
            is VideoInfo.CommercialSkipState.Ready -> CommercialSkipInfo.Ready
            is VideoInfo.CommercialSkipState.Error -> {
                // Each known error type maps to its own localized resource string.
                val error = when (commercialSkipState.errorType) {
                    VideoInfo.CommercialSkipState.ErrorType.NETWORK ->
                        UserException(LocalizedString(R.string.recorded_airing_comskip_error_network))
                    VideoInfo.CommercialSkipState.ErrorType.UNSUITABLE ->
                        UserException(LocalizedString(R.string.recorded_airing_comskip_error_unsuitable))
                    VideoInfo.CommercialSkipState.ErrorType.FILTERED ->
                        UserException(LocalizedString(R.string.recorded_airing_comskip_error_filtered))
                    VideoInfo.CommercialSkipState.ErrorType.RECEPTION ->
                        UserException(LocalizedString(R.string.recorded_airing_comskip_error_reception))
                    VideoInfo.CommercialSkipState.ErrorType.INTERNAL ->
                        UserException(LocalizedString(R.string.recorded_airing_comskip_error_internal))
                    else ->
                        UserException(LocalizedString("Commercial skip failed"))
                }
                CommercialSkipInfo.Error(error)
            }
            else ->
                CommercialSkipInfo.None
        }

        /**
         * Lets the player choose between showing nothing, offering the skip, or reporting why it
         * failed.
         */
        sealed class CommercialSkipInfo {
            object None : CommercialSkipInfo()
            object Ready : CommercialSkipInfo()
            data class Error(val error: UserException) : CommercialSkipInfo()
        }

        /**
         * Used for episodes, sport events and manual program airings. The airing is also kept here
         * as a private field so it takes part in the data-class equality and copy.
         */
        data class Show(
            val showTitle: LocalizedString,
            val seasonTitle: LocalizedString?,
            val airingTitle: LocalizedString?,
            val recordedDateTitle: LocalizedString,
            val showPosterUri: URI?,
            val showDescription: LocalizedString?,
            val airingDescription: LocalizedString?,
            val upNextInfo: UpNextAiringInfo?,
            private val airing: RecordedAiringType
        ) : Recording(airing) {

            /**
             * titleForAiring throws IllegalArgumentException for any airing that is not an
             * episode, sport event or manual program, so construction fails for other airing
             * types. Without a season, seasonTitle is null, and without a URL generator the poster
             * URI is null.
             */
            constructor(
                show: RecordedShowType,
                airing: RecordedAiringType,
                season: RecordedSeason? = null,
                urlGenerator: ImageURLGenerator? = null,
                upNextAiringInfo: UpNextAiringInfo? = null
            ) : this(
                showTitle = LocalizedString(show.title),
                seasonTitle = seasonTitleForAiring(airing, season),
                airingTitle = titleForAiring(airing),
                recordedDateTitle = recordedDateTitleFor(airing),
                showPosterUri = generateImageUri(show.thumbnailImage, urlGenerator),
                showDescription = showDescription(show),
                airingDescription = airingDescription(airing),
                upNextInfo = upNextAiringInfo,
                airing = airing
            )

            /**
             * Identifies the next airing by its path and carries the titles to show for it,
             * computed the same way as for the current show.
             */
            data class UpNextAiringInfo(
                val airingPath: ObjectPath,
                val airingTitle: LocalizedString?,
                val seasonTitle: LocalizedString?
            ) {
                // The same titles and the same exception rule as the Show constructor apply here.
                constructor(
                    airing: RecordedAiringType,
                    season: RecordedSeason? = null
                ) : this(
                    airingPath = airing.path,
                    airingTitle = titleForAiring(airing),
                    seasonTitle = seasonTitleForAiring(airing, season)
                )
            }

        }

        data class Movie(
            val title: LocalizedString,
            val posterUri: URI?,
            val starRating: Float?,
            val filmRating: FilmRating?,
            val releaseYear: Int?,
            val recordedDateTitle: LocalizedString,
            private val airing: RecordedAiringType
        ) : Recording(airing) {

            /**
             * The star rating is halved, so a stored value of 7 gives 3.5. Any absent optional
             * field becomes null.
             */
            constructor(
                movie: RecordedMovie,
                airing: RecordedMovieAiring,
                urlGenerator: ImageURLGenerator? = null
            ) : this(
                title = LocalizedString(movie.title),
                posterUri = generateImageUri(movie.thumbnailImage, urlGenerator),
                starRating = movie.starRating.map { starRating -> starRating.value / 2F }.orNull(),
                filmRating = movie.filmRating.orNull(),
                releaseYear = movie.releaseYear.orNull(),
                recordedDateTitle = recordedDateTitleFor(airing),
                airing = airing
            )

        }

    }

    companion object {

        /**
         * Returns null unless both the image info and the generator are present.
         */
        internal fun generateImageUri(
            imageInfo: ImageInfo?,
            urlGenerator: ImageURLGenerator? = null
        ): URI? = if (urlGenerator != null && imageInfo != null) urlGenerator.generateUri(imageInfo) else null

        /**
         * The Optional overload returns null when there is no generator or the Optional is absent.
         */
        internal fun generateImageUri(imageInfo: Optional<ImageInfo>, urlGenerator: ImageURLGenerator? = null)
                : URI? {

            if (urlGenerator == null)
                return null

            return imageInfo.map { info -> urlGenerator.generateUri(info) }.orNull()
        }

        /**
         * Episodes use their own title and sport events use their optional title. Manual airings
         * have no title, and any other airing type is rejected with an exception.
         */
        internal fun titleForAiring(airing: RecordedAiringType): LocalizedString? = when (airing) {
            is RecordedEpisode ->
                titleForEpisode(airing)
            is RecordedSportEvent ->
                airing.title.orNull()?.let(::LocalizedString)
            is RecordedManualProgramAiring ->
                null
            else ->
                throw IllegalArgumentException("Given airing is not for a Show: $airing")
        }

        /**
         * A season title is built only for an episode whose season was supplied. A formatter
         * result that is absent also gives null.
         */
        internal fun seasonTitleForAiring(airing: RecordedAiringType, season: RecordedSeason?): LocalizedString? {

            if (airing !is RecordedEpisode || season == null) {
                return null
            }

            return EpisodeDetailsFormatter.formattedEpisodeSeason(airing, season)
                .map { LocalizedString(it) }
                .orNull()
        }

        /**
         * Always returns a value, produced by the weekday formatter for the airing.
         */
        internal fun recordedDateTitleFor(airing: RecordedAiringType): LocalizedString =
            LocalizedString(AiringDetailsFormatter.weekdayTitleForAiring(airing))

        internal fun titleForEpisode(episode: RecordedEpisode): LocalizedString? = episode.title.orNull()
            ?.let { LocalizedString(it) }

        /**
         * Only a series contributes a plot; any other show type has no description.
         */
        internal fun showDescription(show: RecordedShowType): LocalizedString? = when (show) {
            is RecordedSeries -> show.plot.orNull()?.let(::LocalizedString)
            else -> null
        }

        /**
         * A manual program airing has no plot, so its description reuses the weekday title, which
         * makes it the same text as its recordedDateTitle. Airing types not listed give null
         * instead of throwing.
         */
        internal fun airingDescription(airing: RecordedAiringType): LocalizedString? = when (airing) {
            is RecordedEpisode ->
                airing.plot.orNull()?.let { plot -> LocalizedString(plot) }
            is RecordedSportEvent ->
                airing.plot.orNull()?.let { plot -> LocalizedString(plot) }
            is RecordedManualProgramAiring ->
                LocalizedString(AiringDetailsFormatter.weekdayTitleForAiring(airing))
            else ->
                null
        }

    }

}
