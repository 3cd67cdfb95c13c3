/*
 * Builds the sports guide submenu: the shared all option first, followed by one channel option
 * derived from the sports channel stream.
 */
package com.raltania.tablo.viewmodel.leanback.guide

import com.raltania.tablo.viewmodel.common.TabloProvider
import com.raltania.tablo.viewmodel.leanback.submenu.SubMenuOption
import io.reactivex.rxjava3.core.Observable

class SportsVM internal constructor(
        override val api: API
) : GuideSubMenuVM() {

    constructor(tablo: TabloProvider) : this(API.createFromProvider(tablo))

    override fun subscribeSubMenuOptionList(): Observable<List<SubMenuOption>> {
        // Each emission of the channel option yields a fresh two-item list, so the menu tracks
        // channel changes.
        return subscribeGuideChannelsSubMenuOption(api.subscribeGuideChannelsForSports())
                .map { option -> listOf(OPTION_ALL, option) }
    }
}
