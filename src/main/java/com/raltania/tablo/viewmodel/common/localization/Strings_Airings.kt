/*
 * Maps a show type, given either as a class or as an instance, to the noun used for one of its
 * airings, optionally with a capital first letter. The instance form reads the object's path kind,
 * picks the matching class and delegates to the class form, which does the lookup and the
 * capitalization.
 */
package com.raltania.tablo.viewmodel.common.localization

import com.raltania.tablo.model.objects.guide.GuideManualProgram
import com.raltania.tablo.model.objects.guide.GuideMovie
import com.raltania.tablo.model.objects.guide.GuideSeries
import com.raltania.tablo.model.objects.guide.GuideSport
import com.raltania.tablo.model.objects.paths.ObjectKind
import com.raltania.tablo.model.objects.recorded.RecordedManualProgram
import com.raltania.tablo.model.objects.recorded.RecordedMovie
import com.raltania.tablo.model.objects.recorded.RecordedSeries
import com.raltania.tablo.model.objects.recorded.RecordedSport
import com.raltania.tablo.model.objects.types.ShowType

import kotlin.reflect.KClass

/**
 * Series and sports get distinct nouns, while movies and manual programs resolve to the same one.
 * With capitalize=true, "episode" becomes "Episode".
 */
internal fun <T: ShowType> KClass<T>.airingTypeName(capitalize: Boolean = false): String {
    // Upper-cases only the first character, leaving the rest untouched
    val capitalizeFirst = { s: String ->
        if (s.isEmpty()) s else s[0].uppercase() + s.substring(1)
    }

    // Matching is by equality with the class literals, so a subclass or any other ShowType class
    // falls through to else and throws IllegalStateException.
    val airingTypeName = when (this) {
        GuideSeries::class, RecordedSeries::class -> SeriesAiringTypeName
        GuideSport::class, RecordedSport::class -> SportAiringTypeName
        GuideMovie::class, RecordedMovie::class -> MovieAiringTypeName
        GuideManualProgram::class, RecordedManualProgram::class -> ManualProgramAiringTypeName
        else -> throw IllegalStateException("$this is not a Show")
    }

    return if (capitalize) capitalizeFirst(airingTypeName) else airingTypeName
}

internal fun <T: ShowType> T.airingTypeName(capitalize: Boolean = false): String =
        when(path.kind) {
            ObjectKind.GUIDE_SERIES           -> GuideSeries::class.airingTypeName(capitalize)
            ObjectKind.RECORDED_SERIES        -> RecordedSeries::class.airingTypeName(capitalize)
            ObjectKind.GUIDE_SPORT            -> GuideSport::class.airingTypeName(capitalize)
            ObjectKind.RECORDED_SPORT         -> RecordedSport::class.airingTypeName(capitalize)
            ObjectKind.GUIDE_MOVIE            -> GuideMovie::class.airingTypeName(capitalize)
            ObjectKind.RECORDED_MOVIE         -> RecordedMovie::class.airingTypeName(capitalize)
            ObjectKind.GUIDE_MANUAL_PROGRAM   -> GuideManualProgram::class.airingTypeName(capitalize)
            ObjectKind.RECORDED_MANUAL_PROGRAM-> RecordedManualProgram::class.airingTypeName(capitalize)

            else -> throw IllegalStateException("$this is not a Show")
        }
