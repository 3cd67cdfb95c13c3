/*
 * Builds the TV shows guide submenu from series genre and channel option streams, after the fixed
 * all and premiering options.
 */
package com.raltania.tablo.viewmodel.leanback.guide

import com.raltania.tablo.viewmodel.common.TabloProvider
import com.raltania.tablo.viewmodel.leanback.submenu.SubMenuOption
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Observable.combineLatest

class TVShowsVM internal constructor(
        override val api: API
) : GuideSubMenuVM() {

    constructor(tablo: TabloProvider) : this(API.createFromProvider(tablo))

    override fun subscribeSubMenuOptionList(): Observable<List<SubMenuOption>> {
        val genresStream = subscribeGuideGenresSubMenuOption(api.subscribeGuideGenresForSeries())
        val channelsStream = subscribeGuideChannelsSubMenuOption(api.subscribeGuideChannelsForSeries())

        // combineLatest waits until both streams have emitted, then rebuilds the list on every
        // later emission of either; when genreOption.orNull() gives null, listOfNotNull drops it.
        return combineLatest(genresStream, channelsStream) { genreOption, channelOption ->
            listOfNotNull(OPTION_ALL, OPTION_PREMIERING, genreOption.orNull(), channelOption)
        }
    }
}
