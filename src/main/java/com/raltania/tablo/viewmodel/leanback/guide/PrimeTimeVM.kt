/*
 * Builds the prime-time guide submenu from the All option and the latest channel option.
 */
package com.raltania.tablo.viewmodel.leanback.guide

import com.raltania.tablo.viewmodel.common.TabloProvider
import com.raltania.tablo.viewmodel.leanback.submenu.SubMenuOption

import io.reactivex.rxjava3.core.Observable

class PrimeTimeVM(override val api: API): GuideSubMenuVM() {

    constructor(tablo: TabloProvider): this(API.createFromProvider(tablo))

    override fun subscribeSubMenuOptionList(): Observable<List<SubMenuOption>> {
        // Each channel emission becomes a new two-item list, with All first.
        return subscribeGuideChannelsSubMenuOption().map {
            listOf(OPTION_ALL, it)
        }
    }
}
