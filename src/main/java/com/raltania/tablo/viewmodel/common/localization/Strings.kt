/*
 * Fixed English display text as internal top-level values. The formatting helpers in this package
 * read these, so labels, airing nouns, star glyphs and rating codes all come from one place.
 */
package com.raltania.tablo.viewmodel.common.localization

internal val new: String = "new"
internal val recordShort: String = "rec"
internal val live: String = "live"

/**
 * Airing nouns for each show kind. Movies and manual programs share the same word, so this text
 * alone cannot tell them apart.
 */
internal val SeriesAiringTypeName = "episode"
internal val SportAiringTypeName = "event"
internal val MovieAiringTypeName = "airing"
internal val ManualProgramAiringTypeName = "airing"

internal val ChannelLabelLong: String = "Channel"
internal val channelLabelShort: String = "Ch."
internal val noDescription: String = "No Description"
internal val seasonLabel: String = "season"
internal val dontRecord: String = "Don't Record"
/**
 * The star glyph is repeated once per whole star, and the half glyph is appended after the stars.
 */
internal val StarRatingStar: String = "\u2605"
internal val StarRatingHalfStar: String = "\u00bd"
internal val FilmRatingG: String = "G"
internal val FilmRatingPG: String = "PG"
internal val FilmRatingPG13: String = "PG-13"
internal val FilmRatingR: String = "R"
internal val FilmRatingNC17: String = "NC-17"
internal val FilmRatingTVY: String = "TV-Y"
internal val FilmRatingTVY7: String = "TV-Y7"
internal val FilmRatingTVG: String = "TV-G"
internal val FilmRatingTVPG: String = "TV-PG"
internal val FilmRatingTV14: String = "TV-14"
internal val FilmRatingTVMA: String = "TV-MA"
internal val resolveConflict: String = "Resolve Conflict"
