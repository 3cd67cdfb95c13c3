/*
 * Supplies guide channel data as RxJava Observables, either the whole channel list as a
 * FulfilledList or one channel by its ObjectPath. The companion's create builds a concrete
 * instance that forwards both calls to it.api inside usingOpenTablo.
 */
package com.raltania.tablo.viewmodel.common.api.guide

import com.raltania.tablo.model.api.data.FulfilledList
import com.raltania.tablo.model.objects.guide.GuideChannel
import com.raltania.tablo.model.objects.paths.ObjectPath
import com.raltania.tablo.viewmodel.APIProvider
import com.raltania.tablo.viewmodel.common.TabloProvider

import io.reactivex.rxjava3.core.Observable

abstract class GuideChannelsAPI(provider: TabloProvider) : APIProvider(provider) {
    companion object {
        fun create(provider: TabloProvider): GuideChannelsAPI {
            return object : GuideChannelsAPI(provider) {
                override fun subscribeGuideChannels(): Observable<FulfilledList<GuideChannel>> =
                    usingOpenTablo { it.api.subscribeGuideChannels() }

                /**
                 * GuideAiringsAPI calls this to follow an airing's channel, and the path is passed
                 * through unchanged.
                 */
                override fun subscribeGuideChannel(channelPath: ObjectPath): Observable<GuideChannel> =
                    usingOpenTablo { it.api.subscribeGuideChannel(channelPath) }
            }
        }
    }


    abstract fun subscribeGuideChannels(): Observable<FulfilledList<GuideChannel>>

    abstract fun subscribeGuideChannel(channelPath: ObjectPath): Observable<GuideChannel>
}
