/*
 * Groups the guide channel, show and airing APIs behind one abstract type that passes its
 * TabloProvider on to the APIProvider base. createFromTablo returns an anonymous subclass in which
 * all three APIs are created from that same provider.
 */
package com.raltania.tablo.viewmodel.common.api.guide.showdetails

import com.raltania.tablo.viewmodel.APIProvider
import com.raltania.tablo.viewmodel.common.TabloProvider
import com.raltania.tablo.viewmodel.common.api.guide.GuideAiringsAPI
import com.raltania.tablo.viewmodel.common.api.guide.GuideChannelsAPI
import com.raltania.tablo.viewmodel.common.api.guide.GuideShowsAPI

/** An API for retrieving information about shows */
abstract class GuideShowDetailsAPI(provider: TabloProvider) : APIProvider(provider) {

    abstract val guideChannelsAPI: GuideChannelsAPI

    abstract val guideShowsAPI: GuideShowsAPI

    abstract val guideAiringsAPI: GuideAiringsAPI

    companion object {
        /**
         * Each call builds a new instance, and the three properties are assigned when it is
         * constructed, not on first access.
         */
        fun createFromTablo(provider: TabloProvider): GuideShowDetailsAPI =
            object : GuideShowDetailsAPI(provider) {
                override val guideChannelsAPI: GuideChannelsAPI =
                    GuideChannelsAPI.create(provider)

                override val guideShowsAPI: GuideShowsAPI =
                    GuideShowsAPI.create(provider)

                override val guideAiringsAPI: GuideAiringsAPI =
                    GuideAiringsAPI.create(provider)
            }
    }
}
