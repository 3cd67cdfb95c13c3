/*
 * Turns film ratings and star ratings into display text, using the values from Strings.kt.
 */
package com.raltania.tablo.viewmodel.common.localization

import com.raltania.tablo.model.objects.shared.FilmRating
import com.raltania.tablo.model.objects.shared.StarRating

/**
 * As an expression body, this when compiles only if it covers every FilmRating, so a new rating
 * needs a branch here.
 */
internal fun FilmRating.formattedForDisplay(): String =
        when(this) {
            FilmRating.G     -> FilmRatingG
            FilmRating.PG    -> FilmRatingPG
            FilmRating.PG13  -> FilmRatingPG13
            FilmRating.R     -> FilmRatingR
            FilmRating.NC17  -> FilmRatingNC17
            FilmRating.TVY   -> FilmRatingTVY
            FilmRating.TVY7  -> FilmRatingTVY7
            FilmRating.TVG   -> FilmRatingTVG
            FilmRating.TVPG  -> FilmRatingTVPG
            FilmRating.TV14  -> FilmRatingTV14
            FilmRating.TVMA  -> FilmRatingTVMA
        }

internal fun StarRating.formattedForDisplay(): String {
    // value counts half stars
    val starCount: Int = value / 2
    // An odd value adds one half glyph: 7 gives three stars followed by the half glyph, and 0
    // gives an empty string.
    val isHalfStar = value % 2 != 0
    return StarRatingStar.repeat(starCount) + if(isHalfStar) StarRatingHalfStar else ""
}
