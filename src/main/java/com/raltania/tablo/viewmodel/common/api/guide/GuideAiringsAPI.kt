/*
 * Provides guide airing data for episodes, sport events, movie airings and manual programs as
 * RxJava Observables, plus a call that sets an airing's scheduled flag. The companion's create
 * builds a concrete instance whose abstract members each forward to it.api inside usingOpenTablo.
 * subscribeGuideAiring picks one of those typed streams by the path's kind.
 * subscribeGuideChannelForAiring feeds that airing stream into guideChannelsAPI to follow the
 * airing's channel.
 */
package com.raltania.tablo.viewmodel.common.api.guide

import com.raltania.tablo.model.objects.guide.GuideAiring
import com.raltania.tablo.model.objects.guide.GuideChannel
import com.raltania.tablo.model.objects.guide.GuideEpisode
import com.raltania.tablo.model.objects.guide.GuideManualProgram
import com.raltania.tablo.model.objects.guide.GuideMovieAiring
import com.raltania.tablo.model.objects.guide.GuideSportEvent
import com.raltania.tablo.model.objects.paths.ObjectKind
import com.raltania.tablo.model.objects.paths.ObjectPath
import com.raltania.tablo.model.objects.types.GuideAiringType
import com.raltania.tablo.viewmodel.APIProvider
import com.raltania.tablo.viewmodel.common.TabloProvider

import io.reactivex.rxjava3.core.Observable

abstract class GuideAiringsAPI(provider: TabloProvider) : APIProvider(provider) {
    companion object {
        /**
         * Each override passes its arguments unchanged to the same-named method on it.api, wrapped
         * in usingOpenTablo.
         */
        fun create(provider: TabloProvider): GuideAiringsAPI {
            return object : GuideAiringsAPI(provider) {
                /**
                 * Built once per instance from the same provider, and
                 * subscribeGuideChannelForAiring resolves channels through it.
                 */
                override val guideChannelsAPI: GuideChannelsAPI =
                    GuideChannelsAPI.create(provider)

                override fun subscribeGuideEpisode(episodePath: ObjectPath): Observable<GuideEpisode> =
                    usingOpenTablo { it.api.subscribeGuideEpisode(episodePath) }

                override fun subscribeGuideSportEvent(eventPath: ObjectPath): Observable<GuideSportEvent> =
                    usingOpenTablo { it.api.subscribeGuideSportEvent(eventPath) }

                override fun subscribeGuideMovieAiring(airingPath: ObjectPath): Observable<GuideMovieAiring> =
                    usingOpenTablo { it.api.subscribeGuideMovieAiring(airingPath) }

                override fun subscribeGuideManualProgram(programPath: ObjectPath): Observable<GuideManualProgram> =
                    usingOpenTablo { it.api.subscribeGuideManualProgram(programPath) }

                override fun updateGuideAiringScheduled(
                    airingPath: ObjectPath,
                    scheduled: Boolean
                ): Observable<GuideAiring> =
                    usingOpenTablo { it.api.updateGuideAiringScheduled(airingPath, scheduled) }
            }
        }
    }

    abstract val guideChannelsAPI: GuideChannelsAPI

    abstract fun subscribeGuideEpisode(episodePath: ObjectPath): Observable<GuideEpisode>

    abstract fun subscribeGuideSportEvent(eventPath: ObjectPath): Observable<GuideSportEvent>

    abstract fun subscribeGuideMovieAiring(airingPath: ObjectPath): Observable<GuideMovieAiring>

    abstract fun subscribeGuideManualProgram(programPath: ObjectPath): Observable<GuideManualProgram>

    abstract fun updateGuideAiringScheduled(
        airingPath: ObjectPath,
        scheduled: Boolean
    ): Observable<GuideAiring>

    /**
     * distinctUntilChanged keeps repeat emissions of the same airing from restarting the channel
     * stream, and switchMap drops the previous channel subscription when the path changes: channel
     * paths A, A, B give one subscription to A, then one to B.
     */
    open fun subscribeGuideChannelForAiring(airingPath: ObjectPath): Observable<GuideChannel> {
        return subscribeGuideAiring<GuideAiring>(airingPath)
            .map { it.airingInfo.channelPath }
            .distinctUntilChanged()
            .switchMap { channelPath -> guideChannelsAPI.subscribeGuideChannel(channelPath) }
    }

    /**
     * The kind check throws IllegalArgumentException at call time, before any Observable exists,
     * for any kind other than the four guide kinds. The final cast to AiringType is unchecked, so
     * the caller's type argument must match the path's kind.
     */
    open fun <AiringType : GuideAiringType> subscribeGuideAiring(airingPath: ObjectPath): Observable<AiringType> {
        return when (airingPath.kind) {
            ObjectKind.GUIDE_SERIES -> subscribeGuideEpisode(airingPath)
            ObjectKind.GUIDE_MOVIE -> subscribeGuideMovieAiring(airingPath)
            ObjectKind.GUIDE_SPORT -> subscribeGuideSportEvent(airingPath)
            ObjectKind.GUIDE_MANUAL_PROGRAM -> subscribeGuideManualProgram(airingPath)
            else -> throw IllegalArgumentException("Failed to subscribe to GuideAiring: $airingPath")
        }
            .cast(GuideAiringType::class.java)
            .map { it as AiringType }
    }
}
