package com.raltania.tablo.viewmodel.common.api.guide.airingdetails

import com.raltania.tablo.viewmodel.APIProvider
import com.raltania.tablo.viewmodel.common.TabloProvider

/** An API for retrieving information about an airing */
abstract class GuideAiringDetailsAPI(provider: TabloProvider) : APIProvider(provider) {

    /**
     * Left empty so that static factory functions can be added as extensions on the companion.
     */
    companion object
}
