/*
 * Builds the movie guide submenu. It combines the latest genre and channel options with a fixed
 * ratings option whose children map star counts to rating ranges.
 */
package com.raltania.tablo.viewmodel.leanback.guide

import com.raltania.tablo.viewmodel.common.TabloProvider
import com.raltania.tablo.viewmodel.leanback.submenu.SubMenuOption
import com.raltania.tablo.viewmodel.localization.LocalizedString

import io.reactivex.rxjava3.core.Observable

class MoviesVM(override val api: API): GuideSubMenuVM() {

    /**
     * Builds the API from the provider and passes it to the primary constructor.
     */
    constructor(tablo: TabloProvider): this(API.createFromProvider(tablo))

    override fun subscribeSubMenuOptionList(): Observable<List<SubMenuOption>> {
        val optionGuideGenres =
            subscribeGuideGenresSubMenuOption(api.subscribeGuideGenresForMovies())
        val optionGuideChannels =
            subscribeGuideChannelsSubMenuOption(api.subscribeGuideChannelsForMovies())

        val optionMovieRatings = GuideSubMenuOption(
            id = OPTION_ID_MOVIE_RATING,
            label = LocalizedString("Ratings"),
            childOptions = createGuideMovieRatingOptions()
        )

        // combineLatest emits only after both sources have emitted once. After that it emits again
        // on every change from either one. The list order is All, genres, channels, ratings.
        // Genres are left out whenever orNull() returns null, because listOfNotNull drops nulls.
        return Observable.combineLatest(optionGuideGenres, optionGuideChannels, {
            optionGuideGenres, optionGuideChannels ->

            listOfNotNull<SubMenuOption>(
                OPTION_ALL,
                optionGuideGenres.orNull(),
                optionGuideChannels,
                optionMovieRatings
            )
        })
    }

    /**
     * Each star option has inclusive min/max bounds with unrated excluded: 10 is five stars, 8–9
     * four, 6–7 three, 4–5 two and 0–3 one. "No Rating" leaves both bounds null and sets
     * allowUnrated true.
     */
    private fun createGuideMovieRatingOptions(): List<GuideMovieRatingOption> {
        return listOf<GuideMovieRatingOption>(
            GuideMovieRatingOption(
                id = "5 Stars",
                label = LocalizedString(STAR_CHARACTER.repeat(5)),
                minRating = 10,
                maxRating = 10,
                allowUnrated = false
            ),
            GuideMovieRatingOption(
                id = "4 Stars",
                label = LocalizedString(STAR_CHARACTER.repeat(4)),
                minRating = 8,
                maxRating = 9,
                allowUnrated = false
            ),
            GuideMovieRatingOption(
                id = "3 Stars",
                label = LocalizedString(STAR_CHARACTER.repeat(3)),
                minRating = 6,
                maxRating = 7,
                allowUnrated = false
            ),
            GuideMovieRatingOption(
                id = "2 Stars",
                label = LocalizedString(STAR_CHARACTER.repeat(2)),
                minRating = 4,
                maxRating = 5,
                allowUnrated = false
            ),
            GuideMovieRatingOption(
                id = "1 Stars",
                label = LocalizedString(STAR_CHARACTER.repeat(1)),
                minRating = 0,
                maxRating = 3,
                allowUnrated = false
            ),
            GuideMovieRatingOption(
                id = "No Rating",
                label = LocalizedString("No Rating"),
                allowUnrated = true
            )
        )
    }

    companion object {
        const val OPTION_ID_MOVIE_RATING = "MoviesVM.OPTION_ID_MOVIE_RATING"
        /**
         * Repeated once per star to build the rating labels.
         */
        private const val STAR_CHARACTER = "\u2606"
    }
}
