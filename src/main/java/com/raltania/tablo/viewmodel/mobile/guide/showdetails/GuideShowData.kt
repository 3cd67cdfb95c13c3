/*
 * Builds the display model for a guide show's details screen from one of four guide show kinds, a
 * sectioned list of airings grouped by season, an image URL generator and optional recording
 * options. The generic createFrom checks the runtime type and hands off to the matching overload.
 * Each overload fills the same fields but decides on its own which text lines exist. Absent values
 * become null rather than empty strings, and each overload builds its summary line by joining only
 * the non-null parts with " / ".
 */
package com.raltania.tablo.viewmodel.mobile.guide.showdetails

import com.raltania.tablo.model.objects.guide.GuideManualProgram
import com.raltania.tablo.model.objects.guide.GuideMovie
import com.raltania.tablo.model.objects.guide.GuideSeries
import com.raltania.tablo.model.objects.guide.GuideSport
import com.raltania.tablo.model.objects.types.GuideShowType
import com.raltania.tablo.model.pvr.ImageURLGenerator
import com.raltania.tablo.viewmodel.common.LoadResult
import com.raltania.tablo.viewmodel.common.formatters.ShowDetailsFormatter
import com.raltania.tablo.viewmodel.common.localization.airingTypeName
import com.raltania.tablo.viewmodel.common.localization.formattedForDisplay
import com.raltania.tablo.viewmodel.common.localization.castLabel
import com.raltania.tablo.viewmodel.common.localization.firstAirDateLabel
import com.raltania.tablo.viewmodel.common.localization.runningTimeLabel
import com.raltania.tablo.viewmodel.formatters.DisplayFormatter
import com.raltania.tablo.viewmodel.kotlin.extensions.generateUri
import com.raltania.tablo.viewmodel.leanback.guide.Season
import com.raltania.tablo.viewmodel.leanback.options.ShowRecOptionsViewData
import com.raltania.tablo.viewmodel.types.SectionedList
import java.net.URI

/**
 * Immutable view data; the airing list is passed through unchanged, so its section and item counts
 * used in the summary line match what the screen shows.
 */
data class GuideShowData(
        val showTitle: String,
        val showSummaryLine: String,
        val showPlot: String?,
        val thumbnailImageUri: URI?,
        val backgroundImageUri: URI?,
        val coverImageUri: URI?,
        val firstAirDate: String?,
        val runningTime: String?,
        val cast: String?,
        val showRecordingOptionsData: ShowRecOptionsViewData?,
        val airingSectionedList: SectionedList<Season, LoadResult<GuideAiringData>>
) {
    /**
     * Factory functions only; the class has no other behavior.
     */
    companion object {
        /**
         * Entry point when the caller holds only a GuideShowType. Each branch smart-casts show, so
         * Kotlin binds the call to the more specific overload below instead of recursing into this
         * one.
         */
        fun createFrom(show: GuideShowType, airingSectionedList: SectionedList<Season, LoadResult<GuideAiringData>>, imageURLGenerator: ImageURLGenerator, showRecOptionsViewData: ShowRecOptionsViewData?): GuideShowData {
            return if (show is GuideSeries) {
                createFrom(show, airingSectionedList, imageURLGenerator, showRecOptionsViewData)
            } else if (show is GuideSport) {
                createFrom(show, airingSectionedList, imageURLGenerator, showRecOptionsViewData)
            } else if (show is GuideMovie) {
                createFrom(show, airingSectionedList, imageURLGenerator, showRecOptionsViewData)
            } else if (show is GuideManualProgram) {
                createFrom(show, airingSectionedList, imageURLGenerator, showRecOptionsViewData)
            } else {
                // Any other GuideShowType implementation is rejected at runtime rather than
                // rendered with partial data.
                throw IllegalArgumentException("Given ObjectPath is not a Show")
            }
        }

        /**
         * Series are the only kind that report seasons, first air date, running time and cast
         * together.
         */
        fun createFrom(series: GuideSeries, airingSectionedList: SectionedList<Season, LoadResult<GuideAiringData>>, imageURLGenerator: ImageURLGenerator, showRecOptionsViewData: ShowRecOptionsViewData?):
                GuideShowData {

            // Only the first genre is shown, so a series tagged Drama and Crime shows just Drama;
            // with no genres this part is dropped from the summary.
            val firstGenre = if (series.genres.size > 0) series.genres.get(0) else null

            // Each section of the airing list is treated as one season when counting.
            val sectionCount = airingSectionedList.sectionCount
            // With zero sections the season part is null and omitted, so no season count reading
            // zero is shown.
            val seasonsCount = if (sectionCount > 0) ShowDetailsFormatter.formatSeasonCount(sectionCount) else null

            // For example, genre Drama with 10 airings in 2 sections yields the genre, the
            // formatted airing count and the formatted season count joined as "Drama / … / …";
            // parts that are null are skipped, along with their separators.
            val summaryParts = listOfNotNull(firstGenre, ShowDetailsFormatter.formatAiringCount(GuideSeries::class.airingTypeName(), airingSectionedList.itemCount), seasonsCount)

            // Optional labeled lines are built only when the source value is present, so an absent
            // air date, runtime or cast leaves the field null.
            return GuideShowData(
                    showTitle = series.getTitle(),
                    showSummaryLine = summaryParts.joinToString(" / "),
                    showPlot = series.plot.orNull(),
                    thumbnailImageUri = series.getThumbnailImage().generateUri(imageURLGenerator),
                    backgroundImageUri = series.getBackgroundImage().generateUri(imageURLGenerator),
                    coverImageUri = series.getCoverImage().generateUri(imageURLGenerator),
                    firstAirDate = series.getOriginalAirDate().orNull()?.let {
                        "${firstAirDateLabel()}: ${DisplayFormatter.formattedDate(it, false)}"
                    },
                    runningTime = series.runtimeMs.orNull()?.let {
                        "${runningTimeLabel()}: ${DisplayFormatter.formattedIntervalMillisLong(it)}" },
                    cast = series.cast.orNull()?.let{ "${castLabel()}: ${it.joinToString()}"},
                    showRecordingOptionsData = showRecOptionsViewData,
                    airingSectionedList = airingSectionedList
            )
        }

        /**
         * Sports have no plot, air date, runtime or cast here; only title, images and the airing
         * count are filled.
         */
        fun createFrom(sport: GuideSport, airingSectionedList: SectionedList<Season, LoadResult<GuideAiringData>>, imageURLGenerator: ImageURLGenerator, showRecOptionsViewData: ShowRecOptionsViewData?): GuideShowData {
            // A single part means joinToString emits no separator, only the airing count text.
            val summaryParts = listOfNotNull(ShowDetailsFormatter.formatAiringCount(GuideSeries::class.airingTypeName(), airingSectionedList.itemCount))
            return GuideShowData(
                    showTitle = sport.getTitle(),
                    showSummaryLine = summaryParts.joinToString(" / "),
                    showPlot = null,
                    thumbnailImageUri = sport.getThumbnailImage().generateUri(imageURLGenerator),
                    backgroundImageUri = sport.getBackgroundImage().generateUri(imageURLGenerator),
                    coverImageUri = sport.getCoverImage().generateUri(imageURLGenerator),
                    firstAirDate = null,
                    runningTime = null,
                    cast = null,
                    showRecordingOptionsData = showRecOptionsViewData,
                    airingSectionedList = airingSectionedList
            )
        }

        /**
         * Movies summarize by genres and ratings instead of airing counts, and omit air date and
         * runtime.
         */
        fun createFrom(movie: GuideMovie, airingSectionedList: SectionedList<Season, LoadResult<GuideAiringData>>, imageURLGenerator: ImageURLGenerator, showRecOptionsViewData: ShowRecOptionsViewData?): GuideShowData {
            // At most four genres are kept, joined with joinToString's default ", " separator; six
            // genres show the first four, and none gives null.
            val genres = if (movie.genres.size > 0) movie.genres.take(4).joinToString() else null
            // Ratings are converted to display text only when present, and missing ones drop out
            // of the summary.
            val filmRating = movie.filmRating.orNull()?.formattedForDisplay()
            val starRating = movie.starRating.orNull()?.formattedForDisplay()
            val summaryParts = listOfNotNull(genres, filmRating, starRating)

            return GuideShowData(
                    showTitle = movie.getTitle(),
                    showSummaryLine = summaryParts.joinToString(" / "),
                    showPlot = movie.plot.orNull(),
                    thumbnailImageUri = movie.getThumbnailImage().generateUri(imageURLGenerator),
                    backgroundImageUri = movie.getBackgroundImage().generateUri(imageURLGenerator),
                    coverImageUri = movie.getCoverImage().generateUri(imageURLGenerator),
                    firstAirDate = null,
                    runningTime = null,
                    cast = movie.cast.orNull()?.let{ "${castLabel()}: ${it.joinToString()}"},
                    showRecordingOptionsData = showRecOptionsViewData,
                    airingSectionedList = airingSectionedList
            )
        }

        /**
         * Manual programs carry only title, images, airing count and a duration taken from their
         * program configuration.
         */
        fun createFrom(program: GuideManualProgram, airingSectionedList: SectionedList<Season, LoadResult<GuideAiringData>>,
                                    imageURLGenerator: ImageURLGenerator,
                                    showRecOptionsViewData: ShowRecOptionsViewData?): GuideShowData {
            // The summary is the airing count alone, built the same way as for sports.
            val summaryParts = listOfNotNull(ShowDetailsFormatter.formatAiringCount(GuideSeries::class.airingTypeName(), airingSectionedList.itemCount))
            // Unlike the other kinds, runningTime is never null here, because durationMs is read
            // directly from programConfig and formatted with the running time label.
            return GuideShowData(
                    showTitle = program.getTitle(),
                    showSummaryLine = summaryParts.joinToString(" / "),
                    showPlot =  null,
                    thumbnailImageUri = program.getThumbnailImage().generateUri(imageURLGenerator),
                    backgroundImageUri = program.getBackgroundImage().generateUri(imageURLGenerator),
                    coverImageUri = program.getCoverImage().generateUri(imageURLGenerator),
                    firstAirDate = null,
                    runningTime = "${runningTimeLabel()}: ${DisplayFormatter.formattedIntervalMillisLong(program.programConfig.durationMs)}",
                    cast = null,
                    showRecordingOptionsData = showRecOptionsViewData,
                    airingSectionedList = airingSectionedList
            )
        }
    }
}
