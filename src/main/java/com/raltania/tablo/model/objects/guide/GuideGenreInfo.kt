/*
 * Groups a list of guide genres into one value object.
 */
package com.raltania.tablo.model.objects.guide

data class GuideGenreInfo(val genres: List<GuideGenre>)
